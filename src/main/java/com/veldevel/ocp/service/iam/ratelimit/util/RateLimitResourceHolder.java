/*
 * Names rate-limitable APIs the same way the interceptor names calls, the method, a space, then
 * the path pattern, and lists them from Spring MVC's request mappings. The list is built on the
 * first getResources call and kept, so mappings added later are not listed.
 */
package com.veldevel.ocp.service.iam.ratelimit.util;

import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitResource;

import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Component
public class RateLimitResourceHolder {

    private static final String API_PREFIX = "/api/";

    private final RequestMappingHandlerMapping handlerMapping;

    /**
     * Null until the first getResources call; volatile, so other threads see the built list.
     */
    private volatile List<RateLimitResource> resources;

    public RateLimitResourceHolder(
            @Qualifier("requestMappingHandlerMapping") RequestMappingHandlerMapping handlerMapping) {
        this.handlerMapping = handlerMapping;
    }

    /**
     * The name policies give the API called with the method on the path pattern, e.g. "GET /api/v2/tags/{id:[\d]+}".
     */
    public static String resourceName(String method, String pathPattern) {
        return method + " " + pathPattern;
    }

    /** Lists the APIs, read once from the handler mapping. */
    public List<RateLimitResource> getResources() {
        // Two first callers may both build the list; both build it from the same mapping.
        if (resources == null) {
            // Each /api/ pattern is crossed with each method of its mapping, so GET and POST on
            // /api/v2/a give GET /api/v2/a and POST /api/v2/a; a mapping that names no method
            // gives nothing.
            resources = handlerMapping.getHandlerMethods().keySet().stream()
                    .flatMap(info -> info.getPatternValues().stream().filter(path -> path.startsWith(API_PREFIX))
                            .flatMap(path -> info.getMethodsCondition().getMethods().stream()
                                    .map(method -> new RateLimitResource(resourceName(method.name(), path),
                                            method.name(), path))))
                    .sorted(Comparator.comparing(RateLimitResource::getResource)).toList();
        }
        return resources;
    }
}
