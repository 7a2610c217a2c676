package com.calvitro.monitoring.status.service;

import java.util.Map;

/**
 * Provides additional attributes for STATUS response.
 */
public interface AttributesProvider
{
	/**
	 * Provides additional attributes for STATUS response.
	 *
	 * @return Any attributes. Cannot be null.
	 */
	Map<String, Object> getAttributes();
}
