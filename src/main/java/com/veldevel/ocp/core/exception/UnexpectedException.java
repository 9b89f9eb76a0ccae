/*
 * An OcpException for errors that should not occur, built from an ErrorCode and its message
 * arguments, with or without a wrapped cause.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCode;

public class UnexpectedException extends OcpException {

    public UnexpectedException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public UnexpectedException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
