package com.veldevel.ocp.server.common.config.security.utils;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.response.ResponseBuilder;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.http.MediaType;

/**
 * Writes the project's JSON answers from the security filters and handlers, which run outside the controllers and their
 * exception advice.
 */
public final class SecurityResponseWriter {

    private SecurityResponseWriter() {}

    /** Answers with the error's status and an ErrorResponse holding its code and the message. */
    public static void writeError(HttpServletResponse response, ErrorCode errorCode, String message)
            throws IOException {
        write(response, errorCode.getStatus().value(),
                ResponseBuilder.error(errorCode.getStatus(), errorCode.getCode(), message));
    }

    /**
     * Answers 200 with the data wrapped as a single-item response.
     */
    public static void writeSuccess(HttpServletResponse response, Object data) throws IOException {
        write(response, HttpServletResponse.SC_OK, ResponseBuilder.single(data));
    }

    private static void write(HttpServletResponse response, int status, Object body) throws IOException {
        response.setStatus(status);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // Set before getWriter, which fixes the writer's encoding when it is first called.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().write(JsonUtils.toJsonString(body));
    }
}
