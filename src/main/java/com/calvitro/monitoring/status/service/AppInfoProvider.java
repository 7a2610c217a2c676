package com.calvitro.monitoring.status.service;

import javax.servlet.ServletContext;

/**
 * Provides application information data.
 */
public interface AppInfoProvider
{
	/**
	 * Provides application name.
	 *
	 * @param servletContext
	 *           Current application servlet context.
	 * @return String, which represents application name.
	 */
	String getApplicationName(final ServletContext servletContext);

	/**
	 * Provides application version.
	 *
	 * @param servletContext
	 *           Current application servlet context.
	 * @return String, which represents application version.
	 */
	String getApplicationVersion(final ServletContext servletContext);

	/**
	 * Provides environment, in which the application is running.
	 *
	 * @return String, which represents application environment, for example DEV, INT, PROD.
	 */
	String getEnvironment();

	/**
	 * Provides information, when the package was built.
	 *
	 * @param servletContext
	 *           Current application servlet context.
	 * @return String, which represents application build time.
	 */
	String getBuildTime(final ServletContext servletContext);
}
