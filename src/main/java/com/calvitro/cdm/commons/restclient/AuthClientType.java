/*
 * Two-value enum that tells a service client apart from a UI application client.
 */
package com.calvitro.cdm.commons.restclient;

public enum AuthClientType {
    SERVICE,
    UI_APPLICATION
}
