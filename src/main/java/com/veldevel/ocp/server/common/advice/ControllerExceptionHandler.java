/*
 * Maps exceptions from controllers to error responses. Spring picks the handler whose listed type
 * is closest to the thrown one. Each handler chooses an error code and message arguments, and
 * answer builds the body and HTTP status from that code with a localized message.
 */
package com.veldevel.ocp.server.common.advice;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.response.ErrorResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;

import jakarta.validation.ConstraintViolationException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.TypeMismatchException;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.validation.method.MethodValidationException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.HandlerMethodValidationException;

/** Turns the exceptions of API calls into failed answers with the error code, its message and the status. */
@Slf4j
@RestControllerAdvice
@RequiredArgsConstructor
public class ControllerExceptionHandler {

    private final I18nService i18nService;

    @ExceptionHandler(OcpException.class)
    public ResponseEntity<ErrorResponse> handleOcpException(OcpException ex) {
        ErrorCode code = ex.getErrorCode();
        // Logged at info without a stack trace; the exception's own arguments fill the message.
        log.info("Request failed: code={}", code.getCode());
        return answer(code, ex.getArgs());
    }

    @ExceptionHandler({MethodArgumentNotValidException.class, HandlerMethodValidationException.class,
            MethodValidationException.class, ConstraintViolationException.class,
            ServletRequestBindingException.class, TypeMismatchException.class,
            HttpMessageNotReadableException.class, IllegalArgumentException.class})
    public ResponseEntity<ErrorResponse> handleInvalidArgument(Exception ex) {
        // The exception's message becomes the argument of the illegal-argument message.
        return answer(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, ex.getMessage());
    }

    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<ErrorResponse> handleAccessDenied(AccessDeniedException ex) {
        // No arguments, so the message carries no detail of the denied access.
        return answer(ErrorCodes.COMMON_FORBIDDEN);
    }

    /** Spring MVC's own errors keep their default handling. */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<ErrorResponse> handleOther(Exception ex) throws Exception {
        // Only framework error types not listed above reach this point, such as an unsupported
        // HTTP method; rethrowing the same exception lets Spring's later resolvers handle it.
        if (ex instanceof org.springframework.web.ErrorResponse) {
            throw ex;
        }
        log.error("Request failed unexpectedly", ex);
        // Anything else answers with the unexpected-error code after the stack trace is logged.
        return answer(ErrorCodes.COMMON_UNEXPECTED, ex.getMessage());
    }

    private ResponseEntity<ErrorResponse> answer(ErrorCode code, Object... args) {
        // Status and code come from the error code; the message is its key localized with the
        // arguments.
        ErrorResponse body = ResponseBuilder.error(code.getStatus(), code.getCode(),
                i18nService.i18n(code.getKey(), args));
        return ResponseEntity.status(code.getStatus()).body(body);
    }
}
