/*
 * Plain settings bean filled through Spring setters: an enabled flag, a command name, a service
 * URL with a relative batch endpoint path, a client identifier, optional scopes, a batch size
 * limit, a delay in milliseconds, and a thread pool name and maximum size. Every setter except
 * setScopes is marked @Required, so a bean definition that leaves any of them out fails when
 * Spring checks required properties. The class only holds values and validates none of them.
 */
package com.calvitro.cdm.commons.restclient;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Required;

public class CollapsibleCommandConfig {
    private boolean enabled;
    private String command;
    private String serviceUrl;
    private String relativeBatchEndpointPath;
    private String hybrisClient;
    /**
     * Kept as given; the getter turns a null or blank value into an empty Optional.
     */
    private String scopes;

    private int maxRequestsInBatch;
    private int delayMs;
    private String threadPoolName;
    private int threadPoolMaxSize;

    public String getRelativeBatchEndpointPath() {
        return relativeBatchEndpointPath;
    }

    public int getMaxRequestsInBatch() {
        return maxRequestsInBatch;
    }

    public int getDelayMs() {
        return delayMs;
    }

    public String getThreadPoolName() {
        return threadPoolName;
    }

    public int getThreadPoolMaxSize() {
        return threadPoolMaxSize;
    }

    public String getCommand() {
        return command;
    }

    @Required
    public void setRelativeBatchEndpointPath(String relativeBatchEndpointPath) {
        this.relativeBatchEndpointPath = relativeBatchEndpointPath;
    }

    @Required
    public void setCommand(String command) {
        this.command = command;
    }

    @Required
    public void setMaxRequestsInBatch(int maxRequestsInBatch) {
        this.maxRequestsInBatch = maxRequestsInBatch;
    }

    @Required
    public void setDelayMs(int delayMs) {
        this.delayMs = delayMs;
    }

    @Required
    public void setThreadPoolName(String threadPoolName) {
        this.threadPoolName = threadPoolName;
    }

    @Required
    public void setThreadPoolMaxSize(int threadPoolMaxSize) {
        this.threadPoolMaxSize = threadPoolMaxSize;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Required
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    @Required
    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getHybrisClient() {
        return hybrisClient;
    }

    @Required
    public void setHybrisClient(String hybrisClient) {
        this.hybrisClient = hybrisClient;
    }

    public void setScopes(String scopes) {
        this.scopes = scopes;
    }

    /**
     * For example, null, "" and "  " give Optional.empty(), while any value with a non-space
     * character is returned unchanged. Because a blank check also covers null, ofNullable never
     * receives null here.
     */
    public Optional<String> getScopes() {
        return StringUtils.isBlank(scopes) ? Optional.empty() : Optional.ofNullable(scopes);
    }
}
