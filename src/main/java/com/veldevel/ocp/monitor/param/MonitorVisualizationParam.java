/*
 * Input for a saved chart. When the parameter is validated, Bean Validation rejects a blank name
 * or a null or empty metric list.
 */
package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
public class MonitorVisualizationParam {

    private Long id;

    @NotBlank
    private String name;

    private String location;

    private MonitorItemType type;

    @NotEmpty
    private List<String> metrics;

    private String chartType;
}
