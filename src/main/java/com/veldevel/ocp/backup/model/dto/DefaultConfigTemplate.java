package com.veldevel.ocp.backup.model.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/** The default configuration of a backup agent service. */
@Data
@AllArgsConstructor
public class DefaultConfigTemplate {

    private Integer port;
    private Map<String, String> config;
}
