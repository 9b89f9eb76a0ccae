/*
 * Reads the whole request body once, in the constructor, and serves those cached bytes to every
 * later call of getInputStream or getReader. The wrap must happen before anything else reads the
 * underlying stream, because the constructor drains that stream to its end.
 */
package com.veldevel.ocp.server.common.config.security.accesskey;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import lombok.Getter;

/**
 * Reads the whole body once and serves it again to every reader, so that the access-key filter can sign it and the
 * controller can still bind it.
 */
public class RequestWrapper extends HttpServletRequestWrapper {

    @Getter
    private final byte[] body;

    public RequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // After this line the wrapped request's own stream is used up, and only these cached bytes
        // remain.
        this.body = request.getInputStream().readAllBytes();
    }

    @Override
    public ServletInputStream getInputStream() {
        // Each call gets a new ByteArrayInputStream, so every reader starts at byte zero and
        // readers never share a position.
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                // This turns true once every cached byte has been read; an empty body counts as
                // finished at once.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Only blocking reads are supported. isReady always returning true lets callers
                // read straight away.
                throw new UnsupportedOperationException("The cached body is read synchronously");
            }

            @Override
            public int read() {
                return in.read();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                return in.read(buffer, offset, length);
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        // Falls back to UTF-8 when the request names no encoding. An unknown encoding name makes
        // Charset.forName throw.
        Charset charset = getCharacterEncoding() == null ? StandardCharsets.UTF_8
                : Charset.forName(getCharacterEncoding());
        return new BufferedReader(new InputStreamReader(getInputStream(), charset));
    }
}
