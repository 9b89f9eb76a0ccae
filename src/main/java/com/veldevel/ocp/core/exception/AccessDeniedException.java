/*
 * Signals a refused operation with an error code and message arguments.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCode;

public class AccessDeniedException extends OcpException {

    public AccessDeniedException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
