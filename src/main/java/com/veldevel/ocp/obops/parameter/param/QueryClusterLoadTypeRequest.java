package com.veldevel.ocp.obops.parameter.param;

import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.core.constant.parameter.TemplateMode;

import lombok.Builder;
import lombok.Data;

/** The load-type templates' filters; without a load type, all of them. */
@Data
@Builder
public class QueryClusterLoadTypeRequest {

    private String obVersion;
    /**
     * Null keeps every load type.
     */
    private LoadType loadType;
    private TemplateMode templateMode;
}
