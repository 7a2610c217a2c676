package com.calvitro.cdm.commons.enricher.service.registration;

/**
 * The enricher could not be registered in the enricher authorization service.
 */
public class RegistrationServiceException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public RegistrationServiceException(final String message)
	{
		super(message);
	}

	public RegistrationServiceException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
