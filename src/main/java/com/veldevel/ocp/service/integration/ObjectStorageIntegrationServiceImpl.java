package com.veldevel.ocp.service.integration;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.integration.ObjectStorageIntegrationEntity;
import com.veldevel.ocp.core.metadb.repo.integration.ObjectStorageIntegrationRepository;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.common.Beans;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.integration.model.ObjectStorageIntegrationConfig;
import com.veldevel.ocp.service.integration.model.ObjectStorageType;
import com.veldevel.ocp.service.integration.param.ObjectStorageIntegrationParam;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Configuration;

/** Keeps integrations in the metadb and validates one by writing and deleting a probe. */
@Service
public class ObjectStorageIntegrationServiceImpl implements ObjectStorageIntegrationService {

    @Autowired
    private ObjectStorageIntegrationRepository repository;
    @Autowired
    private CredentialService credentialService;

    @Override
    public Page<ObjectStorageIntegrationConfig> listObjectStorageIntegrations(String keyword, Pageable pageable) {
        return repository.findByNameContaining(StringUtils.defaultString(keyword), pageable).map(this::toModel);
    }

    @Override
    public ObjectStorageIntegrationConfig createObjectStorageIntegration(ObjectStorageIntegrationParam param) {
        ExceptionUtils.illegalArgs(StringUtils.isNoneBlank(param.getName(), param.getEndpoint())
                && param.getType() != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "name, type and endpoint are required");
        ExceptionUtils.illegalArgs(!repository.existsByName(param.getName()), ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                "object storage integration " + param.getName() + " exists");
        ObjectStorageIntegrationEntity entity = new ObjectStorageIntegrationEntity();
        BeanUtils.copyProperties(param, entity, "id", "accessKeySecret");
        if (param.getAccessKeySecret() != null) {
            entity.setAccessKeySecret(credentialService.encrypt(param.getAccessKeySecret()));
        }
        return toModel(repository.save(entity));
    }

    /** Only the description changes, as the endpoint documents. */
    @Override
    public ObjectStorageIntegrationConfig updateObjectStorageIntegration(Long id, ObjectStorageIntegrationParam param) {
        ObjectStorageIntegrationEntity entity = get(id);
        entity.setDescription(param.getDescription());
        return toModel(repository.save(entity));
    }

    @Override
    public void deleteObjectStorageIntegration(Long id) {
        repository.delete(get(id));
    }

    /** A config that fails is refused with COMMON_ILLEGAL_ARGUMENT naming the reason. */
    @Override
    public ValidationResult validateObjectStorageConfig(ObjectStorageIntegrationParam param) {
        if (param.getId() != null) {
            ObjectStorageIntegrationEntity entity = get(param.getId());
            BeanUtils.copyProperties(entity, param);
            param.setAccessKeySecret(entity.getAccessKeySecret() == null ? null
                    : credentialService.decrypt(entity.getAccessKeySecret()));
        }
        String probe = ".probe-" + UUID.randomUUID();
        try {
            if (param.getType() == ObjectStorageType.S3) {
                validateS3(param, probe);
            } else {
                Files.delete(Files.writeString(Path.of(param.getEndpoint(), probe), probe));
            }
        } catch (Exception e) {
            throw ExceptionUtils.newException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                    "object storage " + param.getEndpoint() + " is not usable: " + e.getMessage());
        }
        ValidationResult result = new ValidationResult();
        result.setName(param.getName());
        result.setSucceeded(true);
        return result;
    }

    private static void validateS3(ObjectStorageIntegrationParam param, String probe) {
        try (S3Client s3 = S3Client.builder().endpointOverride(URI.create(param.getEndpoint()))
                .region(Region.US_EAST_1).httpClient(UrlConnectionHttpClient.create())
                .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                .serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(true)
                        .chunkedEncodingEnabled(false).build())
                .credentialsProvider(() -> AwsBasicCredentials.create(param.getAccessKeyId(),
                        param.getAccessKeySecret())).build()) {
            s3.headBucket(b -> b.bucket(param.getBucket()));
            s3.putObject(b -> b.bucket(param.getBucket()).key(probe), RequestBody.fromString(probe));
            s3.deleteObject(b -> b.bucket(param.getBucket()).key(probe));
        }
    }

    private ObjectStorageIntegrationEntity get(Long id) {
        return repository.findById(id).orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                "object storage integration " + id));
    }

    private ObjectStorageIntegrationConfig toModel(ObjectStorageIntegrationEntity entity) {
        return Beans.copy(entity, new ObjectStorageIntegrationConfig());
    }
}
