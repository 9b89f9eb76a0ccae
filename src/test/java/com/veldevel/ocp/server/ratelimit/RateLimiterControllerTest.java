/*
 * Drives the rate limiter's REST API: listing limited resources, reading a stored policy,
 * refreshing policies, and acquiring permits for an object id. Each test saves one USER policy
 * under a random object id through savePolicy, which keeps the entity for cleanUp. The acquire
 * test depends on step order: a saved policy has no effect until the refresh endpoint is called,
 * and its one-second window must pass before a permit is granted again.
 */
package com.veldevel.ocp.server.ratelimit;

import com.veldevel.ocp.core.metadb.repo.ratelimit.RateLimitPolicyEntity;
import com.veldevel.ocp.core.metadb.repo.ratelimit.RateLimitPolicyRepository;
import com.veldevel.ocp.server.OcpTestBase;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;

import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

class RateLimiterControllerTest extends OcpTestBase {

    /**
     * Base path shared by the resource, policy, refresh and acquire endpoints.
     */
    private static final String API = "/api/v2/iam/rateLimiter";
    private static final String RESOURCE = "GET /api/v2/tags";

    @Autowired
    private RateLimitPolicyRepository rateLimitPolicyRepository;

    /**
     * Set by savePolicy; cleanUp assumes every test calls it.
     */
    private RateLimitPolicyEntity policy;

    @AfterEach
    void cleanUp() {
        rateLimitPolicyRepository.delete(policy);
    }

    /**
     * A random object id keeps this policy apart from any other policy or cached count left by an
     * earlier run.
     */
    private String savePolicy(int permits, int periodSeconds) {
        policy = new RateLimitPolicyEntity();
        policy.setObjectType("USER");
        policy.setObjectId(UUID.randomUUID().toString());
        policy.setResource(RESOURCE);
        policy.setPermits(permits);
        policy.setPeriodSeconds(periodSeconds);
        return rateLimitPolicyRepository.save(policy).getObjectId();
    }

    /**
     * Posts a JSON context for this object and resource and only checks for HTTP 200. A refusal is
     * reported in the body's acquired flag, not through the status.
     */
    private ResultActions acquire(MockHttpSession session, String objectId) throws Exception {
        return call(session, post(API + "/acquire"), "{\"objectType\":\"USER\",\"objectId\":\"" + objectId
                + "\",\"resource\":\"" + RESOURCE + "\"}").andExpect(OK);
    }

    @Test
    void listResourcesAndPolicy() throws Exception {
        String objectId = savePolicy(3, 60);
        // The resource list holds both plain paths and patterned ones, as the regex id pattern of
        // the DELETE endpoint shows.
        call(get(API + "/resources")).andExpect(data("contents[*].resource", hasItem(RESOURCE)))
                .andExpect(data("contents[*].resource", hasItem("DELETE /api/v2/tags/{id:[\\d]+}")));
        call(get(API + "/policies/USER/" + objectId))
                .andExpect(data("policies[0].resource", RESOURCE)).andExpect(data("policies[0].permits", 3))
                .andExpect(data("policies[0].periodSeconds", 60));
    }

    @Test
    void refreshLoadsPoliciesThenAcquireIsRefusedAtTheLimitUntilTheWindowEnds() throws Exception {
        MockHttpSession session = adminSession();
        // Two permits per 1-second window.
        String objectId = savePolicy(2, 1);
        // Before the refresh, the saved policy is not loaded, so even three calls in a row are all
        // granted.
        for (int i = 0; i < 3; i++) {
            acquire(session, objectId).andExpect(jsonPath("$.acquired").value(true));
        }
        // The refresh endpoint returns the bare text true once the policies are reloaded.
        call(session, post(API + "/policies/refresh"), null).andExpect(content().string("true"));
        acquire(session, objectId).andExpect(jsonPath("$.acquired").value(true));
        acquire(session, objectId).andExpect(jsonPath("$.acquired").value(true));
        // Third call in the window: refused, with a wait of at least the 1-second window.
        acquire(session, objectId).andExpect(jsonPath("$.acquired").value(false))
                .andExpect(jsonPath("$.retryAfterSeconds", greaterThanOrEqualTo(1)));
        // Waits 1100 ms, just over the 1-second window, so a fresh permit is available.
        Thread.sleep(1100);
        acquire(session, objectId).andExpect(jsonPath("$.acquired").value(true));
    }
}
