package com.veldevel.ocp.obops.parameter.param;

import com.veldevel.ocp.core.constant.parameter.TemplateMode;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.Map;

import lombok.Data;

/** A parameter template to save, also the form of its exported file. */
@Data
public class ClusterParameterTemplateParam {

    @NotBlank
    private String name;
    @NotBlank
    private String obVersion;
    /**
     * When null, saving stores DISTRIBUTED_SHARED_NOTHING.
     */
    private TemplateMode templateMode;
    private String description;
    @NotEmpty
    private Map<String, String> parameters;
}
