package com.veldevel.ocp.service.integration;

import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.service.integration.model.SlsIntegrationConfig;
import com.veldevel.ocp.service.integration.param.SlsIntegrationParam;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** Log-service projects, reached over HTTP with requests signed by the access key. */
public interface SlsIntegrationService {

    Page<SlsIntegrationConfig> listSlsIntegrations(String keyword, Pageable pageable);

    SlsIntegrationConfig createSlsIntegration(SlsIntegrationParam param);

    SlsIntegrationConfig updateSlsIntegration(Long id, SlsIntegrationParam param);

    void deleteSlsIntegration(Long id);

    ValidationResult validateSlsConfig(SlsIntegrationParam param);

    ValidationResult validateSlsById(Long id);
}
