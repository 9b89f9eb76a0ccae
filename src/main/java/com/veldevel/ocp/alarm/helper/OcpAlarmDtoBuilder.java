/*
 * Sets the success flag on the given response and returns the same object, and the generic
 * parameter keeps its concrete type for the caller.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.model.OcpSuccessResponse;

/**
 * Builds the success envelopes of the legacy alarm endpoints.
 */
public final class OcpAlarmDtoBuilder {

    private OcpAlarmDtoBuilder() {}

    public static <T extends OcpSuccessResponse> T buildSuccess(T response) {
        response.setSuccessful(true);
        return response;
    }

    public static OcpSuccessResponse buildSuccess() {
        return buildSuccess(new OcpSuccessResponse());
    }
}
