/*
 * Data holder for a large model: its name and ModelType, its SystemStatus, and the provider it
 * belongs to by id, name and base URL.
 */
package com.veldevel.ocp.ai.model;

import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelEntity.SystemStatus;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class LargeModel {

    private Long id;

    private String name;

    private ModelType type;

    private SystemStatus systemStatus;

    private Long providerId;

    private String providerName;

    private String baseUrl;

    private OffsetDateTime createTime;
}
