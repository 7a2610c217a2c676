/*
 * Replacement for the Riemann client library (not served by the package registry).
 */
package com.valvirel.riemann.client;

import java.net.InetSocketAddress;

/**
 * Gives the address the TCP client connects to; resolves the host name again on each call.
 */
public class Resolver
{
	protected InetSocketAddress remote;

	public Resolver(final InetSocketAddress remote)
	{
		this.remote = remote;
	}

	public InetSocketAddress resolve()
	{
		return new InetSocketAddress(remote.getHostString(), remote.getPort());
	}
}
