/*
 * Lombok value holder pairing an expire strategy with its description.
 */
package com.veldevel.ocp.core.task.engine.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ExpireStrategyInfo {

    private String expireStrategy;
    private String description;
}
