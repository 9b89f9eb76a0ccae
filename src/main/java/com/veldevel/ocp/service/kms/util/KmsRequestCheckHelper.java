package com.veldevel.ocp.service.kms.util;

import com.google.re2j.Pattern;
import com.veldevel.ocp.common.util.StringUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.UUID;

/** Checks the request id a KMS client sends and gives the id to answer with. */
public final class KmsRequestCheckHelper {

    private static final String REQUEST_ID = "RequestId";

    /**
     * 1 to 64 letters, digits or hyphens, so a UUID fits.
     */
    private static final Pattern REQUEST_ID_PATTERN = Pattern.compile("[A-Za-z0-9-]{1,64}");

    private KmsRequestCheckHelper() {}

    /** Returns the client's request id, or a new one when the client sent none. */
    public static String validateAndGenerateKmsRequestId(HttpServletRequest request) {
        String requestId = request.getParameter(REQUEST_ID);
        // An empty or whitespace-only id gets a fresh UUID instead of an error.
        if (StringUtils.isBlank(requestId)) {
            return UUID.randomUUID().toString();
        }
        // matches requires the whole id to match, so the pattern needs no anchors.
        if (!REQUEST_ID_PATTERN.matches(requestId)) {
            throw new IllegalArgumentException("The specified RequestId is invalid");
        }
        return requestId;
    }
}
