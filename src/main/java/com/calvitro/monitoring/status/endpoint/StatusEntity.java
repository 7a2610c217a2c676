/*
 * Holds the JSON body of the status response. Jackson auto-detection is turned off for getters,
 * setters, fields and creators, so only the fields marked JsonProperty are serialized, under the
 * names given there rather than the underscore field names. The NotNull fields are required when
 * bean validation runs, and Valid carries validation into the message, metric and attribute lists.
 * Getters and setters simply read and write the fields.
 */
package com.calvitro.monitoring.status.endpoint;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XmlRootElement also lets JAXB-based providers marshal this class as a root element.
 */
@XmlRootElement
@JsonAutoDetect( isGetterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE,
		fieldVisibility = JsonAutoDetect.Visibility.NONE )
public class StatusEntity
{

	@JsonProperty ( "appName" )
	@NotNull
	private String _appName;

	@JsonProperty ( "appVersion" )
	@NotNull
	private String _appVersion;

	@JsonProperty ( "appBuildTime" )
	@NotNull
	private String _appBuildTime;

	@JsonProperty ( "environment" )
	@NotNull
	private String _environment;

	/**
	 * Serialized as the constant's name, such as "OK".
	 */
	@JsonProperty ( "status" )
	@NotNull
	private Status _status;

	@JsonProperty ( "statusMessages" )
	@Valid
	private List<String> _statusMessages;

	@JsonProperty ( "statusMetrics" )
	@Valid
	private List<StatusMetric> _statusMetrics;

	@JsonProperty ( "statusAttributes" )
	@Valid
	private List<StatusAttribute> _statusAttributes;


	/**
	 * @return _appName
	 */
	public String getAppName()
	{
		return _appName;
	}

	/**
	 * @return _appVersion
	 */
	public String getAppVersion()
	{
		return _appVersion;
	}

	/**
	 * @return _appBuildTime
	 */
	public String getAppBuildTime()
	{
		return _appBuildTime;
	}

	/**
	 * @return _environment
	 */
	public String getEnvironment()
	{
		return _environment;
	}

	/**
	 * @return _status
	 */
	public Status getStatus()
	{
		return _status;
	}

	/**
	 * @return _statusMessages
	 */
	public List<String> getStatusMessages()
	{
		return _statusMessages;
	}

	/**
	 * @return _statusMetrics
	 */
	public List<StatusMetric> getStatusMetrics()
	{
		return _statusMetrics;
	}

	/**
	 * @return _statusAttributes
	 */
	public List<StatusAttribute> getStatusAttributes()
	{
		return _statusAttributes;
	}

	/**
	 * Setters keep the given references as they are, so later changes to a passed list show in the
	 * entity.
	 */
	public void setAppName( final String _appName )
	{
		this._appName = _appName;
	}

	public void setAppVersion( final String _appVersion )
	{
		this._appVersion = _appVersion;
	}

	public void setAppBuildTime( final String _appBuildTime )
	{
		this._appBuildTime = _appBuildTime;
	}

	public void setEnvironment( final String _environment )
	{
		this._environment = _environment;
	}

	public void setStatus( final Status _status )
	{
		this._status = _status;
	}

	public void setStatusMessages( final List<String> _statusMessages )
	{
		this._statusMessages = _statusMessages;
	}

	public void setStatusMetrics( final List<StatusMetric> _statusMetrics )
	{
		this._statusMetrics = _statusMetrics;
	}

	public void setStatusAttributes( final List<StatusAttribute> _statusAttributes )
	{
		this._statusAttributes = _statusAttributes;
	}
}
