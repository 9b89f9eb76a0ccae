/*
 * Adds id and creation time to the Sls integration parameters; equals and hashCode also include
 * the inherited fields.
 */
package com.veldevel.ocp.service.integration.model;

import com.veldevel.ocp.service.integration.param.SlsIntegrationParam;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class SlsIntegrationConfig extends SlsIntegrationParam {

    private Long id;

    private OffsetDateTime createTime;
}
