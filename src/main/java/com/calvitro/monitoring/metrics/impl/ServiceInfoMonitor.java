package com.calvitro.monitoring.metrics.impl;

import com.calvitro.monitoring.metrics.CustomMonitor;
import com.netflix.servo.annotations.DataSourceType;
import com.netflix.servo.annotations.Monitor;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceInfoMonitor implements CustomMonitor
{
	public static final String MONITOR_NAME = "Service_IP_Port";
	private static final Logger LOG = LoggerFactory.getLogger( ServiceInfoMonitor.class );
	private static final String CF_INSTANCE_INFO_KEY = "VCAP_APPLICATION";

	@Monitor( name = MONITOR_NAME, type = DataSourceType.INFORMATIONAL )
	public String getSeviceIPandPort()
	{
		// The string concatenation runs the lookup before debug logging is checked, so each read
		// parses twice and any parse error is logged twice.
		LOG.debug( "Resolving my service IP and Port: " + getServiceIPandPortFromCF() );
		return getServiceIPandPortFromCF();
	}

	private String getServiceIPandPortFromCF()
	{
		// VCAP_APPLICATION holds a JSON object with "host" and "port" entries.
		final String cfInstanceInfo = getProperty( CF_INSTANCE_INFO_KEY, null );
		if ( cfInstanceInfo != null )
		{
			try
			{
				final JSONParser parser = new JSONParser();
				final JSONObject cfVCAPApplicationVariable = ( JSONObject ) parser.parse( cfInstanceInfo );

				// A missing "host" or "port" entry gives the fallback, as text that is no JSON does.
				final String host = cfVCAPApplicationVariable.get( "host" ).toString();
				final String port = cfVCAPApplicationVariable.get( "port" ).toString();
				return host + "_" + port;
			}
			catch ( final ParseException | NullPointerException e )
			{
				// Only the exception message is logged, and the method then falls through to the
				// fallback string.
				LOG.error( "Exception while parsing IP and Host information for Service: " + e.getMessage() );
			}
		}
		return "Unknow_Host_and_Port";
	}

	private String getProperty( final String key, final String defaultValue )
	{
		// A system property of the same name wins over the environment variable; defaultValue
		// applies only when both are absent.
		String result = System.getProperty( key );
		if ( result == null )
		{
			result = System.getenv( key );
		}
		if ( result == null )
		{
			result = defaultValue;
		}
		return result;
	}
}
