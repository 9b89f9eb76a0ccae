/*
 * Pairs a channel, validated field by field through @Valid, with the test message to send through
 * it; both must be present.
 */
package com.veldevel.ocp.alarm.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class OcpTestNotificationRequest {

    @Valid
    @NotNull
    private OcpChannel channel;

    @NotNull
    private OcpTestNotification testNotification;
}
