/*
 * Wraps another Graphite naming convention and removes every double-quote character from the names
 * it returns, so a name containing "heap" in quotes comes back as plain heap; a null name is
 * passed through unchanged.
 */
package com.calvitro.monitoring.metrics.impl;

import com.netflix.servo.Metric;
import com.netflix.servo.publish.graphite.GraphiteNamingConvention;

public class NonQuotingGraphiteNamingConventionDecorator implements GraphiteNamingConvention
{
	private final GraphiteNamingConvention delegate;

	public NonQuotingGraphiteNamingConventionDecorator( final GraphiteNamingConvention delegate )
	{
		this.delegate = delegate;
	}

	@Override public String getName( final Metric metric )
	{
		String name = delegate.getName( metric );
		if ( name != null )
		{
			name = name.replace( "\"", "" );
		}
		return name;
	}
}
