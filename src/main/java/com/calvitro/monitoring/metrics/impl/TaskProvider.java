/*
 * Builds two Servo poll tasks: one that reads attributes of the local JMX server for the given
 * object names, and one that reads every monitor in the default registry. Each task hands its
 * filtered metrics to the given observers, and a null observer or object-name list is replaced by
 * an empty one. The returned runnables are not scheduled here.
 */
package com.calvitro.monitoring.metrics.impl;

import com.netflix.servo.publish.BasicMetricFilter;
import com.netflix.servo.publish.JmxMetricPoller;
import com.netflix.servo.publish.LocalJmxConnector;
import com.netflix.servo.publish.MetricFilter;
import com.netflix.servo.publish.MetricObserver;
import com.netflix.servo.publish.MetricPoller;
import com.netflix.servo.publish.MonitorRegistryMetricPoller;
import com.netflix.servo.publish.PollRunnable;
import com.netflix.servo.publish.PrefixMetricFilter;
import com.netflix.servo.publish.RegexMetricFilter;

import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.management.ObjectName;

public class TaskProvider
{
	// Constructs the PollRunnable with default metrics.
	public PollRunnable createJvmMetricsTask( final List<MetricObserver> observers, final List<ObjectName> jmxMetricFilters )
	{
		// Treat no JMX attribute as a counter.
		final MetricFilter counterFilter = new PrefixMetricFilter( null, BasicMetricFilter.MATCH_NONE, new TreeMap<String, MetricFilter>() );
		final MetricPoller poller = new JmxMetricPoller( new LocalJmxConnector(), jmxMetricFilters == null ? Collections.emptyList() : jmxMetricFilters,
				counterFilter );
		// Exclude metrics that are just informational flags, such as CompilationDurationSupported.
		final MetricFilter filter = new RegexMetricFilter( null, Pattern.compile( ".*Supported$|.*Enabled$|^Valid$|^Verbose$" ), false, true );
		return new PollRunnable( poller, filter, observers != null ? observers : Collections.emptyList() );
	}

	// Constructs the PollRunnable with all custom metrics defined within the DefaultMonitorRegistry
	public PollRunnable createCustomMetricsTask( final List<MetricObserver> observers )
	{
		// MATCH_ALL lets every registered monitor through, unlike the JMX task's regex filter.
		return new PollRunnable( new MonitorRegistryMetricPoller(), BasicMetricFilter.MATCH_ALL, observers != null ? observers : Collections.emptyList() );
	}

}
