/*
 * Base class for integration tests that run against a full Spring context through MockMvc. Tests
 * either log in through the login endpoint and reuse the returned session, or use the call
 * overloads, which log the admin in anew for each request. The role and user helpers save rows
 * directly through the repositories and queue them in createdRows, which the after-each hook
 * deletes in list order. awaitTask polls a task's status endpoint until the task ends.
 */
package com.veldevel.ocp.server;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.core.metadb.repo.iam.RoleEntity;
import com.veldevel.ocp.core.metadb.repo.iam.RolePermissionEntity;
import com.veldevel.ocp.core.metadb.repo.iam.RolePermissionRepository;
import com.veldevel.ocp.core.metadb.repo.iam.RoleRepository;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.ocp.service.iam.user.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hamcrest.Matcher;
import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.result.JsonPathResultMatchers;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;
import org.springframework.test.web.servlet.result.StatusResultMatchers;

/** One application context for all tests; the request builders and matchers they use need no imports. */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class OcpTestBase {

    /**
     * Credentials adminSession signs in with; PASSWORD is the one saveLocalUser gives every test
     * user.
     */
    protected static final String ADMIN = "admin";
    protected static final String ADMIN_PASSWORD = "Admin@123";
    protected static final String PASSWORD = "Plain@123";
    protected static final ResultMatcher OK = status().isOk();
    protected static final ResultMatcher BAD_REQUEST = status().isBadRequest();
    protected static final ResultMatcher UNAUTHORIZED = status().isUnauthorized();
    protected static final ResultMatcher FORBIDDEN = status().isForbidden();
    protected static final ResultMatcher NOT_FOUND = status().isNotFound();
    protected static final ResultMatcher CONFLICT = status().isConflict();

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected UserRepository userRepository;
    @Autowired
    protected RoleRepository roleRepository;
    @Autowired
    protected RolePermissionRepository rolePermissionRepository;
    @Autowired
    private BCryptPasswordEncoder customPasswordEncoder;

    /** Users, roles and grants a test saved, deleted after it in this order (grants go first). */
    protected final List<Object> createdRows = new ArrayList<>();

    @AfterEach
    void deleteCreatedRows() {
        // Walks the list front to back; any row that is neither a user nor a role is cast to a
        // grant, so no other row types may be queued.
        createdRows.forEach(row -> {
            if (row instanceof UserEntity user) {
                userRepository.delete(user);
            } else if (row instanceof RoleEntity role) {
                roleRepository.delete(role);
            } else {
                rolePermissionRepository.delete((RolePermissionEntity) row);
            }
        });
    }

    protected static MockHttpServletRequestBuilder get(String url, Object... vars) {
        return MockMvcRequestBuilders.get(url, vars);
    }

    protected static MockHttpServletRequestBuilder post(String url, Object... vars) {
        return MockMvcRequestBuilders.post(url, vars);
    }

    protected static MockHttpServletRequestBuilder put(String url, Object... vars) {
        return MockMvcRequestBuilders.put(url, vars);
    }

    protected static MockHttpServletRequestBuilder patch(String url, Object... vars) {
        return MockMvcRequestBuilders.patch(url, vars);
    }

    protected static MockHttpServletRequestBuilder delete(String url, Object... vars) {
        return MockMvcRequestBuilders.delete(url, vars);
    }

    protected static MockMultipartHttpServletRequestBuilder multipart(String url, Object... vars) {
        return MockMvcRequestBuilders.multipart(url, vars);
    }

    protected static StatusResultMatchers status() {
        return MockMvcResultMatchers.status();
    }

    protected static JsonPathResultMatchers jsonPath(String expression, Object... args) {
        return MockMvcResultMatchers.jsonPath(expression, args);
    }

    protected static <T> ResultMatcher jsonPath(String expression, Matcher<? super T> matcher) {
        return MockMvcResultMatchers.jsonPath(expression, matcher);
    }

    protected MockHttpSession login(String username, String password) throws Exception {
        // Expects 200 and returns the session the login request created; getSession(false) does
        // not create one.
        MvcResult result = mvc.perform(post("/api/v2/iam/login").param("username", username)
                .param("password", password)).andExpect(status().isOk()).andReturn();
        return (MockHttpSession) result.getRequest().getSession(false);
    }

    /** A sign-in from the address, so that its failures count against that client only. */
    protected ResultActions signIn(String address, String username, String password) throws Exception {
        // No status is asserted, so tests can check refused sign-ins; the post-processor sets the
        // client address on the mock request.
        return mvc.perform(post("/api/v2/iam/login").param("username", username).param("password", password)
                .with(request -> {
                    request.setRemoteAddr(address);
                    return request;
                }));
    }

    protected String awaitTask(MockHttpSession session, long taskId) throws Exception {
        // Up to 300 polls 100 ms apart, about 30 seconds plus request time, before the
        // AssertionError; SUCCESSFUL and FAILED are the end states.
        for (int i = 0; i < 300; i++) {
            String json = mvc.perform(get("/api/v2/tasks/instances/" + taskId).session(session))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
            String state = JsonPath.read(json, "$.data.status");
            if (state.equals("SUCCESSFUL") || state.equals("FAILED")) {
                return json;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("task " + taskId + " did not end");
    }

    protected MockHttpSession adminSession() throws Exception {
        return login(ADMIN, ADMIN_PASSWORD);
    }

    /** The request in the session, with the body as JSON unless it is null. */
    protected ResultActions call(MockHttpSession session, MockHttpServletRequestBuilder request, String body)
            throws Exception {
        request.session(session);
        // Without a body no content type is set, which suits GET and DELETE.
        return mvc.perform(body == null ? request : request.contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /** The request as the admin, with the body as JSON unless it is null. */
    protected ResultActions call(MockHttpServletRequestBuilder request, String body) throws Exception {
        // Logs the admin in on every call, so each request runs in a fresh session.
        return call(adminSession(), request, body);
    }

    protected ResultActions call(MockHttpServletRequestBuilder request) throws Exception {
        return call(request, null);
    }

    /** The answer's $.data.path is the value, or matches it when it is a Matcher. */
    @SuppressWarnings("unchecked")
    protected static ResultMatcher data(String path, Object value) {
        JsonPathResultMatchers at = jsonPath("$.data." + path);
        // Pattern matching selects the matcher overload; any other value is compared for equality
        // with the JSON value.
        return value instanceof Matcher<?> matcher ? at.value((Matcher<Object>) matcher) : at.value(value);
    }

    protected long id(ResultActions result, String path) throws Exception {
        // JsonPath returns Integer or Long depending on the size of the number, so the value is
        // read as a Number.
        return ((Number) JsonPath.read(text(result), path)).longValue();
    }

    protected long create(String url, String body) throws Exception {
        // Posts as the admin and returns the new id from $.data.id; the created row is not queued
        // for deletion.
        return id(call(post(url), body), "$.data.id");
    }

    protected static ResultMatcher error(String code) {
        return jsonPath("$.error.code").value(code);
    }

    protected String body(MockHttpServletRequestBuilder request) throws Exception {
        // Performs the request as the admin without a body and returns the response text whatever
        // the status.
        return text(call(request, null));
    }

    protected static String text(ResultActions result) throws Exception {
        return result.andReturn().getResponse().getContentAsString();
    }

    protected void refused(MockHttpServletRequestBuilder request, String body, String code) throws Exception {
        // Only the error code is asserted, not the HTTP status.
        call(request, body).andExpect(error(code));
    }

    /** A role named prefix and a random suffix, granted the action on the resource; deleted after the test. */
    protected RoleEntity role(String prefix, String resourceType, String action, Long resourceId) {
        RoleEntity role = new RoleEntity();
        // A random UUID suffix keeps names unique across tests and runs.
        role.setName(prefix + UUID.randomUUID());
        // Saved before the grant so its id is set for the grant's role id; appended at the end, so
        // it is deleted after the grants and users placed in front.
        createdRows.add(roleRepository.save(role));
        RolePermissionEntity grant = new RolePermissionEntity();
        grant.setRoleId(role.getId());
        grant.setResourceType(resourceType);
        grant.setAction(action);
        grant.setResourceId(resourceId);
        // Grants go to the front: role('r1') then user('u') gives the list [u, grant, r1], deleted
        // in that order.
        createdRows.add(0, rolePermissionRepository.save(grant));
        return role;
    }

    /** A local user as saveLocalUser makes it, deleted after the test before its roles. */
    protected UserEntity user(String prefix, String... roleNames) {
        UserEntity user = saveLocalUser(prefix, roleNames);
        // Put first, so a user is deleted before the roles it holds.
        createdRows.add(0, user);
        return user;
    }

    /**
     * Not queued in createdRows, so deleteCreatedRows leaves this user in place. The user is local
     * and enabled, with PASSWORD encoded by the test encoder, a random-suffix name, and the roles
     * found under the given names.
     */
    protected UserEntity saveLocalUser(String prefix, String... roleNames) {
        UserEntity user = new UserEntity();
        user.setUsername(prefix + UUID.randomUUID());
        user.setPassword(customPasswordEncoder.encode(PASSWORD));
        user.setOrigin(UserService.ORIGIN_LOCAL);
        user.setEnabled(true);
        user.setRoles(roleRepository.findByNameIn(List.of(roleNames)));
        return userRepository.save(user);
    }
}
