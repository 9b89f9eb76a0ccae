/*
 * Enum of application types, whose display values JSON uses in both directions.
 */
package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

public enum OcpAppType {

    OCEANBASE("OceanBase"), OMS("OMS"), OCP("OCP"), OBPROXY("OBProxy"), LOG("Log"), ODP("ODP");

    /**
     * Serialized as the display value, such as OBProxy.
     */
    @Getter(onMethod_ = @JsonValue)
    private final String value;

    OcpAppType(String value) {
        this.value = value;
    }

    /** The one named by value (case ignored); null for null or blank. */
    @JsonCreator
    public static OcpAppType fromValue(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // Matches the value or the constant name, ignoring case; here they differ only in case, so
        // "obproxy" and "OBPROXY" both give OBPROXY, and unknown text throws.
        return Arrays.stream(values()).filter(s -> s.value.equalsIgnoreCase(value) || s.name().equalsIgnoreCase(value))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown OcpAppType: " + value));
    }
}
