/*
 * Status levels of the status response, matched by constant name to the service's status values.
 */
package com.calvitro.monitoring.status.endpoint;

public enum Status
{
	OK,
	WARNING,
	CRITICAL
}
