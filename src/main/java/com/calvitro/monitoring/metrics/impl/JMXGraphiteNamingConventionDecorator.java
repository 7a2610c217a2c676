/*
 * Wraps another Graphite naming convention and appends a dot plus the tag value when a metric
 * carries a JmxCompositePath tag. For example, a delegate name foo with tag value bar gives
 * foo.bar, while untagged metrics keep the delegate's name unchanged.
 */
package com.calvitro.monitoring.metrics.impl;

import com.netflix.servo.Metric;
import com.netflix.servo.publish.graphite.GraphiteNamingConvention;
import com.netflix.servo.tag.Tag;

public class JMXGraphiteNamingConventionDecorator implements GraphiteNamingConvention {

	private static final String COMPOSITE_ATTRIBUTE_TAG_NAME = "JmxCompositePath";
	private final GraphiteNamingConvention delegate;

	public JMXGraphiteNamingConventionDecorator(final GraphiteNamingConvention delegate) {
		this.delegate = delegate;
	}

	@Override
	public String getName(final Metric metric) {
		final StringBuilder result = new StringBuilder(10);
		result.append(delegate.getName(metric));
		// Append the composite attribute path of JMX metrics, if tagged
		final Tag tag = metric.getConfig().getTags().getTag(COMPOSITE_ATTRIBUTE_TAG_NAME);
		if (tag != null) {
			result.append('.').append(tag.getValue());
		}
		return result.toString();
	}
}
