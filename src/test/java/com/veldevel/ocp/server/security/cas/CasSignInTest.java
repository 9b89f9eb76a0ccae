/*
 * Signs in through a CAS server started on a free port for this class, in a context set to the cas
 * mode. Before the context starts, casServer starts that server and registers its server, login
 * and logout URLs. A signed-out page request is redirected to the CAS login. ticketFromCasLogin
 * follows that redirect over real HTTP to get a service ticket, and passing the ticket to
 * /login/cas with the callback cookie signs in, creates the user and returns to the original page.
 * Logout then points to the CAS logout, and the session gets redirected to CAS login again.
 */
package com.veldevel.ocp.server.security.cas;

import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.stubs.cas.CasServerStub;

import jakarta.servlet.http.Cookie;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** The cas sign-in mode against the CAS stand-in, which checks tickets over real HTTP. */
@SpringBootTest(properties = {"ocp.iam.auth=cas", "ocp.auth.cas.service-url=http://localhost/login/cas"})
@AutoConfigureMockMvc
class CasSignInTest {

    // A random name, so each run creates a user that does not exist yet.
    private static final String CAS_USER = "cas-" + UUID.randomUUID();

    // Static because it is started in a static DynamicPropertySource method, before the Spring
    // context.
    private static CasServerStub cas;

    @Autowired
    private MockMvc mvc;
    @Autowired
    private UserRepository userRepository;

    @DynamicPropertySource
    static void casServer(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system choose a free port; the server answers the login for CAS_USER.
        cas = CasServerStub.start(0, CAS_USER);
        // Registered as suppliers, so the URLs are read from the running server once its port is
        // known.
        registry.add("ocp.auth.cas.server-url", cas::getBaseUrl);
        registry.add("ocp.auth.cas.login-url", () -> cas.getBaseUrl() + "/login");
        registry.add("ocp.auth.cas.logout-url", () -> cas.getBaseUrl() + "/logout");
    }

    @AfterAll
    static void stopCas() {
        cas.close();
    }

    private static String ticketFromCasLogin(String loginRedirect) throws Exception {
        // The default HttpClient does not follow redirects, so the 302 with the ticket comes back
        // to the test.
        HttpResponse<Void> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(loginRedirect)).build(), HttpResponse.BodyHandlers.discarding());
        // The login answers with a redirect to the configured service URL with the ticket
        // appended.
        assertEquals(302, response.statusCode());
        String location = response.headers().firstValue("Location").orElseThrow();
        assertTrue(location.startsWith("http://localhost/login/cas?ticket=ST-"), location);
        // Takes the text after ticket=, which is 7 characters long, and URL-decodes it.
        return URLDecoder.decode(location.substring(location.indexOf("ticket=") + 7), StandardCharsets.UTF_8);
    }

    @Test
    void signInThroughCasCreatesTheUserAndReturnsToThePage() throws Exception {
        // The service URL in the redirect is the configured one, URL-encoded.
        MvcResult signedOut = mvc.perform(get("/some/page").param("tab", "1")).andExpect(status().isFound())
                .andExpect(redirectedUrl(cas.getBaseUrl() + "/login?service=http%3A%2F%2Flocalhost%2Flogin%2Fcas"))
                .andReturn();
        // The cookie keeps the original page, including its query, for after sign-in.
        Cookie callback = signedOut.getResponse().getCookie("callback");
        String ticket = ticketFromCasLogin(signedOut.getResponse().getRedirectedUrl());

        // Ticket validation goes from the app to the CAS server over HTTP; on success the app
        // redirects to the saved page.
        MvcResult signedIn = mvc.perform(get("/login/cas").param("ticket", ticket).cookie(callback))
                .andExpect(redirectedUrl("/some/page?tab=1")).andReturn();
        // The signed-in session is reused for the calls that follow.
        MockHttpSession session = (MockHttpSession) signedIn.getRequest().getSession(false);
        mvc.perform(get("/api/v2/profiles/me").session(session)).andExpect(status().isOk())
                .andExpect(jsonPath("$.data.username").value(CAS_USER))
                .andExpect(jsonPath("$.data.roles[0]").value("PROFILE"));
        UserEntity created = userRepository.findByUsername(CAS_USER).orElseThrow();
        // The created user is marked as coming from CAS.
        assertEquals("CAS", created.getOrigin());

        mvc.perform(post("/api/v2/iam/logout").session(session)).andExpect(status().isOk())
                .andExpect(jsonPath("$.data.location").value(cas.getBaseUrl() + "/logout"));
        // After logout, the session is redirected to the CAS login instead of getting a 401.
        mvc.perform(get("/api/v2/profiles/me").session(session)).andExpect(status().isFound())
                .andExpect(header().string("Location", startsWith(cas.getBaseUrl() + "/login?service=")));
        // Reached only when every check passes; a failed assertion leaves the user in the
        // repository.
        userRepository.delete(created);
    }

    @Test
    void ticketTheCasServerDoesNotKnowIsRefused() throws Exception {
        // A ticket the CAS server does not know fails validation and gets 401.
        mvc.perform(get("/login/cas").param("ticket", "ST-unknown")).andExpect(status().isUnauthorized());
    }
}
