/*
 * Signals that a looked-up resource does not exist, with an error code.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCode;

public class NotFoundException extends OcpException {

    public NotFoundException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
