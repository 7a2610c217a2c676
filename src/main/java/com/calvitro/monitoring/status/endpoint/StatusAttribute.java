/*
 * Mutable key/value pair; the value is typed Object, so any kind of value fits, and both fields
 * stay null until set.
 */
package com.calvitro.monitoring.status.endpoint;

/**
 * One named additional attribute of the status.
 */
public class StatusAttribute
{
	private String key;
	private Object value;

	public String getKey()
	{
		return key;
	}

	public void setKey( final String key )
	{
		this.key = key;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue( final Object value )
	{
		this.value = value;
	}
}
