/*
 * Supplies Graphite observers, under the name graphite, to the asynchronous, rate-converting chain
 * built by AbstractAsyncMetricObserverFactory. Each observer sends to the given address with its
 * prefix reversed. Metric names come from the basic Graphite convention, get the JMX composite
 * path appended, and are then passed through the non-quoting decorator.
 */
package com.calvitro.monitoring.metrics.impl;

import com.calvitro.monitoring.metrics.utils.MonitoringUtils;
import com.netflix.servo.publish.MetricObserver;
import com.netflix.servo.publish.graphite.BasicGraphiteNamingConvention;
import com.netflix.servo.publish.graphite.GraphiteMetricObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GraphiteMetricObserverFactory extends AbstractAsyncMetricObserverFactory {

	private static final String GRAPHITE = "graphite";

	public GraphiteMetricObserverFactory() {
		super(GRAPHITE);
	}

	@Override
	protected MetricObserver createObserver(final String observerPrefix, final String observerAddress) {
		return new GraphiteMetricObserver(reversePrefix(observerPrefix), observerAddress,
				new NonQuotingGraphiteNamingConventionDecorator(new JMXGraphiteNamingConventionDecorator(new BasicGraphiteNamingConvention())));
	}

	/**
	 * Reverses the dot-separated monitoring prefix so it can be used by graphite,
	 * e.g. applicationName.space.organization becomes organization.space.applicationName
	 *
	 * @param prefix
	 *            The prefix to reverse
	 * @return The reversed prefix
	 */
	private String reversePrefix(final String prefix) {
		// The dot is escaped because split takes a regular expression. For example, a.b.c splits
		// into three parts, which are reversed to c, b, a before joining.
		final String[] splittedPrefixArray = prefix.split("\\.");
		final List<String> splittedPrefixList = new ArrayList<>(Arrays.asList(splittedPrefixArray));
		Collections.reverse(splittedPrefixList);
		return MonitoringUtils.join(splittedPrefixList.toArray(new String[splittedPrefixList.size()]));
	}

}
