/*
 * Copies service-side status data into the StatusEntity that the endpoint returns: the application
 * fields, messages and status are copied directly, and the metric and attribute maps become lists
 * of key/value objects. A null input gives null.
 */
package com.calvitro.monitoring.status.endpoint;

import com.calvitro.monitoring.status.service.StatusData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatusDataTranslator
{
	public StatusEntity translateStatusEntityToStatusData( final StatusData statusData )
	{
		if ( statusData == null )
		{
			return null;
		}
		final StatusEntity statusEntity = new StatusEntity();
		// getApplicationInfo must return non-null, since it is dereferenced four times without a
		// check.
		statusEntity.setAppName( statusData.getApplicationInfo().getApplicationName() );
		statusEntity.setAppVersion( statusData.getApplicationInfo().getApplicationVersion() );
		statusEntity.setEnvironment( statusData.getApplicationInfo().getEnvironment() );
		statusEntity.setAppBuildTime( statusData.getApplicationInfo().getBuildTime() );
		statusEntity.setStatusMessages( statusData.getStatusMessages() );
		// Status is mapped by constant name, e.g. WARNING to WARNING; a service status with no
		// constant of the same name here makes valueOf throw IllegalArgumentException.
		statusEntity.setStatus( Status.valueOf( statusData.getStatus().name() ) );
		// A null metrics map gives an empty list rather than null, entries follow the map's
		// iteration order, and the attributes below are handled the same way.
		List<StatusMetric> metrics = new ArrayList<StatusMetric>();
		final Map<String, Double> metricsData = statusData.getMetrics();
		if ( metricsData != null )
		{
			for ( final Map.Entry<String, Double> entry : metricsData.entrySet() )
			{
				final StatusMetric entityMetric = new StatusMetric();
				entityMetric.setKey( entry.getKey() );
				entityMetric.setValue( entry.getValue() );
				metrics.add( entityMetric );
			}
		}
		statusEntity.setStatusMetrics( metrics );
		List<StatusAttribute> attributes = new ArrayList<StatusAttribute>();
		final Map<String, Object> attributeData = statusData.getAttributes();
		if ( attributeData != null )
		{
			for ( final Map.Entry<String, Object> entry : attributeData.entrySet() )
			{
				final StatusAttribute entityAttr = new StatusAttribute();
				entityAttr.setKey( entry.getKey() );
				entityAttr.setValue( entry.getValue() );
				attributes.add( entityAttr );
			}
		}
		statusEntity.setStatusAttributes( attributes );
		return statusEntity;
	}
}
