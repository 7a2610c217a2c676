package com.calvitro.cdm.commons.restclient;

import com.google.common.base.Preconditions;
import com.calvitro.cdm.commons.hystrix.HystrixCommandFactory;
import com.calvitro.cdm.commons.hystrix.collapser.CollapsibleRequestExecutor;
import com.calvitro.cdm.commons.oauth.AccessTokenProvider;
import com.calvitro.cdm.commons.oauth.AuthorizedHeaderRewriter;
import com.calvitro.cdm.commons.restclient.impl.ExternalRestClient;
import com.calvitro.cdm.commons.restclient.impl.InternalRestClient;
import com.calvitro.cdm.commons.restclient.retryStrategies.RetryStrategy;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Required;

/**
 * A factory producing RestClient instances
 */
public class RestClientFactory implements FactoryBean<RestClient>, BeanNameAware
{

    /** Default logger for this class */
    private static final Logger LOG = LoggerFactory.getLogger(RestClientFactory.class);
    /**
     * Spring sets these fields through the setters before validateParameters runs. Unset ints
     * default to 0, unset booleans to false, and unset objects to null.
     */
    private int readTimeoutMs;
    private int connectTimeoutMs;
    private String contentType;
    private String acceptType;

    private boolean restClientLoggingEnabled;
    private HystrixCommandFactory hystrixCommandFactory;
    private String clientId;
    private String clientSecret;
    private String scopes;
    private boolean checkScopesDuringAuth;

    private AccessTokenProvider accessTokenProvider;
    private AuthorizedHeaderRewriter authorizedHeaderRewriter;
    private boolean oauthEnabled;
    private String username;
    private String password;
    private boolean basicAuthEnabled;
    private String threadPoolName;
    private Integer threadPoolMaxSize;
    private RetryStrategy retryStrategy;
    private Boolean cached;
    /**
     * Defaults to SERVICE. Only the OAuth client (ExternalRestClient) receives the client type.
     */
    private AuthClientType clientType = AuthClientType.SERVICE;
    /**
     * The collapser config and executor reach only InternalRestClient. With OAuth enabled they are
     * ignored.
     */
    private Set<CollapsibleCommandConfig> collapserConfig;
    private CollapsibleRequestExecutor collapsibleRequestExecutor;
    private String name;

    /**
     * Validates that the parameters required for the creation of a rest client instance have been properly set.
     */
    @PostConstruct
    void validateParameters() {
        // Required in every mode, because both client types are given the retry strategy.
        Preconditions.checkNotNull(retryStrategy, "retry strategy must not be null");
        // Having both flags false is allowed and yields an InternalRestClient without basic
        // authentication.
        Preconditions.checkArgument(!basicAuthEnabled || !oauthEnabled, "Basic and OAuth authentication cannot be enabled at the same time");

        if (basicAuthEnabled) {
            // isNotEmpty accepts a value made only of spaces. The OAuth checks below use
            // isNotBlank and would reject it.
            Preconditions.checkArgument(StringUtils.isNotEmpty(username), "Username is required");
            Preconditions.checkArgument(StringUtils.isNotEmpty(password), "Password is required");
        }

        // Scopes are not checked here. Blank scopes are simply left out of the authorization
        // identity.
        if (oauthEnabled) {
            Preconditions.checkArgument(StringUtils.isNotBlank(clientId), "client id must not be null");
            Preconditions.checkArgument(StringUtils.isNotBlank(clientSecret), "client secret must not be null");
            Preconditions.checkNotNull(accessTokenProvider, "Access token provider has to be not null");
            Preconditions.checkNotNull(authorizedHeaderRewriter, "Header rewriter has to be not null");
        }

        // Runs in every authentication mode, even though only the internal client uses the
        // collapser config.
        validateUniquenessOfCollapsibleCommandNames();
    }

    /**
     * A null or empty config passes. Duplicates are judged by getCommand(), not by Set equality.
     * Two configs for command "a" that differ in other fields both stay in the Set, but fail here
     * with "Duplicate commands: a".
     */
    private void validateUniquenessOfCollapsibleCommandNames() {
        if (collapserConfig != null && !collapserConfig.isEmpty()) {
            Map<String, Long> commandCounts = collapserConfig.stream().collect(
                    Collectors.groupingBy(collapsibleCommandConfig -> collapsibleCommandConfig.getCommand(), Collectors.counting()));
            // Comma-separated names of commands seen more than once, or an empty string if there
            // are none.
            String duplicateCommandNames = commandCounts.entrySet().stream()
                    .filter(entry -> entry.getValue() > 1)
                    .map(entry -> entry.getKey())
                    .collect(Collectors.joining(", "));
            Preconditions.checkArgument(StringUtils.isEmpty(duplicateCommandNames),
                    "Collapser config cannot contain duplicate command configurations. Duplicate commands: " + duplicateCommandNames);
        }
    }

