package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCode;

import lombok.Getter;

/** The program's own failure: an error code and the arguments of its message. */
@Getter
public class OcpException extends RuntimeException {

    /**
     * transient: both fields are left out of Java serialization, so a deserialized copy holds
     * null.
     */
    private final transient ErrorCode errorCode;
    private final transient Object[] args;

    public OcpException(ErrorCode errorCode, Object... args) {
        super(errorCode.getCode());
        this.errorCode = errorCode;
        // The message is just the code; args is kept as passed, not copied, so later changes to
        // the caller's array show here.
        this.args = args;
    }

    /** Keeps the cause, and its message after the code so that logs and task errors show it. */
    public OcpException(Throwable cause, ErrorCode errorCode, Object... args) {
        // Code X with a cause lacking a message gives "X: null"; a null cause or errorCode throws
        // NullPointerException.
        super(errorCode.getCode() + ": " + cause.getMessage(), cause);
        this.errorCode = errorCode;
        this.args = args;
    }
}
