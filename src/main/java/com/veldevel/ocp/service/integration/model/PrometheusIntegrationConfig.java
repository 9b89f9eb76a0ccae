/*
 * A saved Prometheus integration: the parameter fields, enabled included, plus its id and creation
 * time; equality covers inherited fields.
 */
package com.veldevel.ocp.service.integration.model;

import com.veldevel.ocp.service.integration.param.PrometheusIntegrationParam;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PrometheusIntegrationConfig extends PrometheusIntegrationParam {

    private Long id;

    private OffsetDateTime createTime;
}
