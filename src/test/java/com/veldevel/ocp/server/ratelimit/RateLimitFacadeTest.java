/*
 * Runs the rate-limit facade end to end against a server on a random port, with a per-user policy
 * of two permits per 60 seconds on one resource. userWithPolicy saves a user and its policy and
 * records both in fields for cleanUp. awaitPolicyLoaded must run before any call that expects
 * refusal, because the policy reaches the limiter only after the scheduled refresh picks it up.
 * The first test goes through HTTP. The second builds facade instances by hand that route counting
 * to a peer, first the running server and then a port with nothing on it.
 */
package com.veldevel.ocp.server.ratelimit;

import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.core.distributed.service.DistributedServiceManager;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.ratelimit.RateLimitPolicyEntity;
import com.veldevel.ocp.core.metadb.repo.ratelimit.RateLimitPolicyRepository;
import com.veldevel.ocp.core.rpc.InternalRpcProperty;
import com.veldevel.ocp.server.OcpTestBase;
import com.veldevel.ocp.service.iam.ratelimit.request.RateLimitContext;
import com.veldevel.ocp.service.iam.ratelimit.service.RateLimitFacadeServiceImpl;
import com.veldevel.ocp.service.iam.ratelimit.service.RateLimitService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

/**
 * Turns limiting on, sets the refresh task period to 1 and whitelists the acquire endpoint, so the
 * facade's peer call reaches it without a signed-in session.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "ocp.iam.rate-limit.enabled=true", "ocp.iam.rate-limit.task.schedule.period=1",
        "ocp.iam.auth-whitelist=/api/v2/iam/rateLimiter/acquire"})
class RateLimitFacadeTest extends OcpTestBase {

    // The policy key is the HTTP method plus the path pattern, so GET /api/v2/tags/{id} is a
    // different resource and is not limited.
    private static final String RESOURCE = "GET /api/v2/tags";

    @Autowired
    private RateLimitPolicyRepository rateLimitPolicyRepository;
    @Autowired
    private RateLimitService rateLimitService;
    @Autowired
    private ThreadPoolTaskScheduler rateLimitScheduler;
    @Autowired
    private InternalRpcProperty internalRpcProperty;
    @Autowired
    private LocalServer localServer;
    @LocalServerPort
    private int port;

    private UserEntity user;
    private RateLimitPolicyEntity policy;

    // Each test calls userWithPolicy, so both fields are set by the time this runs.
    @AfterEach
    void cleanUp() {
        rateLimitPolicyRepository.delete(policy);
        userRepository.delete(user);
    }

    private RateLimitContext userWithPolicy() {
        user = saveLocalUser("rl-", "PROFILE");
        policy = new RateLimitPolicyEntity();
        policy.setObjectType("USER");
        policy.setObjectId(String.valueOf(user.getId()));
        policy.setResource(RESOURCE);
        // Two permits per 60-second window: the third call in a test is the first one refused.
        policy.setPermits(2);
        policy.setPeriodSeconds(60);
        rateLimitPolicyRepository.save(policy);
        // The context matches the policy on object type, object id (the user's id as a string) and
        // resource.
        return new RateLimitContext("USER", policy.getObjectId(), RESOURCE);
    }

    // Polls isLimited up to 50 times, 100 ms apart, about 5 seconds in all. The final assert fails
    // the test if the refresh never loaded the policy.
    private void awaitPolicyLoaded(RateLimitContext context) throws InterruptedException {
        // isLimited only checks whether a policy applies: both permits are still free afterwards,
        // as the two OK calls that follow show.
        for (int i = 0; i < 50 && !rateLimitService.isLimited(context); i++) {
            Thread.sleep(100);
        }
        assertTrue(rateLimitService.isLimited(context));
    }

    @Test
    void facadeRefusesTheUsersCallsPastThePolicy() throws Exception {
        awaitPolicyLoaded(userWithPolicy());
        MockHttpSession session = login(user.getUsername(), PASSWORD);
        call(session, get("/api/v2/tags"), null).andExpect(OK);
        call(session, get("/api/v2/tags"), null).andExpect(OK);
        // The third call within the window is refused with 429, the error code and a Retry-After
        // header.
        call(session, get("/api/v2/tags"), null).andExpect(status().isTooManyRequests())
                .andExpect(error("IAM_RATE_LIMIT_EXCEEDED")).andExpect(header().exists("Retry-After"));
        // A different resource is not counted against this policy, so the request reaches the
        // controller and gets 404 for id 0.
        call(session, get("/api/v2/tags/0"), null).andExpect(NOT_FOUND);
        // This request carries no session of the limited user, and it still passes because the
        // policy is bound to that user's id.
        call(get("/api/v2/tags")).andExpect(OK);
    }

    @Test
    void facadeAsksThePeerThatCountsAndLetsCallsThroughWhenItIsDown() throws Exception {
        RateLimitContext context = userWithPolicy();
        awaitPolicyLoaded(context);
        // Makes every service lookup name this test server, so the facade sends its counting
        // request over the network to the whitelisted acquire endpoint.
        DistributedServiceManager peerCounts = new DistributedServiceManager(localServer) {
            @Override
            public String getServiceServerId(String serviceName) {
                return "127.0.0.1:" + port;
            }
        };
        // The port argument is the running server's port, so acquire is answered by the peer that
        // holds the count.
        RateLimitFacadeServiceImpl toPeer = new RateLimitFacadeServiceImpl(rateLimitService, rateLimitScheduler,
                peerCounts, internalRpcProperty, 1000, 1000, 60L, false, port, localServer);
        assertTrue(toPeer.acquire(context).isAcquired());
        assertTrue(toPeer.acquire(context).isAcquired());
        // Permits 1 and 2 were taken by the two calls above; the third within 60 seconds is
        // refused.
        assertEquals(false, toPeer.acquire(context).isAcquired());
        // Differs from toPeer only in the port argument, 1, where nothing answers.
        RateLimitFacadeServiceImpl toDownPeer = new RateLimitFacadeServiceImpl(rateLimitService,
                rateLimitScheduler, peerCounts, internalRpcProperty, 1000, 1000, 60L, false, 1, localServer);
        // The count is already exhausted, yet acquire succeeds: when the peer cannot be reached,
        // the call is let through rather than refused.
        assertTrue(toDownPeer.acquire(context).isAcquired());
    }
}
