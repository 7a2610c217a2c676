/*
 * Holds the accepted "user:password" entries parsed from a comma-separated setting and checks
 * incoming credentials against them by exact string match. Construction fails fast on a null
 * setting, on any entry without a colon, or when no entries result. verifyAccess turns a failed
 * checkAccess into an UnauthorizedException.
 */
package com.calvitro.cdm.commons.web.validator;

import com.calvitro.cdm.commons.service.exceptions.UnauthorizedException;
import com.calvitro.cdm.commons.web.models.YProfileCredentialsAware;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.util.Assert;

public class YProfileAccessVerifier {

    private final List<String> acceptedCredentials;

    public YProfileAccessVerifier(final String acceptedCredentialsString) {
        Assert.notNull(acceptedCredentialsString, "Accepted credentials must not be null");
        // Each entry is trimmed before it is checked and stored, so "u1:p1, u2:p2" becomes
        // ["u1:p1", "u2:p2"].
        this.acceptedCredentials = Stream.of(acceptedCredentialsString.split(","))
                                       .map(String::trim).peek(this::verifyCredentials).collect(Collectors.toList());
        // A setting made only of commas splits into no entries and trips this check.
        Assert.state(acceptedCredentials.size() > 0,
                     "No valid yProfile accepted credentials has been provided, verify settings, it shall be defined as user1:pass1,user2:password2 ");
    }

    private void verifyCredentials(final String credentials) {
        if (!credentials.contains(":")) {
            throw new IllegalStateException("Found invalid credentials definition " + credentials);
        }
    }

    public void verifyAccess(final YProfileCredentialsAware yProfileCredentials) throws UnauthorizedException {
        if (!checkAccess(yProfileCredentials)) {
            throw new UnauthorizedException("Invalid yProfileCredentials, modification is not allowed for user "
                    + (yProfileCredentials == null ? null : yProfileCredentials.getUser()));
        }
    }

    public boolean checkAccess(final YProfileCredentialsAware yProfileCredentials) {
        if (yProfileCredentials != null && yProfileCredentials.getCredentials() != null) {
            // The match is exact and case-sensitive against the trimmed entries, and the incoming
            // value is not trimmed.
            return acceptedCredentials.contains(yProfileCredentials.getCredentials());
        }
        // A null credentials object, or null credentials inside it, is always denied.
        return false;
    }
}
