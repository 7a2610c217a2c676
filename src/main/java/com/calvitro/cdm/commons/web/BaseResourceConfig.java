package com.calvitro.cdm.commons.web;

import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.calvitro.cdm.commons.hystrix.context.listener.HystrixRequestContextApplicationListener;
import com.calvitro.cdm.commons.web.mappers.HystrixRuntimeExceptionMapper;
import com.calvitro.cdm.commons.web.mappers.IllegalArgumentExceptionMapper;
import com.calvitro.cdm.commons.web.mappers.JsonMappingExceptionMapper;
import com.calvitro.cdm.commons.web.mappers.JsonParseExceptionMapper;
import com.calvitro.cdm.commons.web.mappers.ObjectMapperResolver;
import com.calvitro.cdm.commons.web.mappers.RuntimeExceptionMapper;
import com.calvitro.cdm.commons.web.mappers.ServiceExceptionMappersFeature;
import com.calvitro.cdm.commons.web.mappers.ValidationExceptionsMapper;
import com.calvitro.cdm.commons.web.mappers.WebApplicationExceptionMapper;
import com.calvitro.cdm.commons.web.monitoring.LongRunningRequestApplicationListener;
import com.sap.cloud.yaas.servicesdk.apiconsole.web.ApiConsoleEndpoint;
import com.sap.cloud.yaas.servicesdk.apiconsole.web.RootApiConsoleEndpoint;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Provides a store of default Jersey component and feature registrations, such as exception handlers.
 * <p>
 * Additionally, {@link #property(String, Object)} is used to configure the validation to include entity parameters, and to disable Jersey's monitoring statistics.
 * <p>
 * Finally, also note the provision of the {@link #registerLongRunningAwareComponent(Class)} which delegates to Jersey's own {@link #registerClasses(Class...)} to additionally register
 * {@link LongRunningRequestApplicationListener}.
 */
public class BaseResourceConfig extends ResourceConfig {

    /**
     * JAX-RS picks the exception mapper whose type is closest to the thrown exception, not the
     * first one registered. RuntimeExceptionMapper therefore handles only runtime exceptions that
     * no more specific mapper covers.
     */
    public BaseResourceConfig() {
        // Without Jersey's own Jackson exception mappers, so that the project's mappers answer.
        register(JacksonFeature.withoutExceptionMappers());
        register(JacksonJaxbJsonProvider.class);
        register(ObjectMapperResolver.class);
        register(HystrixRuntimeExceptionMapper.class);
        register(JsonParseExceptionMapper.class);
        register(ValidationExceptionsMapper.class);
        register(IllegalArgumentExceptionMapper.class);
        register(JsonMappingExceptionMapper.class);
        register(WebApplicationExceptionMapper.class);
        register(RuntimeExceptionMapper.class);
        register(ServiceExceptionMappersFeature.class);
        register(ApiConsoleEndpoint.class);
        register(RootApiConsoleEndpoint.class);
        register(HystrixRequestContextApplicationListener.class);
        // Bean validation failures on output are reported with an error entity in the response.
        property("jersey.config.beanValidation.enableOutputValidationErrorEntity.server", true);
        // Monitoring statistics are turned off.
        property("jersey.config.server.monitoring.statistics.enabled", false);
        // The refresh interval, in milliseconds, applies to statistics only if they are turned
        // back on.
        property("jersey.config.server.monitoring.statistics.refresh.interval", 2048);
    }

    /**
     * Registers a Jersey component along with {@link LongRunningRequestApplicationListener}.
     *
     * @param endpointComponentClass the component class to register
     * @return This configuration instance after having registered both the specified component and {@code LongRunningRequestApplicationListener}
     * @see ResourceConfig#registerClasses(Class[])
     */
    protected ResourceConfig registerLongRunningAwareComponent(final Class endpointComponentClass) {
        // The listener is registered alongside the component in one call, so every component added
        // this way is covered by it.
        return registerClasses(endpointComponentClass, LongRunningRequestApplicationListener.class);
    }

}
