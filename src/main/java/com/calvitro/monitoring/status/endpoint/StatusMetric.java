/*
 * Mutable key/value pair whose value is a boxed Double, so it can be null, which is its state
 * until set.
 */
package com.calvitro.monitoring.status.endpoint;

/**
 * One named numeric metric of the status.
 */
public class StatusMetric
{
	private String key;
	private Double value;

	public String getKey()
	{
		return key;
	}

	public void setKey( final String key )
	{
		this.key = key;
	}

	public Double getValue()
	{
		return value;
	}

	public void setValue( final Double value )
	{
		this.value = value;
	}
}
