/*
 * Adds the record id and creation time to the Es integration parameters; equality also compares
 * the inherited fields.
 */
package com.veldevel.ocp.service.integration.model;

import com.veldevel.ocp.service.integration.param.EsIntegrationParam;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class EsIntegrationConfig extends EsIntegrationParam {

    private Long id;

    private OffsetDateTime createTime;
}
