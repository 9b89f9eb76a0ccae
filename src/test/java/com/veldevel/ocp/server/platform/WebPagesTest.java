/*
 * Checks that the sign-in page renders as the index view at / and /login, and that a 404 forwarded
 * to /error renders that same index view with status 200.
 */
package com.veldevel.ocp.server.platform;

import com.veldevel.ocp.server.OcpTestBase;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.RequestDispatcher;

import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

class WebPagesTest extends OcpTestBase {

    @Test
    void signInPageIsServedAtRootAndLogin() throws Exception {
        // Both paths must render view index with content that refers to the login API path.
        for (String path : new String[] {"/", "/login"}) {
            mvc.perform(get(path)).andExpect(OK).andExpect(view().name("index"))
                    .andExpect(content().string(containsString("api/v2/iam/login")));
        }
    }

    @Test
    void unknownPathGetsIndexPageThroughErrorController() throws Exception {
        // MockMvc does not forward on errors, so the post-processor sets the ERROR dispatcher type
        // and the servlet error attributes by hand, as a container forwarding a 404 for
        // /no/such/page would.
        mvc.perform(get("/error").session(adminSession()).with(request -> {
            request.setDispatcherType(DispatcherType.ERROR);
            request.setAttribute(RequestDispatcher.ERROR_STATUS_CODE, 404);
            request.setAttribute(RequestDispatcher.ERROR_REQUEST_URI, "/no/such/page");
            request.setAttribute(RequestDispatcher.FORWARD_REQUEST_URI, "/no/such/page");
            // Status 200 and a page holding login-form are expected even though an admin session
            // is attached.
            return request;
        })).andExpect(OK).andExpect(view().name("index")).andExpect(content().string(containsString("login-form")));
    }
}
