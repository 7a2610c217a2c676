/*
 * Sends each request down the filter chain into a buffer, then passes the buffered bytes and the
 * request to a RequestBasedRamlRewriter and writes its output to the real response with a matching
 * content length. If rewriting throws, the unchanged bytes are written instead, so the client
 * still gets the resource. init may replace the rewriter's trait mappings from a filter init
 * parameter before any request is handled. Requests or responses that are not HTTP are rejected
 * with a ServletException.
 */
package com.sap.cloud.yaas.servicesdk.ramlrewriter.filter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet filter for rewriting RAML resources.
 *
 */
public class RamlRewriterFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(RamlRewriterFilter.class);

    /**
     * The parameter value is parsed by RequestBasedRamlRewriter.setTraitMappings(String):
     * comma-separated entries, each holding two parts split by a semicolon.
     */
    private static final String INIT_PARAM_TRAIT_MAPPINGS = "traitMappings";

    private final RequestBasedRamlRewriter ramlRewriter;

    public RamlRewriterFilter() {
        this(null);
    }

    public RamlRewriterFilter(final RequestBasedRamlRewriter requestRewriteProcessor) {
        // A null argument falls back to a default rewriter, so ramlRewriter is never null in
        // doFilter.
        ramlRewriter = requestRewriteProcessor != null ? requestRewriteProcessor : new RequestBasedRamlRewriter();
    }

    @Override
    public void init(final FilterConfig config) throws ServletException {
        final String traitMappings = config.getInitParameter(INIT_PARAM_TRAIT_MAPPINGS);
        if (traitMappings != null) {
            // Replaces the rewriter's default mappings wholesale; a malformed value throws
            // IllegalArgumentException out of init. Without the parameter the defaults stay.
            ramlRewriter.setTraitMappings(traitMappings);
        }
    }

    @Override
    public void destroy() {
        // nothing to do
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain filterChain)
            throws ServletException, IOException {

        // Both type checks run before the casts in the call to doHttpFilter, so a non-HTTP pair
        // fails with a logged ServletException instead of a ClassCastException.
        if (!(request instanceof HttpServletRequest)) {
            final String message = "This Filter can only handle requests of type HttpServletRequest.";
            LOG.error(message);
            throw new ServletException(message);
        }

        if (!(response instanceof HttpServletResponse)) {
            final String message = "This Filter can only handle responses of type HttpServletResponse.";
            LOG.error(message);
            throw new ServletException(message);
        }

        doHttpFilter((HttpServletRequest) request, (HttpServletResponse) response, filterChain);
    }

    private void doHttpFilter(final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain)
            throws ServletException, IOException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Retrieving resource for path {} from filter chain.", request.getPathInfo());
        }

        // invoke filter chain and buffer response for modification
        BufferedResponseWrapper bufferedResponse = new BufferedResponseWrapper(response);
        // Downstream output lands in the wrapper, not the client, so nothing is sent before the
        // RAML is rewritten.
        filterChain.doFilter(request, bufferedResponse);

        // get buffered raw bytes
        byte[] bufferedContent = bufferedResponse.getBufferedContents();

        if (LOG.isDebugEnabled()) {
            LOG.debug("Rewriting {} bytes of RAML.", bufferedContent.length);
        }

        // rewrite RAML
        byte[] rewrittenContent;
        try {
            // Any exception, checked or runtime, is caught here.
            rewrittenContent = ramlRewriter.rewrite(bufferedContent, request);
        } catch (final Exception e) {
            LOG.warn("Failed to rewrite RAML contents. Falling back to emitting unaltered contents.", e);

            // The content length is set before the body is written; closing the stream through
            // try-with-resources flushes the buffer and finishes the response.
            try (final OutputStream out = new BufferedOutputStream(response.getOutputStream())) {
                response.setContentLength(bufferedContent.length);
                out.write(bufferedContent);
            }

            // Returning here keeps the fallback from being followed by a second write of rewritten
            // content.
            return;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Emitting {} bytes of rewritten RAML.", rewrittenContent.length);
        }

        try (final OutputStream out = new BufferedOutputStream(response.getOutputStream())) {
            // The length comes from the rewritten bytes, which can differ from what downstream set
            // on the wrapper.
            response.setContentLength(rewrittenContent.length);
            out.write(rewrittenContent);
        }
    }
}
