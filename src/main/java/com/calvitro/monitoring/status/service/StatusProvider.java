package com.calvitro.monitoring.status.service;

import java.util.List;

/**
 * Provides data for STATUS response.
 */
public interface StatusProvider
{
	/**
	 * Returns STATUS. Cannot be null.
	 *
	 * @return Application STATUS.
	 */
	StatusData.STATUS getStatus();

	/**
	 * Returns status messages. Cannot be null.
	 *
	 * @return Status messages as simple list.
	 */
	List<String> getStatusMessages();
}
