/*
 * Enum of alarm statuses, each with a display value that fromValue parses back.
 */
package com.veldevel.ocp.alarm.model;

import java.util.Arrays;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

public enum OcpAlarmStatus {

    ACTIVE("Active"), INACTIVE("Inactive"), SILENCED("Silenced"), INHIBITED("Inhibited"), EXPIRED("Expired");

    @Getter
    private final String value;

    OcpAlarmStatus(String value) {
        this.value = value;
    }

    /** The status named by value (case ignored); null for null or blank. */
    public static OcpAlarmStatus fromValue(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // Only the display value is compared, but since each value differs from its name only in
        // case, "EXPIRED" still parses; unknown text throws.
        return Arrays.stream(values()).filter(s -> s.value.equalsIgnoreCase(value)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown alarm status: " + value));
    }
}
