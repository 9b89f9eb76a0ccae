package com.veldevel.ocp.core.constant.parameter;

/** The deployment mode a parameter template is for: servers that each keep their own data. */
public enum TemplateMode {
    DISTRIBUTED_SHARED_NOTHING
}
