/*
 * Static guards that throw the project's OcpException family with an ErrorCodes code and message
 * arguments. The guards throw when their expression is false; newException and jobFailure only
 * build the exception.
 */
package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.io.IOException;

public final class ExceptionUtils {

    private ExceptionUtils() {}

    /**
     * Throws the project's IllegalArgumentException, not java.lang's.
     */
    public static void illegalArgs(boolean expression, ErrorCodes errorCode, Object... args) {
        if (!expression) {
            throw new IllegalArgumentException(errorCode, args);
        }
    }

    /**
     * The message becomes the single argument of COMMON_ILLEGAL_ARGUMENT.
     */
    public static void illegalArgs(boolean expression, String message) {
        illegalArgs(expression, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, message);
    }

    /** Same as illegalArgs: a requirement on the caller's input. */
    public static void require(boolean expression, ErrorCodes errorCode, Object... args) {
        illegalArgs(expression, errorCode, args);
    }

    /**
     * Throws NotFoundException when the expression is false.
     */
    public static void notFound(boolean expression, ErrorCodes errorCode, Object... args) {
        if (!expression) {
            throw new NotFoundException(errorCode, args);
        }
    }

    /**
     * Returns rather than throws, so the caller writes throw and the compiler sees the branch end.
     */
    public static OcpException newException(ErrorCodes errorCode, Object... args) {
        return new OcpException(errorCode, args);
    }

    /** A scheduled job's failure, whose message carries the cause's so the job's run record shows it. */
    public static OcpException jobFailure(ErrorCodes errorCode, String reason) {
        // The reason serves twice: as the IOException cause's message and as the code's argument.
        return new OcpException(new IOException(reason), errorCode, reason);
    }
}
