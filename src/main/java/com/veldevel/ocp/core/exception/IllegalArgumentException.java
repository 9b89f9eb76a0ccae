/*
 * Signals a bad argument with an error code; in this package the name hides
 * java.lang.IllegalArgumentException.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCode;

public class IllegalArgumentException extends OcpException {

    public IllegalArgumentException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
