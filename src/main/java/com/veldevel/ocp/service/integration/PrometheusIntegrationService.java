package com.veldevel.ocp.service.integration;

import com.veldevel.ocp.core.model.credential.ValidationDetail;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.service.integration.model.PrometheusIntegrationConfig;
import com.veldevel.ocp.service.integration.param.PrometheusIntegrationParam;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** Prometheus data sources, reached over their HTTP API with basic auth. */
public interface PrometheusIntegrationService {

    Page<PrometheusIntegrationConfig> listPrometheusIntegrations(String keyword, Pageable pageable);

    PrometheusIntegrationConfig createPrometheusIntegration(PrometheusIntegrationParam param);

    PrometheusIntegrationConfig updatePrometheusIntegration(Long id, PrometheusIntegrationParam param);

    PrometheusIntegrationConfig deletePrometheusIntegration(Long id);

    /** A name taken is refused with COMMON_ILLEGAL_ARGUMENT. */
    void validateName(PrometheusIntegrationParam param);

    void changePrometheusIntegrationStatus(Long id, PrometheusIntegrationParam param);

    ValidationDetail validatePrometheusConfig(PrometheusIntegrationParam param);

    ValidationDetail validatePrometheusById(Long id);

    /** A task that keeps the param's password once Prometheus takes it. */
    TaskInstance updateAuthPd(Long id, PrometheusIntegrationParam param);
}
