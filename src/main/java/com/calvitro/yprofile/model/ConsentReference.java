/*
 * Immutable value pairing a tenant with a consent reference string, and both must be non-null.
 * Equality and hashing use both fields, so two instances match only when tenant and reference are
 * equal. The encryption type is derived from the reference on each call rather than stored.
 */
package com.calvitro.yprofile.model;

import com.google.common.base.Preconditions;

import java.util.Objects;

public final class ConsentReference {

    private final String tenant;
    private final String consentReference;

    public ConsentReference(final String tenant, final String consentReference) {
        // Guava's checkNotNull throws NullPointerException with these messages on null input.
        Preconditions.checkNotNull(tenant, "Consent reference tenant must not be null");
        Preconditions.checkNotNull(consentReference, "Consent reference value must not be null");

        this.tenant = tenant;
        this.consentReference = consentReference;
    }

    public String getTenant() {
        return tenant;
    }

    public String getConsentReference() {
        return consentReference;
    }

    /**
     * Looks the reference up among the predefined ones ignoring case, so "tenant" gives TENANT and
     * "yprofile" gives Y_PROFILE, while any other value falls back to USER.
     */
    public EncryptionType getEncryptionType() {
        return PredefinedConsentReference.findByConsentReference(consentReference)
                     .map(PredefinedConsentReference::getEncryptionType)
                     .orElse(EncryptionType.USER);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ConsentReference that = (ConsentReference) o;
        return Objects.equals(tenant, that.tenant) && Objects.equals(consentReference, that.consentReference);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenant, consentReference);
    }

    @Override
    public String toString() {
        return "ConsentReference{" + "tenant='" + tenant + '\'' + ", consentReference='" + consentReference + '\'' + '}';
    }
}
