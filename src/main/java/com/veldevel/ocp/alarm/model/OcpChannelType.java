package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kinds of notification channels: mail over SMTP, the others a JSON POST to their URL.
 */
public enum OcpChannelType {
    MAIL, WEBHOOK, SMS, IVR, DING_ROBOT;

    /**
     * Lower-case names in JSON, so DING_ROBOT is written "ding_robot".
     */
    @JsonValue
    public String getValue() {
        return name().toLowerCase();
    }
}
