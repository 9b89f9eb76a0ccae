package com.veldevel.ocp.core.i18n;

import org.springframework.http.HttpStatus;

/**
 * An error the program reports: its code, the key of its message in the i18n bundles, and the HTTP
 * status it answers with.
 */
public interface ErrorCode {

    String getCode();

    String getKey();

    HttpStatus getStatus();
}
