package com.veldevel.ocp.server;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * One application context for all tests: the real security chain and the MariaDB databases.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class OcpTestBase {

    protected static final String ADMIN = "admin";
    protected static final String ADMIN_PASSWORD = "Admin@123";

    @Autowired
    protected MockMvc mvc;

    /**
     * Signs in through the form login and returns the session it opened.
     */
    protected MockHttpSession login(String username, String password) throws Exception {
        MvcResult result = mvc.perform(post("/api/v2/iam/login").param("username", username)
                .param("password", password)).andExpect(status().isOk()).andReturn();
        return (MockHttpSession) result.getRequest().getSession(false);
    }

    protected MockHttpSession adminSession() throws Exception {
        return login(ADMIN, ADMIN_PASSWORD);
    }
}
