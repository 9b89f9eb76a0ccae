/*
 * Generic body of a successful answer: success flag, creation time, status 200 unless changed, the
 * trace id read at construction, and the payload.
 */
package com.veldevel.ocp.core.response;

import com.veldevel.ocp.common.trace.TraceUtils;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class SuccessResponse<T> {

    private boolean successful = true;
    private OffsetDateTime timestamp = OffsetDateTime.now();
    private int status = 200;
    private String traceId = TraceUtils.getTraceId();
    private T data;
}
