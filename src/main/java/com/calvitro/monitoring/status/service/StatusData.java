package com.calvitro.monitoring.status.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents Status data for client.
 */
public final class StatusData
{
	/**
	 * Built only through StatusDataBuilder, since the constructor is private. The lists and maps
	 * are the builder's collections behind read-only views.
	 */
	private final AppInfoData appInfo;
	private final STATUS status;
	private final List<String> statusMessages;
	private final Map<String, Double> metrics;
	private final Map<String, Object> attributes;

	/**
	 * Overall health level. A StatusData built without withStatus holds null here.
	 */
	public enum STATUS
	{
		OK, WARNING, CRITICAL
	}

	/**
	 * Stores the arguments as given. Wrapping them as read-only is left to build().
	 */
	private StatusData(final AppInfoData appInfo, final STATUS status, final List<String> statusMessages,
			final Map<String, Double> metrics, final Map<String, Object> attributes)
	{
		this.appInfo = appInfo;
		this.status = status;
		this.statusMessages = statusMessages;
		this.metrics = metrics;
		this.attributes = attributes;
	}

	/**
	 * Returns applicaton info data.
	 *
	 * @return Application info data.
	 */
	public AppInfoData getApplicationInfo()
	{
		return appInfo;
	}

	/**
	 * Returns STATUS.
	 *
	 * @return Status or nothing.
	 */
	public STATUS getStatus()
	{
		return status;
	}

	/**
	 * Returns status messages. Cannot be null.
	 *
	 * @return Every status message.
	 */
	public List<String> getStatusMessages()
	{
		return statusMessages;
	}

	/**
	 * Returns metrics data. Cannot be null.
	 *
	 * @return Every metrics message.
	 */
	public Map<String, Double> getMetrics()
	{
		return metrics;
	}

	/**
	 * Returns additional attributes. Cannot be null.
	 *
	 * @return All additional attributes.
	 */
	public Map<String, Object> getAttributes()
	{
		return attributes;
	}

	public static StatusDataBuilder builder()
	{
		return new StatusDataBuilder();
	}

	@Override
	public String toString()
	{
		return "StatusData{" + "appInfo=" + appInfo + ", status=" + status + ", statusMessages=" + statusMessages + ", metrics=" + metrics + ", attributes=" + attributes + '}';
	}

	/**
	 * Gathers values across calls. Messages are appended in call order and duplicates are kept.
	 * Metric and attribute keys are merged, so a later value for the same key replaces the earlier
	 * one.
	 */
	public static class StatusDataBuilder
	{
		private String applicationName;
		private String applicationBuildTime;
		private String applicationVersion;
		private String applicationEnvironment;
		private STATUS status;
		private final List<String> statusMessages;
		private final Map<String, Double> metrics;
		private final Map<String, Object> attributes;

		/**
		 * The collections start empty, so a build with no with* calls gives empty, non-null lists
		 * and maps.
		 */
		public StatusDataBuilder()
		{
			this.statusMessages = new ArrayList<>();
			this.metrics = new HashMap<>();
			this.attributes = new HashMap<>();
		}

		/**
		 * Add application name.
		 *
		 * @param app
		 *           Application name.
		 * @return Builder.
		 */
		public StatusDataBuilder withApplicationName(final String app)
		{
			applicationName = app;
			return this;
		}

		/**
		 * Add application version.
		 *
		 * @param version
		 *           Application version.
		 * @return Builder.
		 */
		public StatusDataBuilder withApplicationVersion(final String version)
		{
			applicationVersion = version;
			return this;
		}

		/**
		 * Add application build time.
		 *
		 * @param buildTime
		 *           Application build time.
		 * @return Builder.
		 */
		public StatusDataBuilder withApplicationBuildTime(final String buildTime)
		{
			applicationBuildTime = buildTime;
			return this;
		}

		/**
		 * Add environment state.
		 *
		 * @param env
		 *           Environment name.
		 * @return Builder.
		 */
		public StatusDataBuilder withEnvironment(final String env)
		{
			applicationEnvironment = env;
			return this;
		}

		/**
		 * Add STATUS.
		 *
		 * @param givenStatus
		 *           STATUS.
		 * @return Builder.
		 */
		public StatusDataBuilder withStatus(final STATUS givenStatus)
		{
			status = givenStatus;
			return this;
		}

		/**
		 * Add status messages.
		 *
		 * @param messages
		 *           Status messages. Do not add for null or empty array.
		 * @return Builder.
		 */
		public StatusDataBuilder withStatusMessages(final String... messages)
		{
			// Arrays.asList would throw on a null array, so a null array is skipped. An empty
			// array adds nothing.
			if (messages != null)
			{
				withStatusMessages(Arrays.asList(messages));
			}
			return this;
		}

		/**
		 * Add status messages.
		 *
		 * @param givenMessages
		 *           Status messages. Do not add for null or empty list.
		 * @return Builder.
		 */
		public StatusDataBuilder withStatusMessages(final List<String> givenMessages)
		{
			if (givenMessages != null)
			{
				statusMessages.addAll(givenMessages);
			}
			return this;
		}

		/**
		 * Add metrics.
		 *
		 * @param givenMetrics
		 *           Metrics. Do not add for null or empty map.
		 * @return Builder.
		 */
		public StatusDataBuilder withMetrics(final Map<String, Double> givenMetrics)
		{
			// A null map is ignored, while an empty map is a no-op through putAll.
			if (givenMetrics != null)
			{
				metrics.putAll(givenMetrics);
			}
			return this;
		}

		/**
		 * Add additional attributes.
		 *
		 * @param givenAttributes
		 *           Additional attributes. Do not add for null or empty map.
		 * @return Builder.
		 */
		public StatusDataBuilder withAttributes(final Map<String, Object> givenAttributes)
		{
			if (givenAttributes != null)
			{
				attributes.putAll(givenAttributes);
			}
			return this;
		}

		/**
		 * Build new StatusData.
		 *
		 * @return Status data.
		 */
		public StatusData build()
		{
			// AppInfoData takes name, version, environment and build time in that order, which
			// differs from the field order above. The collections are wrapped, not copied, so
			// further with* calls on this builder show up in a StatusData already built. Use one
			// builder per StatusData.
			return new StatusData(new AppInfoData(applicationName, applicationVersion, applicationEnvironment, applicationBuildTime),
					status, Collections.unmodifiableList(statusMessages), Collections.unmodifiableMap(metrics),
					Collections.unmodifiableMap(attributes));
		}
	}
}
