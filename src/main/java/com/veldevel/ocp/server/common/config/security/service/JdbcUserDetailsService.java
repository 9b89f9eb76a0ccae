/*
 * Looks up a password sign-in user by name in the user repository and wraps it as
 * AuthenticatedUser.
 */
package com.veldevel.ocp.server.common.config.security.service;

import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/** Loads the users of password sign-in from the metadb, with their roles as authorities. */
public class JdbcUserDetailsService implements UserDetailsService {

    @Autowired
    private UserRepository userRepository;

    @Override
    public UserDetails loadUserByUsername(String username) {
        // An unknown name throws UsernameNotFoundException naming it, rather than returning null,
        // which the UserDetailsService contract does not allow.
        return userRepository.findByUsername(username).map(AuthenticatedUser::new)
                .orElseThrow(() -> new UsernameNotFoundException("No user named " + username));
    }
}
