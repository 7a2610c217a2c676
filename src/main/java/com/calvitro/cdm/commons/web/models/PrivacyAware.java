/*
 * Binds the consent-reference request header into a bean and constrains it with Bean Validation.
 */
package com.calvitro.cdm.commons.web.models;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.ws.rs.HeaderParam;

public class PrivacyAware {

    public static final String CONSENT_REF_HEADER_NAME = "consent-reference";

    /**
     * The pattern allows zero characters, so an empty header value passes; only an absent header
     * fails, through NotNull.
     */
    @NotNull(message = "consent-reference may not be null ")
    @Pattern(regexp = "[a-zA-Z0-9_-]*$", message = "consent-reference must fulfill expression '[a-zA-Z0-9_-]*$' ")
    @HeaderParam(CONSENT_REF_HEADER_NAME)
    private String consentReference;

    public String getConsentReference() {
        return consentReference;
    }

    public void setConsentReference(String consentReference) {
        this.consentReference = consentReference;
    }
}
