/*
 * Exposes a user and the raw hybris-profile-credentials value; CREDENTIALS is implicitly public
 * static final.
 */
package com.calvitro.cdm.commons.web.models;

public interface YProfileCredentialsAware {

     String CREDENTIALS = "hybris-profile-credentials";

     String getUser();

    String getCredentials();
}
