/*
 * Holds four strings fixed by the constructor and exposed through getters; no setters exist, so an
 * instance cannot change after construction. The constructor checks nothing, so any field may be
 * null or empty. toString joins the fields in constructor order, and string concatenation prints a
 * null field as "null".
 */
package com.calvitro.monitoring.status.service;

/**
 * Immutable application information: name, version, environment and build time.
 */
public final class AppInfoData
{
	private final String applicationName;
	private final String applicationVersion;
	private final String environment;
	private final String buildTime;

	public AppInfoData(final String applicationName, final String applicationVersion, final String environment,
			final String buildTime)
	{
		this.applicationName = applicationName;
		this.applicationVersion = applicationVersion;
		this.environment = environment;
		this.buildTime = buildTime;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public String getApplicationVersion()
	{
		return applicationVersion;
	}

	public String getEnvironment()
	{
		return environment;
	}

	public String getBuildTime()
	{
		return buildTime;
	}

	@Override
	public String toString()
	{
		// Example: name "shop", version "1.2", environment null and build time "b" give
		// AppInfoData{applicationName=shop, applicationVersion=1.2, environment=null,
		// buildTime=b}.
		return "AppInfoData{" + "applicationName=" + applicationName + ", applicationVersion=" + applicationVersion
				+ ", environment=" + environment + ", buildTime=" + buildTime + '}';
	}
}
