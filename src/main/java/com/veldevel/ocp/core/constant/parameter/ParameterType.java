package com.veldevel.ocp.core.constant.parameter;

import java.util.Arrays;
import java.util.Map;

import lombok.Getter;

/** A collection pipeline of the host agents, whose config properties (with their defaults) belong to it. */
@Getter
public enum ParameterType {

    HOST,

    OB;

    /**
     * HOST gives "monagent.pipeline.host.status". Must stay above defaults, which reads it as the
     * constant is built; Map.of would throw on a null key.
     */
    private final String switchKey = "monagent.pipeline." + name().toLowerCase() + ".status";

    private final Map<String, String> defaults = Map.of(switchKey, "enabled");

    /** The type the property belongs to, or null for a property of none. */
    public static ParameterType ofProperty(String name) {
        // Map.of's containsKey throws on null, so a null name throws NullPointerException instead
        // of returning null.
        return Arrays.stream(values()).filter(t -> t.defaults.containsKey(name)).findFirst().orElse(null);
    }
}
