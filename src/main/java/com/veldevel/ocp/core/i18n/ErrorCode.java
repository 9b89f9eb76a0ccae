package com.veldevel.ocp.core.i18n;

import org.springframework.http.HttpStatus;

/** An error the program reports: code, i18n message key and HTTP status. */
public interface ErrorCode {

    /**
     * OcpException uses this as its exception message.
     */
    String getCode();

    String getKey();

    HttpStatus getStatus();
}
