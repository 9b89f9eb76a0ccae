package com.veldevel.ocp.server;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.core.metadb.repo.iam.RoleRepository;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.ocp.service.iam.user.UserService;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** One application context for all tests. */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class OcpTestBase {

    protected static final String ADMIN = "admin";
    protected static final String ADMIN_PASSWORD = "Admin@123";
    protected static final String PASSWORD = "Plain@123";

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected UserRepository userRepository;
    @Autowired
    protected RoleRepository roleRepository;
    @Autowired
    private BCryptPasswordEncoder customPasswordEncoder;

    protected MockHttpSession login(String username, String password) throws Exception {
        MvcResult result = mvc.perform(post("/api/v2/iam/login").param("username", username)
                .param("password", password)).andExpect(status().isOk()).andReturn();
        return (MockHttpSession) result.getRequest().getSession(false);
    }

    protected String awaitTask(MockHttpSession session, long taskId) throws Exception {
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
