/*
 * Reports a fixed OK status with no status messages; the status is set once in the constructor.
 */
package com.calvitro.monitoring.status.service.impl;

import com.calvitro.monitoring.status.service.StatusData;
import com.calvitro.monitoring.status.service.StatusProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Default STATUS provider.
 */
public class DefaultStatusProvider implements StatusProvider
{
	private final StatusData.STATUS status;

	public DefaultStatusProvider()
	{
		status = StatusData.STATUS.OK;
	}

	@Override
	public StatusData.STATUS getStatus()
	{
		return status;
	}

	@Override
	public List<String> getStatusMessages()
	{
		// Returns a new mutable list on each call, so a caller may change it without affecting
		// later calls.
		return new ArrayList<>();
	}
}
