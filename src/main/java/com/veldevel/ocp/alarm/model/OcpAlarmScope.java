/*
 * Enum of alarm scopes, each with a display value that Jackson writes out and reads back through
 * fromValue.
 */
package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

public enum OcpAlarmScope {

    CLUSTER("Cluster"), TENANT("Tenant"), HOST("Host"), SERVICE("Service"), BACKUP("Backup"), OCEANBASE_LOG("OceanBaseLog"), OBPROXY_LOG("OBProxyLog"), HOST_LOG("HostLog");

    @Getter(onMethod_ = @JsonValue)
    private final String value;

    OcpAlarmScope(String value) {
        this.value = value;
    }

    /** The one named by value (case ignored); null for null or blank. */
    @JsonCreator
    public static OcpAlarmScope fromValue(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // Both forms are accepted: "hostlog" matches HOST_LOG by its value and "host_log" by its
        // name, while any other text throws IllegalArgumentException.
        return Arrays.stream(values()).filter(s -> s.value.equalsIgnoreCase(value) || s.name().equalsIgnoreCase(value))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown OcpAlarmScope: " + value));
    }
}
