/*
 * Replays the browser's part of an authorization-code sign-in. MockMvc starts the flow in the
 * application, a real HTTP call reaches the stub's authorize endpoint, and the stub's redirect
 * becomes a MockMvc callback request. Both MockMvc steps must share one session, because Spring
 * Security stores the authorization request in the session by default and the callback checks it.
 */
package com.veldevel.ocp.server.security.sso;

import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** Plays the browser of an SSO sign-in. */
final class SsoBrowser {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private SsoBrowser() {}

    static ResultActions signIn(MockMvc mvc, MockHttpSession session, String registrationId) throws Exception {
        String authorizeUrl = mvc.perform(get("/oauth2/authorization/" + registrationId).session(session))
                .andExpect(status().is3xxRedirection()).andReturn().getResponse().getRedirectedUrl();
        // HttpClient's default redirect policy is NEVER, so the authorize redirect is not followed
        // and its Location header holds the callback URL with its query.
        URI callback = URI.create(fetch(authorizeUrl).headers().firstValue("Location").orElseThrow());
        MockHttpServletRequestBuilder request = get(callback.getPath()).session(session);
        // Each raw query pair is decoded and set as a request parameter, and split with limit 2
        // keeps any = inside a value.
        for (String pair : callback.getRawQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            request.param(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        return mvc.perform(request);
    }

    static HttpResponse<String> fetch(String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString());
    }
}
