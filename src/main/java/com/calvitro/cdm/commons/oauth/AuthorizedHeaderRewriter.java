package com.calvitro.cdm.commons.oauth;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Puts an access token into request headers.
 */
public class AuthorizedHeaderRewriter {

    /**
     * @return a copy of the headers with "Authorization: Bearer &lt;token&gt;"
     */
    public MultivaluedMap<String, Object> rewrite(final String token, final MultivaluedMap<String, Object> headers) {
        final MultivaluedMap<String, Object> result = headers == null ? new MultivaluedHashMap<>() : new MultivaluedHashMap<>(headers);
        result.putSingle(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        return result;
    }
}
