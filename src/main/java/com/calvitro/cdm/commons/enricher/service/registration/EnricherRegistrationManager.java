package com.calvitro.cdm.commons.enricher.service.registration;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Required;

/**
 * {@link EnricherRegistrationManager} initiates registering the enricher in the enricher authorization service
 * once the bean has been constructed.
 * <br/>
 * <br/>
 * The registration is awaited blocking, so a failure of the registration is propagated to the caller.
 * <br/>
 *   Configurable properties are:
 *   <br/>
 *    - RegistrationService - for actual work related to enricher registration
 *    - enabled - parameter provided from application configuration to enable or disable registration.
 *
 */
public class EnricherRegistrationManager
{
	private RegistrationService registrationService;
	private boolean enabled;

	/**
	 * Runs once after injection, and sends nothing when enabled is false. Blocking on the first
	 * item makes a failed registration throw here, so the bean fails to initialize instead of the
	 * error being lost.
	 */
	@PostConstruct
	public void register()
	{
		if (enabled)
		{
			registrationService.registerEnricher()
					.toBlocking()
					.first();
		}
	}

	@Required
	public void setRegistrationService(RegistrationService registrationService)
	{
		this.registrationService = registrationService;
	}

	@Required
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
