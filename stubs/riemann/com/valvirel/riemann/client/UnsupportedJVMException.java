/*
 * Replacement for the Riemann client library (not served by the package registry).
 */
package com.valvirel.riemann.client;

/**
 * Thrown when the client cannot run on this JVM.
 */
public class UnsupportedJVMException extends RuntimeException
{
	public UnsupportedJVMException(final String message)
	{
		super(message);
	}
}
