package com.veldevel.ocp.common.trace;

import java.util.UUID;

import org.slf4j.MDC;

/** Keeps the trace and span id of the work on the current thread in the logging MDC. */
public final class TraceUtils {

    public static final String TRACE_ID = "traceId";

    public static final String SPAN_ID = "spanId";

    private TraceUtils() {}

    /** Continues a trace from a caller: keeps its trace id and span id. */
    public static void trace(String traceId, String spanId) {
        // A null or empty caller trace id starts a new trace. The span id is stored as given.
        MDC.put(TRACE_ID, traceId == null || traceId.isEmpty() ? newId() : traceId);
        MDC.put(SPAN_ID, spanId);
    }

    /** Continues a caller's trace id with a new span. */
    public static void trace(String traceId) {
        trace(traceId, newId());
    }

    public static void trace() {
        trace(newId(), newId());
    }

    public static String getTraceId() {
        return MDC.get(TRACE_ID);
    }

    /** Removes the ids, so a pooled thread does not carry them into its next work. */
    public static void clear() {
        MDC.remove(TRACE_ID);
        MDC.remove(SPAN_ID);
    }

    private static String newId() {
        // The first 16 hex digits of a random UUID, with no dashes. One of them is always the
        // UUID's version digit 4.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
