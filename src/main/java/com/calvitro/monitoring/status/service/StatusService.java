package com.calvitro.monitoring.status.service;

import javax.servlet.ServletContext;

/**
 * Provides complete status data.
 */
public interface StatusService
{
	/**
	 * Provides complete data.
	 *
	 * @param servletContext
	 *           Current application servlet context.
	 * @return Status data. Cannot be null.
	 */
	StatusData getStatusData(final ServletContext servletContext);

}
