/*
 * Reacts to interactive authentication success events. When the principal is an
 * OcpAuthenticatedUser, it logs the user's name and origin and reports the success to
 * UserLoginAttemptManager. Any other principal type is only logged as a warning.
 */
package com.veldevel.ocp.server.common.config.security.handler;

import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.security.model.OcpAuthenticatedUser;
import com.veldevel.ocp.server.common.config.security.manager.UserLoginAttemptManager;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class OcpAuthenticationSuccessListener implements ApplicationListener<InteractiveAuthenticationSuccessEvent> {

    @Autowired
    private UserLoginAttemptManager userLoginAttemptManager;

    @Override
    public void onApplicationEvent(InteractiveAuthenticationSuccessEvent event) {
        Object principal = event.getAuthentication().getPrincipal();
        // Only an OcpAuthenticatedUser yields the AuthenticatedUser that handleLoginSuccess takes;
        // for other principals only the authentication name is available.
        if (principal instanceof OcpAuthenticatedUser) {
            AuthenticatedUser user =
                    ((OcpAuthenticatedUser) event.getAuthentication().getPrincipal()).obtainAuthenticatedUser();
            log.info("User[name={}, origin={}] authenticated successes.", user.getUsername(), user.getOrigin());
            userLoginAttemptManager.handleLoginSuccess(user);
        } else {
            log.warn("Unrecognized user type, name={}", event.getAuthentication().getName());
        }
    }

}
