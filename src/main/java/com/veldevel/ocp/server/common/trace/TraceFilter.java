/*
 * Servlet filter that takes trace and span ids from the request headers, starts a trace through
 * TraceUtils before passing the request down the chain, and clears it afterwards, logging and
 * rethrowing anything the chain throws.
 */
package com.veldevel.ocp.server.common.trace;

import com.veldevel.ocp.common.trace.TraceUtils;
import com.veldevel.ocp.common.util.StringUtils;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.web.servlet.filter.OrderedFilter;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;

@Component
@WebFilter(urlPatterns = "/*")
@Slf4j
public class TraceFilter implements OrderedFilter {

    private static final String HEADER_TRACE_ID = "x-trace-id";
    private static final String HEADER_SPAN_ID = "x-span-id";

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException,
            ServletException {
        // Requests that are not HTTP return here without the chain being invoked.
        if (!(servletRequest instanceof HttpServletRequest)) {
            return;
        }
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String traceId = request.getHeader(HEADER_TRACE_ID);
        String spanId = request.getHeader(HEADER_SPAN_ID);
        // A span id takes priority: with both headers both ids are passed, a trace id alone is
        // passed by itself, and with neither header the no-argument trace is started.
        if (StringUtils.isNotEmpty(spanId)) {
            TraceUtils.trace(traceId, spanId);
        } else {
            if (StringUtils.isNotEmpty(traceId)) {
                TraceUtils.trace(traceId);
            } else {
                TraceUtils.trace();
            }
        }
        try {
            filterChain.doFilter(servletRequest, servletResponse);
        } catch (Exception e) {
            log.warn("Unhandled exception.", e);
            throw e;
        } finally {
            // Being in finally, the clear runs after both normal completion and an exception from
            // the chain.
            TraceUtils.clear();
        }
    }

    @Override
    public int getOrder() {
        // Lower values run first, so this offset of 900 from the highest precedence places the
        // filter early in the order.
        return Ordered.HIGHEST_PRECEDENCE + 900;
    }

}
