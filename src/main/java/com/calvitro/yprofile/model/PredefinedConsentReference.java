/*
 * Names the consent references that carry a fixed encryption type and finds one by its reference
 * string; ConsentReference uses the lookup and treats a miss as USER.
 */
package com.calvitro.yprofile.model;

import java.util.Arrays;
import java.util.Optional;

public enum PredefinedConsentReference {

    Y_PROFILE("YPROFILE", EncryptionType.Y_PROFILE),
    TENANT("TENANT", EncryptionType.TENANT);

    private final String consentReference;
    private final EncryptionType encryptionType;

    PredefinedConsentReference(final String consentReference, final EncryptionType encryptionType) {
        this.encryptionType = encryptionType;
        this.consentReference = consentReference;
    }

    public String getConsentReference() {
        return consentReference;
    }

    public EncryptionType getEncryptionType() {
        return encryptionType;
    }

    /**
     * Compares ignoring case, so "tenant" matches TENANT; null or unlisted input yields an empty
     * Optional, and the first match in declaration order wins.
     */
    public static Optional<PredefinedConsentReference> findByConsentReference(final String consentReference) {
        return Arrays.asList(PredefinedConsentReference.values())
                     .stream()
                     .filter(o -> o.consentReference.equalsIgnoreCase(consentReference))
                     .findFirst();
    }

}
