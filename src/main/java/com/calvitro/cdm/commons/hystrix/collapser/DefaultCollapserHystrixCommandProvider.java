/*
 * Creates batch commands through HystrixCommandFactory. Each command is named after the configured
 * command with a '-collapsed' suffix, grouped by the host of the batch URL, and run on the
 * configured thread pool.
 */
package com.calvitro.cdm.commons.hystrix.collapser;

import com.calvitro.cdm.commons.hystrix.HystrixCommandFactory;
import com.calvitro.cdm.commons.hystrix.collapser.model.BatchResponse;
import com.calvitro.cdm.commons.restclient.CollapsibleCommandConfig;
import com.netflix.hystrix.HystrixCommand;

import java.net.URI;

import org.apache.commons.lang.StringUtils;

import rx.functions.Func0;

public class DefaultCollapserHystrixCommandProvider implements CollapserHystrixCommandProvider {

    private static final String COMMAND_POSTFIX = "-collapsed";

    private final HystrixCommandFactory commandFactory;

    public DefaultCollapserHystrixCommandProvider(HystrixCommandFactory commandFactory) {
        this.commandFactory = commandFactory;
    }

    @Override
    public HystrixCommand<BatchResponse> createCommand(CollapsibleCommandConfig config, String batchedUrl, Func0<BatchResponse> collapsedCall) {
        HystrixCommandFactory.HystrixCommandBuilder builder = commandFactory.builder()
                .withName(config.getCommand() + COMMAND_POSTFIX)
                .withGroup(getDomainName(batchedUrl))
                .withThreadPool(config.getThreadPoolName())
                .withThreadPoolMaxSize(config.getThreadPoolMaxSize());

        return builder.buildHystrixCommand(collapsedCall);
    }

    protected String getDomainName(String target) {
        try {
            URI uri = new URI(target);
            return StringUtils.isEmpty(uri.getHost()) ? target : uri.getHost();
        } catch (Exception e) {
            return target;
        }
    }
}
