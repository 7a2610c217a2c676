/*
 * Plain mutable bean with a no-arg constructor and one getter/setter pair per field, so a JSON
 * mapper can fill and read it by property name. Every field starts null and is not checked when
 * set. The build time is kept as given, a string, and is never parsed.
 */
package com.sap.cloud.yaas.servicesdk.apiconsole.model;

/**
 * Application information served as JSON by the API console's app-version endpoint.
 */
public class AppInfo {

    private String groupId;
    private String artifactId;
    private String version;
    private String buildTime;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(final String groupId) {
        this.groupId = groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(final String artifactId) {
        this.artifactId = artifactId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public String getBuildTime() {
        return buildTime;
    }

    public void setBuildTime(final String buildTime) {
        this.buildTime = buildTime;
    }
}
