package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCode;

/**
 * The signed-in user may not do this.
 */
public class AccessDeniedException extends OcpException {

    public AccessDeniedException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