    /**
     * Creates the rest client: an OAuth 2.0 enabled one when OAuth is enabled, an internal one otherwise.
     *
     * @return the rest client
     */
    @Override
    public RestClient getObject()
            throws Exception
    {
        // toString prints clientSecret and password only as "****", or null when unset.
        LOG.debug("Creating client instance {} ", this);
        // A null size defaults to 16. The default is written back into the field, so later
        // toString output shows 16.
        threadPoolMaxSize = (threadPoolMaxSize == null) ? 16 : threadPoolMaxSize;
        // OAuth selects ExternalRestClient. Basic-auth and unauthenticated setups get
        // InternalRestClient. When no accept type is set, the content type is used for both.
        if (oauthEnabled) {
            return new ExternalRestClient(connectTimeoutMs, readTimeoutMs, hystrixCommandFactory, (acceptType == null) ? contentType : acceptType,
                    contentType, restClientLoggingEnabled, accessTokenProvider, scopes, authorizedHeaderRewriter,
                    threadPoolName, threadPoolMaxSize, cached, retryStrategy, clientType, checkScopesDuringAuth);
        } else {
            return new InternalRestClient(connectTimeoutMs, readTimeoutMs, hystrixCommandFactory, (acceptType == null) ? contentType : acceptType,
                    contentType, restClientLoggingEnabled, threadPoolName, threadPoolMaxSize, cached, retryStrategy, scopes,
                    basicAuthEnabled, username, password, collapserConfig, collapsibleRequestExecutor);
        }
    }

    @Override
    public Class<?> getObjectType()
    {
        return RestClient.class;
    }

    @Override
    public boolean isSingleton()
    {
        // Being a singleton, Spring keeps the first client returned by getObject instead of
        // building a new one per lookup.
        return true;
    }

    /**
     * Sets the client id (identifying the calling service), to be supplied during an OAuth2.0 authentication request (this does not apply to
     * internal non-OAuth communication).
     *
     * @param clientId
     *         the client id
     */
    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    /**
     * Sets the client secret (of the calling service), to be supplied during an OAuth2.0 authentication request (this does not apply to
     * internal non-OAuth communication).
     *
     * @param clientSecret
     *         the client secret
     */
    public void setClientSecret(String clientSecret)
    {
        this.clientSecret = clientSecret;
    }

    /**
     * @param connectTimeoutMs
     *         the connect timeout (milliseconds)
     */
    public void setConnectTimeoutMs(int connectTimeoutMs)
    {
        this.connectTimeoutMs = connectTimeoutMs;
    }

    /**
     * @param contentType
     *         the content type to use for the destination service
     */
    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    /**
     * Sets the type of incoming content for received responses
     *
     * @param acceptType
     *         the content type
     */
    public void setAcceptType(String acceptType)
    {
        this.acceptType = acceptType;
    }

    /**
     * REQUIRED. Factory for creation of Hystrix commands wrapping client calls to the destination service
     *
     * @param hystrixCommandFactory
     *         the command factory used to wrap service requests
     */
    @Required
    public void setHystrixCommandFactory(HystrixCommandFactory hystrixCommandFactory)
    {
        this.hystrixCommandFactory = hystrixCommandFactory;
    }

    /**
     * @param oauthEnabled
     *         "true" to enable, "false" otherwise
     */
    public void setOauthEnabled(boolean oauthEnabled)
    {
        this.oauthEnabled = oauthEnabled;
    }

    /**
     * Sets the username that should be supplied to the target service during "Basic" authentication
     * 
     * @param username
     *            the username
     */
    public void setUsername(String username)
    {
        this.username = username;
    }

    /**
     * Sets the password that should be supplied to the target service during "Basic" authentication
     * 
     * @param password
     *            the password
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * Enables "Basic" authentication for calls to the destination service
     * 
     * @param basicAuthEnabled
     *            "true" to enable; "false" otherwise
     */
    public void setBasicAuthEnabled(boolean basicAuthEnabled)
    {
        this.basicAuthEnabled = basicAuthEnabled;
    }

    /**
     * Sets the read timeout to be used during communication with the destination service.
     *
     * @param readTimeoutMs
     *         the read timeout (milliseconds)
     */
    public void setReadTimeoutMs(int readTimeoutMs)
    {
        this.readTimeoutMs = readTimeoutMs;
    }

    /**
     * Indicates whether logging of http request / response data is enabled.
     *
     * @param restClientLoggingEnabled
     *         true to enable rest client logging, false otherwise
     */
    public void setRestClientLoggingEnabled(boolean restClientLoggingEnabled)
    {
        this.restClientLoggingEnabled = restClientLoggingEnabled;
    }

