/*
 * A parameter type's properties, each with its name, its default and the comma-joined distinct
 * values the hosts report.
 */
package com.veldevel.ocp.service.parameter.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ConfigParameterTypeParams {

    private List<ConfigParameter> parameters;

    @Data
    @AllArgsConstructor
    public static class ConfigParameter {

        private String name;

        private String defaultValue;

        private String currentValue;
    }
}
