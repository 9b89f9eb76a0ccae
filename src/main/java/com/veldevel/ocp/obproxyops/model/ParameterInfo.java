package com.veldevel.ocp.obproxyops.model;

import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.Data;

/** A proxy parameter as a proxy shows it (SHOW PROXYCONFIG). */
@Data
public class ParameterInfo {

    private String name;
    private String value;
    private String info;
    /**
     * The aliases also accept the proxy's snake_case names on input. Output keeps the camelCase
     * names.
     */
    @JsonAlias("need_reboot")
    private Boolean needReboot;
    @JsonAlias("visible_level")
    private String visibleLevel;
}
