/*
 * Joins strings with dots, treating null elements as empty, so ("a", null, "b") gives "a..b"; a
 * null or empty argument array gives an empty string.
 */
package com.calvitro.monitoring.metrics.utils;

public final class MonitoringUtils
{
	private MonitoringUtils()
	{
	}

	public static String join( final String... args )
	{
		final StringBuilder builder = new StringBuilder( 20 );
		if ( ( args != null ) && ( args.length > 0 ) )
		{
			for ( final String arg : args )
			{
				builder.append( arg != null ? arg : "" ).append( '.' );
			}
			builder.deleteCharAt( builder.length() - 1 );
		}
		return builder.toString();
	}
}
