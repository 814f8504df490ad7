package ai.telneren.philter.api.filters.size;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A request whose body can be read only up to a byte limit. A body declared larger than the limit
 * is refused when the wrapper is built; any other body fails on the read that passes the limit.
 * Either way a {@link RequestTooLargeException} is thrown.
 */
public class SizeLimitingRequestWrapper extends HttpServletRequestWrapper {

    /**
     * The largest body allowed, in bytes; a body of exactly this many bytes passes, one byte more
     * fails.
     */
    private final long maxBytes;

    /**
     * Built once and handed back on every call, so all reads share one byte count; a fresh stream
     * per call would restart the count at zero.
     */
    private ServletInputStream inputStream;
    /**
     * Wraps getInputStream, so characters read through it count toward the same byte limit.
     */
    private BufferedReader reader;

    public SizeLimitingRequestWrapper(final HttpServletRequest request, final long maxBytes) {

        super(request);
        this.maxBytes = maxBytes;

        // Content-Length is -1 when the body is chunked or absent; such a body is counted as it is
        // read.
        if (request.getContentLengthLong() > maxBytes) {
            // Thrown before any of the body is read, so an oversized declared body is refused
            // without being consumed.
            throw new RequestTooLargeException(maxBytes);
        }

    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (inputStream == null) {
            inputStream = new LimitedInputStream(super.getInputStream());
        }
        return inputStream;
    }

    @Override
    public BufferedReader getReader() throws IOException {
        if (reader == null) {
            final String encoding = getCharacterEncoding();
            // With no declared encoding the servlet default ISO-8859-1 is used; an unknown
            // encoding name makes Charset.forName throw.
            final Charset charset = encoding == null ? StandardCharsets.ISO_8859_1 : Charset.forName(encoding);
            reader = new BufferedReader(new InputStreamReader(getInputStream(), charset));
        }
        return reader;
    }

    /**
     * The body is larger than the limit. Unchecked, so it passes through the readers of the body
     * unwrapped and reaches the exception handlers as itself.
     */
    @SuppressWarnings("serial")
    public static class RequestTooLargeException extends RuntimeException {

        public RequestTooLargeException(final long maxBytes) {
            super("The request body is larger than the limit of " + maxBytes + " bytes.");
        }

    }

    /**
     * Passes every call to the request's stream and counts only the bytes that read actually
     * returns.
     */
    private final class LimitedInputStream extends ServletInputStream {

        private final ServletInputStream delegate;
        private long bytesRead;

        private LimitedInputStream(final ServletInputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public int read() throws IOException {
            final int b = delegate.read();
            // -1 marks the end of the body and is not counted.
            if (b != -1) {
                count(1);
            }
            return b;
        }

        @Override
        public int read(final byte[] buffer, final int offset, final int length) throws IOException {
            final int n = delegate.read(buffer, offset, length);
            // n is -1 at the end and 0 when length is 0; neither adds to the count.
            if (n > 0) {
                count(n);
            }
            return n;
        }

        /**
         * The bytes are already in the caller's buffer when this throws; the caller gets the
         * exception instead of the count. With a limit of 10, reads of 6 and 5 bytes fail on the
         * second.
         */
        private void count(final int n) {
            bytesRead += n;
            if (bytesRead > maxBytes) {
                throw new RequestTooLargeException(maxBytes);
            }
        }

        @Override
        public boolean isFinished() {
            return delegate.isFinished();
        }

        @Override
        public boolean isReady() {
            return delegate.isReady();
        }

        @Override
        public void setReadListener(final ReadListener readListener) {
            delegate.setReadListener(readListener);
        }

        @Override
        public int available() throws IOException {
            return delegate.available();
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }

    }

}
