/*
 * Works out the application name, version, environment and build time for the status response.
 * Name and version come first from a JVM system property, then from an OS environment variable,
 * and only then from the main attributes of /META-INF/MANIFEST.MF, read through the servlet
 * context. Environment uses only the first two sources, and build time uses only the manifest. The
 * manifest is read at most once per instance, on the first manifest lookup, and the result,
 * possibly null, is kept for all later calls.
 */
package com.calvitro.monitoring.status.service.impl;

import com.calvitro.monitoring.status.service.AppInfoProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default application information data provider.
 */
public class DefaultAppInfoProvider implements AppInfoProvider
{
	private static final Logger LOG = LoggerFactory.getLogger(DefaultAppInfoProvider.class);

	/**
	 * Environment variable name for environment name.
	 */
	public static final String ENVIRONMENT_NAME = "ENV_NAME";

	/**
	 * Environment variable name for application name.
	 */
	public static final String APPLICATION_NAME = "APP_NAME";

	/**
	 * Environment variable name for application version.
	 */
	public static final String APPLICATION_VERSION = "APP_VERSION";

	private volatile Manifest manifest;
	/**
	 * Set to true even when the context is null, the file is absent or reading fails, so a failed
	 * load is never retried and manifest lookups keep returning null.
	 */
	private volatile boolean manifestLoaded;

	@Override
	public String getApplicationName(final ServletContext servletContext)
	{
		String result = getEnvVariable(APPLICATION_NAME);
		if (result == null)
		{
			result = getManifestValue(servletContext, Attributes.Name.IMPLEMENTATION_TITLE.toString());
		}
		return result;
	}

	@Override
	public String getApplicationVersion(final ServletContext servletContext)
	{
		String result = getEnvVariable(APPLICATION_VERSION);
		if (result == null)
		{
			result = getManifestValue(servletContext, Attributes.Name.IMPLEMENTATION_VERSION.toString());
		}
		return result;
	}

	@Override
	public String getEnvironment()
	{
		return getEnvVariable(ENVIRONMENT_NAME);
	}

	@Override
	public String getBuildTime(final ServletContext servletContext)
	{
		return getManifestValue(servletContext, "Build-Time");
	}

	protected final String getManifestValue(final ServletContext servletContext, final String key)
	{
		// This check runs without the lock to skip locking after the first load. Because manifest
		// is written before the volatile flag, a reader that sees the flag also sees the manifest.
		if (!manifestLoaded)
		{
			loadManifest(servletContext);
		}
		if (manifest != null)
		{
			return manifest.getMainAttributes().getValue(key);
		}
		return null;
	}

	private void loadManifest(final ServletContext servletContext)
	{
		synchronized (this)
		{
			// Checked again under the lock so that concurrent first callers read the file only
			// once.
			if (!manifestLoaded)
			{
				if (servletContext != null)
				{
					// A null stream is allowed here; the helper turns it into a null manifest.
					try (InputStream manifestStream = servletContext.getResourceAsStream("/META-INF/MANIFEST.MF"))
					{
						manifest = loadManifest(manifestStream);
					}
					catch (final IOException e)
					{
						LOG.error("Error reading manifest file", e);
					}
				}
				manifestLoaded = true;
			}
		}
	}

	private Manifest loadManifest(final InputStream manifestStream) throws IOException
	{
		if (manifestStream != null)
		{
			return new Manifest(manifestStream);
		}
		return null;
	}

	private String getEnvVariable(final String varName)
	{
		// A system property wins over an environment variable, so starting with -DAPP_NAME=x
		// overrides an APP_NAME value in the environment.
		final String systemProperty = System.getProperty(varName);
		if (systemProperty == null)
		{
			return System.getenv(varName);
		}
		return systemProperty;
	}
}
