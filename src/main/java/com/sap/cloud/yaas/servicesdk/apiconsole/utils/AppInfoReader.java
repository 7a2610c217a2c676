/*
 * Looks up the application's name, version and build time by trying three sources in order: system
 * properties or environment variables, the web app's manifest, then a pom.properties found under
 * /META-INF/maven. The first source that yields a non-null AppInfo wins, and values from different
 * sources are never merged. Each reader returns null when its source is absent or cannot be read,
 * so getAppVersion falls through to the next one.
 */
package com.sap.cloud.yaas.servicesdk.apiconsole.utils;

import com.sap.cloud.yaas.servicesdk.apiconsole.model.AppInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads application information from the environment variables or jar manifest or pom.properties file.
 */
public class AppInfoReader {

    private static final Logger LOG = LoggerFactory.getLogger(AppInfoReader.class);

    private static final String APPLICATION_NAME = "APP_NAME";
    private static final String APPLICATION_VERSION = "APP_VERSION";
    private static final String BUILD_TIME = "BUILD_TIME";
    /**
     * The build time is taken from the second line of pom.properties, with its first character
     * dropped.
     */
    private static final int BUILD_TIME_LINE_NUMBER = 2;

    /**
     * A null context gives null without trying any source.
     */
    public AppInfo getAppVersion(ServletContext context) {
        if (context == null) {
            return null;
        }

        // try to read information from environment variables
        AppInfo result = resolveInfoFromEnvVariables();

        if (result == null) {
            result = resolveInfoFromManifest(context);
        }

        if (result == null) {
            result = resolveInfoFromPomProperties(context);
        }

        return result;
    }

    private AppInfo resolveInfoFromEnvVariables() {
        String appName = getEnvVariable(APPLICATION_NAME);

        String appVersion = getEnvVariable(APPLICATION_VERSION);

        String buildTime = getEnvVariable(BUILD_TIME);

        // Name and version are both required; a missing build time is allowed and stays null.
        if (appName == null || appVersion == null) {
            return null;
        }

        AppInfo result = new AppInfo();
        result.setArtifactId(appName);
        result.setVersion(appVersion);
        result.setBuildTime(buildTime);

        return result;
    }

    private AppInfo resolveInfoFromManifest(ServletContext context) {
        try (InputStream manifestStream = context.getResourceAsStream("/META-INF/MANIFEST.MF")) {
            // A manifest that exists ends the search even when some attributes are absent, since
            // the AppInfo is returned with those fields null.
            if (manifestStream != null) {
                AppInfo result = new AppInfo();
                Manifest manifest = new Manifest(manifestStream);

                result.setArtifactId(manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_TITLE));
                result.setGroupId(manifest.getMainAttributes().getValue("Implementation-Vendor-Id"));
                result.setVersion(manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION));
                result.setBuildTime(manifest.getMainAttributes().getValue("Build-Time"));

                return result;
            } else {
                LOG.warn("Manifest file not found at /META-INF/MANIFEST.MF");
            }

        } catch (IOException e) {
            LOG.warn("Error reading manifest file", e);
        }

        return null;
    }

    private AppInfo resolveInfoFromPomProperties(ServletContext context) {
        // Searched depth-first, so the first pom.properties reached is used.
        String pomFilePath = findPomProperties(context, "/META-INF/maven");

        if (pomFilePath == null) {
            return null;
        }

        AppInfo result = new AppInfo();

        // A null stream is turned into an IOException so that it goes through the same
        // log-and-return-null path as a read failure.
        try (InputStream is = context.getResourceAsStream(pomFilePath)) {
            if (is == null) {
                throw new IOException("File not found.");
            }

            Properties pomProperties = new Properties();
            pomProperties.load(is);

            result.setArtifactId(pomProperties.getProperty("artifactId"));
            result.setGroupId(pomProperties.getProperty("groupId"));
            result.setVersion(pomProperties.getProperty("version"));
        } catch (IOException e) {
            LOG.error("Error reading pom.properties file", e);
            return null;
        }

        // The resource is opened again because Properties.load consumed the first stream; here the
        // second line is expected to be a comment line starting with one character to strip.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.getResourceAsStream(pomFilePath), StandardCharsets.UTF_8))) {
            String line;
            int lineNumber = 0;
            while ((line = in.readLine()) != null) {
                lineNumber++;
                if (lineNumber == BUILD_TIME_LINE_NUMBER) {
                    result.setBuildTime(line.substring("#".length()));
                    break;
                }
            }
        } catch (IOException e) {
            // A failure on this second read keeps the properties already read and leaves only the
            // build time unset.
            LOG.error("Error reading pom.properties file", e);
        }

        return result;
    }

    /**
     * Returns root itself when it ends in pom.properties, case-insensitively, and otherwise
     * recurses into the entries listed by getResourcePaths; iteration order of that set is
     * unspecified, so with several matches the one returned is not fixed.
     */
    private String findPomProperties(ServletContext context, String root) {
        if (root.toLowerCase(Locale.getDefault()).endsWith("pom.properties")) {
            return root;
        }

        Set<String> paths = context.getResourcePaths(root);
        if (paths != null) {
            for (String path : paths) {
                String pomPath = findPomProperties(context, path);
                if (pomPath != null) {
                    return pomPath;
                }
            }
        }
        return null;
    }

    /**
     * A system property of the same name takes precedence over the environment variable.
     */
    private String getEnvVariable(String varName) {
        String systemProperty = System.getProperty(varName);

        if (systemProperty == null) {
            return System.getenv(varName);
        }

        return systemProperty;
    }
}
