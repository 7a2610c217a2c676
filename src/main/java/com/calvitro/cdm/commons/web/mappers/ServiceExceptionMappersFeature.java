/*
 * Registers the four SimpleCommonErrorTypeMapper subclasses by class when the feature is enabled,
 * leaving their instantiation to the runtime; returning true marks the feature as active.
 */
package com.calvitro.cdm.commons.web.mappers;

import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

/**
 * Feature registering exception mappers.
 * 
 */
public class ServiceExceptionMappersFeature
        implements
        Feature {

    @Override
    public boolean configure(final FeatureContext context) {
        context.register(ServiceExceptionMapper.class);
        context.register(ResourceConflictExceptionMapper.class);
        context.register(ResourceNotFoundExceptionMapper.class);
        context.register(UnauthorizedExceptionMapper.class);
        return true;
    }

}
