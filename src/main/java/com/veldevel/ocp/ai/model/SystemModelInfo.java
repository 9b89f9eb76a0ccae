/*
 * Two lists of large models: the ones in effect and the ones set.
 */
package com.veldevel.ocp.ai.model;

import java.util.List;

import lombok.Data;

@Data
public class SystemModelInfo {

    private List<LargeModel> effectiveModels;

    private List<LargeModel> settingModels;
}
