/*
 * Binds the hybris-profile-credentials header, requires it, and checks it has the form
 * user:secret, with no whitespace anywhere and no colon in the user part.
 */
package com.calvitro.cdm.commons.web.models;

import java.util.Optional;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.ws.rs.HeaderParam;

public class YProfileMandatoryCredentialsAware implements YProfileCredentialsAware{

    public static final String PATTERN = "^([^:\\s]+)(:)([^\\s]+)$";

    @NotNull(message = CREDENTIALS + " may not be null ")
    @Pattern(regexp = PATTERN, message = CREDENTIALS + " must fulfill expression " +
            PATTERN + " eg: user:pa$$word")
    @HeaderParam(CREDENTIALS)
    private String credentials;

    @Override
    public String getUser() {
        // Splits on every colon but keeps only the first piece, so "bob:a:b" gives "bob"; an
        // absent header gives null. This runs whether or not validation has passed.
        return Optional.ofNullable(credentials).map(c -> c.split(":")[0]).orElse(null);
    }

    @Override
    public String getCredentials() {
        return credentials;
    }
}
