/*
 * Wraps a servlet response so that everything downstream writes, through either the stream or the
 * writer, collects in a byte buffer that getBufferedContents later reads. Content-Length is
 * dropped in every form it can be set, and flushBuffer never reaches the real response. This lets
 * a filter rewrite the body and then send its own length. The underlying response stays
 * uncommitted, so status and other headers can still be changed afterwards.
 */
package com.sap.cloud.yaas.servicesdk.ramlrewriter.filter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Keeps what is written to the response in memory instead of sending it: the real response is
 * never committed, and a content length set downstream is ignored.
 */
public class BufferedResponseWrapper extends HttpServletResponseWrapper {

    private static final String CONTENT_LENGTH = "Content-Length";

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Every write goes into the shared buffer. isReady always returns true and the listener is
     * ignored, since writing to memory cannot block.
     */
    private final ServletOutputStream outputStream = new ServletOutputStream() {
        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setWriteListener(final WriteListener writeListener) {
            // writes never block
        }

        @Override
        public void write(final int b) {
            buffer.write(b);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) {
            buffer.write(b, off, len);
        }
    };
    /**
     * Created on first use and then reused, so all text goes through one encoder whose pending
     * characters flushBuffer can push out.
     */
    private PrintWriter writer;

    public BufferedResponseWrapper(final HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() {
        if (writer == null) {
            // The encoder follows the response's current character encoding, so a charset must be
            // set before the first getWriter call to take effect.
            writer = new PrintWriter(new OutputStreamWriter(buffer, Charset.forName(getCharacterEncoding())));
        }
        return writer;
    }

    @Override
    public void flushBuffer() {
        // Only the writer is flushed into the buffer; super.flushBuffer is not called, so nothing
        // is committed or sent to the client.
        if (writer != null) {
            writer.flush();
        }
    }

    @Override
    public void setContentLength(final int len) {
        // the rewritten content has its own length
    }

    @Override
    public void setContentLengthLong(final long len) {
        // the rewritten content has its own length
    }

    @Override
    public void setHeader(final String name, final String value) {
        // The name check ignores case, so "content-length" is dropped as well; every other header
        // reaches the wrapped response.
        if (!CONTENT_LENGTH.equalsIgnoreCase(name)) {
            super.setHeader(name, value);
        }
    }

    @Override
    public void addHeader(final String name, final String value) {
        if (!CONTENT_LENGTH.equalsIgnoreCase(name)) {
            super.addHeader(name, value);
        }
    }

    @Override
    public void setIntHeader(final String name, final int value) {
        if (!CONTENT_LENGTH.equalsIgnoreCase(name)) {
            super.setIntHeader(name, value);
        }
    }

    @Override
    public boolean isCommitted() {
        // Reporting uncommitted lets downstream code keep setting status and headers even after it
        // has flushed.
        return false;
    }

    public byte[] getBufferedContents() {
        // Flushes the writer first so that characters it still holds are included in the returned
        // bytes.
        flushBuffer();
        return buffer.toByteArray();
    }
}
