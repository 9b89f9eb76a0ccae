package com.veldevel.ocp.service.integration;

import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.service.integration.model.ObjectStorageIntegrationConfig;
import com.veldevel.ocp.service.integration.param.ObjectStorageIntegrationParam;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** Object storage integrations (backup destinations) kept in the metadb. */
public interface ObjectStorageIntegrationService {

    Page<ObjectStorageIntegrationConfig> listObjectStorageIntegrations(String keyword, Pageable pageable);

    ObjectStorageIntegrationConfig createObjectStorageIntegration(ObjectStorageIntegrationParam param);

    ObjectStorageIntegrationConfig updateObjectStorageIntegration(Long id, ObjectStorageIntegrationParam param);

    void deleteObjectStorageIntegration(Long id);

    ValidationResult validateObjectStorageConfig(ObjectStorageIntegrationParam param);
}
