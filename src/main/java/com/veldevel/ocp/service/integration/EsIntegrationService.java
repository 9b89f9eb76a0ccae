package com.veldevel.ocp.service.integration;

import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.service.integration.model.EsIntegrationConfig;
import com.veldevel.ocp.service.integration.param.EsIntegrationParam;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** Elasticsearch clusters, reached with its REST client and basic auth. */
public interface EsIntegrationService {

    Page<EsIntegrationConfig> listEsIntegrations(String keyword, Pageable pageable);

    EsIntegrationConfig createEsIntegration(EsIntegrationParam param);

    EsIntegrationConfig updateEsIntegration(Long id, EsIntegrationParam param);

    void deleteEsIntegration(Long id);

    ValidationResult validateEsConfig(EsIntegrationParam param);

    ValidationResult validateEsById(Long id);
}
