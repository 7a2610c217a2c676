/*
 * Resolver that returns, on every resolve call, the address it was built with, so the host is
 * never looked up again.
 */
package com.valvirel.riemann.client;

import java.net.InetSocketAddress;

public class CachingResolver extends Resolver {

    public CachingResolver(InetSocketAddress remote) {
        super(remote);
    }

    @Override
    public InetSocketAddress resolve() {
        // Never re-resolve
        return remote;
    }
}
