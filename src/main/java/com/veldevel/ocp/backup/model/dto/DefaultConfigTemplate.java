/*
 * Lombok data holder of a port and a key-value config.
 */
package com.veldevel.ocp.backup.model.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class DefaultConfigTemplate {

    private Integer port;
    private Map<String, String> config;
}
