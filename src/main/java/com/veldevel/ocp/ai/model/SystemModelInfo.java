package com.veldevel.ocp.ai.model;

import java.util.List;

import lombok.Data;

/**
 * The system models: those in effect and those being set.
 */
@Data
public class SystemModelInfo {

    private List<LargeModel> effectiveModels;

    private List<LargeModel> settingModels;
}
