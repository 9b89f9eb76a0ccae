/*
 * Servlet filter that, once per request, substitutes a RequestWrapper when WebRequestUtils reports
 * access-key authentication and a non-multipart body, then hands the chosen request down the
 * chain.
 */
package com.veldevel.ocp.server.common.config.security.accesskey;

import com.veldevel.ocp.core.security.util.WebRequestUtils;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

public class ContentCacheRequestFilter extends OncePerRequestFilter {
    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain filterChain)
            throws ServletException, IOException {
        ServletRequest servletRequest = request;
        // Requests failing either check pass through unwrapped, so multipart uploads are never
        // wrapped.
        if (isWrapper(request)) {
            servletRequest = new RequestWrapper(request);
        }
        // When a wrapper was created, downstream filters and handlers see it instead of the
        // original request.
        filterChain.doFilter(servletRequest, response);
    }

    /**
     * Casts without a type check, so it expects an HttpServletRequest.
     */
    public boolean isWrapper(ServletRequest request) {
        return WebRequestUtils.isAccessKeyAuth((HttpServletRequest) request)
                && !WebRequestUtils.isMultipart((HttpServletRequest) request);
    }
}