    /**
     * Sets the scopes that identify this REST client.
     * 
     * @param scopes
     *            the scope(s) associated with the client
     */
    public void setScopes(String scopes)
    {
        this.scopes = scopes;
    }

    /**
     * Required when OAuth is enabled. Provides access to valid OAuth 2.0 access tokens
     * 
     * @param accessTokenProvider
     *            the accessTokenProvider
     */
    public void setAccessTokenProvider(AccessTokenProvider accessTokenProvider)
    {
        this.accessTokenProvider = accessTokenProvider;
    }

    /**
     * Sets the config for all commands for which the collapsing is enabled.
     *
     * @param collapserConfig
     *         parametrized collapsing logic
     */
    public void setCollapserConfig(Set<CollapsibleCommandConfig> collapserConfig)
    {
        this.collapserConfig = collapserConfig;
    }

    /**
     * Required when OAuth is enabled. Puts the access token into the request headers
     * 
     * @param authorizedHeaderRewriter
     *            responsible for building Authorization header
     */
    public void setAuthorizedHeaderRewriter(AuthorizedHeaderRewriter authorizedHeaderRewriter)
    {
        this.authorizedHeaderRewriter = authorizedHeaderRewriter;
    }

    /**
     * Sets the name of thread pool the commands associated with a domain should be run on
     *
     * @param threadPoolName
     *         the name of the thread pool for running commands associated with the domain
     */
    public void setThreadPoolName(String threadPoolName) {
        this.threadPoolName = threadPoolName;
    }

    /**
     * Sets the number of threads in the threadpool dedicated to the Hystrix command.
     *
     * @param threadPoolMaxSize
     *         the max size of the threadpool, defaulting to 16
     */
    public void setThreadPoolMaxSize(Integer threadPoolMaxSize) {
        this.threadPoolMaxSize = threadPoolMaxSize;
    }

    /**
     * Sets the setting allowing to enable caching of Commands executed with this RestClient.
     */
    public void setCached(Boolean cached) {
        this.cached = cached;
    }

    /**
     * Sets the client type (see {@link AuthClientType}). Specifies whether the REST client is being consumed by a UI application or a Service.
     * 
     * @param clientType
     *            the client type
     */
    public void setClientType(AuthClientType clientType)
    {
        this.clientType = clientType;
    }

    /**
     * Sets the strategy which deals with communication failures.
     * 
     * @param retryStrategy
     *            the retry strategy
     */
    public void setRetryStrategy(RetryStrategy retryStrategy)
    {
        this.retryStrategy = retryStrategy;
    }

    /**
     * Enables scope checking for the REST client
     * 
     * @param checkScopesDuringAuth
     *            "true" to enable, "false" otherwise (default)
     */
    public void setCheckScopesDuringAuth(boolean checkScopesDuringAuth)
    {
        this.checkScopesDuringAuth = checkScopesDuringAuth;
    }

    /**
     * Sets the executor for collapsible requests
     *
     * @param collapsibleRequestExecutor
     *         executor holding responsibility for applying collapsing logic for the requests.
     */
    public void setCollapsibleRequestExecutor(CollapsibleRequestExecutor collapsibleRequestExecutor) {
        this.collapsibleRequestExecutor = collapsibleRequestExecutor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBeanName(String name) {
        // Used only to identify this factory in toString and the debug log.
        this.name = name;
    }

    @Override
    public String toString() {
        // Leaves out collapserConfig and collapsibleRequestExecutor. Secrets are masked as "****".
        return "RestClientFactory{" +
                "name='" + name + '\'' +
                ", readTimeoutMs=" + readTimeoutMs +
                ", connectTimeoutMs=" + connectTimeoutMs +
                ", contentType='" + contentType + '\'' +
                ", acceptType='" + acceptType + '\'' +
                ", restClientLoggingEnabled=" + restClientLoggingEnabled +
                ", hystrixCommandFactory=" + hystrixCommandFactory +
                ", clientId='" + clientId + '\'' +
                ", clientSecret='" + (clientSecret == null ? null : "****") + '\'' +
                ", scopes='" + scopes + '\'' +
                ", checkScopesDuringAuth=" + checkScopesDuringAuth +
                ", accessTokenProvider=" + accessTokenProvider +
                ", authorizedHeaderRewriter=" + authorizedHeaderRewriter +
                ", oauthEnabled=" + oauthEnabled +
                ", username='" + username + '\'' +
                ", password='" + (password == null ? null : "****") + '\'' +
                ", basicAuthEnabled=" + basicAuthEnabled +
                ", threadPoolName='" + threadPoolName + '\'' +
                ", threadPoolMaxSize=" + threadPoolMaxSize +
                ", retryStrategy=" + retryStrategy +
                ", cached=" + cached +
                ", clientType=" + clientType +
                '}';
    }
}
