package com.veldevel.ocp.obops.parameter.param;

import com.veldevel.ocp.core.constant.parameter.TemplateMode;

import lombok.Builder;
import lombok.Data;

/** The template list's filters: part of the name, a version the templates apply to, the mode. */
@Data
@Builder
public class QueryClusterParameterTemplateParam {

    /**
     * The version lookup searches with the name and mode left null.
     */
    private String nameLike;
    private String obVersion;
    private TemplateMode templateMode;
}
