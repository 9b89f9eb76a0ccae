package com.veldevel.ocp.core.i18n;

import org.springframework.http.HttpStatus;

/**
 * The program's errors. The message of each is in i18n/messages*.properties under
 * "error." + its lower-case name with '_' turned into '.'.
 */
public enum ErrorCodes implements ErrorCode {
    COMMON_OPERATE_ERROR(HttpStatus.INTERNAL_SERVER_ERROR),
    COMMON_UNEXPECTED(HttpStatus.INTERNAL_SERVER_ERROR),
    COMMON_ILLEGAL_ARGUMENT(HttpStatus.BAD_REQUEST),
    COMMON_NOT_FOUND(HttpStatus.NOT_FOUND),
    COMMON_UNAUTHORIZED(HttpStatus.UNAUTHORIZED),
    COMMON_FORBIDDEN(HttpStatus.FORBIDDEN),
    TAG_NOT_FOUND(HttpStatus.NOT_FOUND),
    TAG_ALREADY_EXISTS(HttpStatus.CONFLICT),
    IAM_LOGIN_FAILED(HttpStatus.UNAUTHORIZED),
    IAM_LOGIN_CLIENT_LOCKED(HttpStatus.UNAUTHORIZED),
    IAM_USER_LOCKED(HttpStatus.UNAUTHORIZED),
    IAM_USER_DISABLED(HttpStatus.UNAUTHORIZED),
    IAM_PASSWORD_EXPIRED(HttpStatus.FORBIDDEN),
    ORGANIZATION_NOT_FOUND(HttpStatus.NOT_FOUND),
    ORGANIZATION_ALREADY_EXISTS(HttpStatus.CONFLICT),
    ORGANIZATION_RESOURCE_NOT_BOUND(HttpStatus.BAD_REQUEST),
    ORGANIZATION_RESOURCE_ALREADY_BOUND(HttpStatus.CONFLICT),
    IAM_RATE_LIMIT_EXCEEDED(HttpStatus.TOO_MANY_REQUESTS),
    IAM_SSO_USERNAME_ATTRIBUTE_INVALID(HttpStatus.BAD_REQUEST),
    IAM_ACCESS_KEY_AUTH_FAILED(HttpStatus.UNAUTHORIZED),
    IAM_ACCESS_KEY_NOT_FOUND(HttpStatus.NOT_FOUND),
    IAM_USER_PASSWORD_WRONG(HttpStatus.BAD_REQUEST),
    TASK_NOT_FOUND(HttpStatus.NOT_FOUND),
    TASK_STATE_INVALID(HttpStatus.BAD_REQUEST),
    COMPUTE_RESOURCE_NOT_FOUND(HttpStatus.NOT_FOUND),
    COMPUTE_RESOURCE_ALREADY_EXISTS(HttpStatus.CONFLICT),
    COMPUTE_RESOURCE_IN_USE(HttpStatus.BAD_REQUEST),
    COMPUTE_HOST_STATUS_INVALID(HttpStatus.BAD_REQUEST),
    COMPUTE_HOST_AGENT_REQUEST_FAILED(HttpStatus.INTERNAL_SERVER_ERROR),
    COMPUTE_HOST_AGENT_QUERY_LOG_TIMEOUT(HttpStatus.INTERNAL_SERVER_ERROR),
    COMPUTE_PRODUCT_TYPE_INVALID(HttpStatus.BAD_REQUEST),
    COMPUTE_SYSTEM_CHECK_REPORT_NOT_FOUND(HttpStatus.NOT_FOUND),
    ALARM_SEND_TYPE_NOT_SUPPORTED(HttpStatus.BAD_REQUEST),
    ALARM_SEND_FAILED(HttpStatus.BAD_GATEWAY),
    HOST_SSH_CONNECT_FAILED(HttpStatus.BAD_REQUEST),
    HOST_SSH_EXECUTE_FAILED(HttpStatus.INTERNAL_SERVER_ERROR),
    CREDENTIAL_NOT_FOUND(HttpStatus.NOT_FOUND),
    CREDENTIAL_NAME_EXISTS(HttpStatus.CONFLICT),
    CREDENTIAL_VALIDATE_NOT_SUPPORTED(HttpStatus.BAD_REQUEST),
    CREDENTIAL_IMPORT_FILE_INVALID(HttpStatus.BAD_REQUEST),
    CREDENTIAL_DECRYPT_FAILED(HttpStatus.INTERNAL_SERVER_ERROR),
    SOFTWARE_PACKAGE_NOT_FOUND(HttpStatus.NOT_FOUND),
    SOFTWARE_PACKAGE_ALREADY_EXISTS(HttpStatus.CONFLICT),
    SOFTWARE_PACKAGE_AGENT_NOT_FOUND(HttpStatus.NOT_FOUND),
    OBJECT_STORAGE_OBJECT_NOT_FOUND(HttpStatus.NOT_FOUND),
    CERTIFICATE_GROUP_NOT_FOUND(HttpStatus.NOT_FOUND),
    CERTIFICATE_GROUP_NAME_EXISTS(HttpStatus.CONFLICT),
    CERTIFICATE_FILE_INVALID(HttpStatus.BAD_REQUEST),
    COMPUTE_VPC_HOST_UNREACHABLE(HttpStatus.INTERNAL_SERVER_ERROR),
    // clusters: shared
    OB_CLUSTER_NOT_FOUND(HttpStatus.NOT_FOUND),
    OB_CLUSTER_STATUS_INVALID(HttpStatus.BAD_REQUEST),
    OB_CLUSTER_PASSWORD_INVALID(HttpStatus.BAD_REQUEST),
    OB_OPERATION_FAILED(HttpStatus.INTERNAL_SERVER_ERROR),
    // clusters: life cycle
    // clusters: operations
    // clusters: upgrade and standby
    // pre-checks
    // cluster jobs
    CLUSTER_JOB_FAILED(HttpStatus.INTERNAL_SERVER_ERROR),
    // new constants above
    ;

    private final HttpStatus status;

    ErrorCodes(HttpStatus status) {
        this.status = status;
    }

    @Override
    public String getCode() {
        return name();
    }

    @Override
    public String getKey() {
        return "error." + name().toLowerCase().replace('_', '.');
    }

    @Override
    public HttpStatus getStatus() {
        return status;
    }
}
