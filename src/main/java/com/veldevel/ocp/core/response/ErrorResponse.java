/*
 * Body of a failed answer: successful is fixed to false, and time and trace id are taken when the
 * object is built, while the caller fills status, code and message.
 */
package com.veldevel.ocp.core.response;

import com.veldevel.ocp.common.trace.TraceUtils;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class ErrorResponse {

    private boolean successful = false;
    private OffsetDateTime timestamp = OffsetDateTime.now();
    private int status;
    private String traceId = TraceUtils.getTraceId();
    private ErrorData error = new ErrorData();

    @Data
    public static class ErrorData {
        private String code;
        private String message;
    }
}
