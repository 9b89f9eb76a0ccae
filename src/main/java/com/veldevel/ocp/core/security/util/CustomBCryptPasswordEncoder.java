package com.veldevel.ocp.core.security.util;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/** The encoder of user passwords: BCrypt, and an empty raw or stored password never matches. */
public class CustomBCryptPasswordEncoder extends BCryptPasswordEncoder {

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        // A null or empty value on either side gives false before BCrypt is asked.
        if (rawPassword == null || rawPassword.isEmpty() || encodedPassword == null || encodedPassword.isEmpty()) {
            return false;
        }
        return super.matches(rawPassword, encodedPassword);
    }
}
