/*
 * Creates, checks, exports, imports and re-keys credentials whose secrets are AES-encrypted with
 * one key held in a property. Request properties are turned by fieldsOf into the shared Fields
 * shape, checked by problemOf and written by newEntity. decryptedFields reads rows back with their
 * secrets, and toModel reads them back without. The create, read, delete, export and import calls
 * go through currentUserId and getOwned, so they touch only the signed-in user's rows. The OB
 * password calls work under the internal user, and getSshCredentialProperty uses no owner at all.
 * Validation signs in over SSH, the host agent or JDBC for each target, and updateEncryptSecretKey
 * re-encrypts this and other tables' secrets before storing the new key.
 */
package com.veldevel.ocp.service.credential;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldevel.ocp.alarm.metadb.repo.AlarmChannelEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmChannelRepository;
import com.veldevel.ocp.common.encrypt.OcpAESUtils;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.compute.host.RemoteExecutor;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.compute.host.model.ExecuteResult;
import com.veldevel.ocp.compute.host.model.ExecutorProperties;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelProviderEntity;
import com.veldevel.ocp.core.metadb.repo.backup.BackupStorageConfigEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogClusterRepository;
import com.veldevel.ocp.core.metadb.repo.backup.BackupStorageConfigRepository;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelProviderRepository;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateFileEntity;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateFileRepository;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialRepository;
import com.veldevel.ocp.core.metadb.repo.integration.IntegrationEntity;
import com.veldevel.ocp.core.metadb.repo.integration.IntegrationRepository;
import com.veldevel.ocp.core.metadb.repo.integration.ObjectStorageIntegrationEntity;
import com.veldevel.ocp.core.metadb.repo.integration.ObjectStorageIntegrationRepository;
import com.veldevel.ocp.core.metadb.repo.kms.KmsMasterKeyEntity;
import com.veldevel.ocp.core.metadb.repo.kms.KmsMasterKeyRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyLbServiceRepository;
import com.veldevel.ocp.core.metadb.repo.property.PropertyEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.CredentialValidateResult;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.model.ob.CertificateGroup.FileKind;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.security.AuthorizationHelper;
import com.veldevel.ocp.core.security.util.SecurityUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.credential.param.AgentCredentialProperty;
import com.veldevel.ocp.service.credential.param.BatchSshValidateProperty;
import com.veldevel.ocp.service.credential.param.BatchValidateCredentialParam;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.DeleteCredentialParam;
import com.veldevel.ocp.service.credential.param.ExportCredentialParam;
import com.veldevel.ocp.service.credential.param.KeystoreCredentialProperty;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.credential.param.SshCredentialProperty;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/** Credentials in the metadb: each belongs to the user who made it. */
@Slf4j
public class CredentialServiceImpl implements CredentialService {

    /**
     * Property key of the AES key for stored secrets. initSecretKey writes it when empty,
     * updateEncryptSecretKey replaces it, and secretKey() reads it on each use.
     */
    static final String SECRET_KEY_PROPERTY = "ocp.credential.encrypt.secret-key";

    /**
     * Bounds each validation attempt: the SSH executor timeout, the JDBC connectTimeout (10 * 1000
     * = 10000 ms in the URL) and Connection.isValid.
     */
    private static final int VALIDATE_TIMEOUT_SECONDS = 10;

    @Autowired
    private CredentialRepository credentialRepository;

    @Autowired
    private CertificateFileRepository certificateFileRepository;

    @Autowired
    private LargeModelProviderRepository largeModelProviderRepository;

    @Autowired
    private ObjectStorageIntegrationRepository objectStorageIntegrationRepository;

    @Autowired
    private KmsMasterKeyRepository kmsMasterKeyRepository;

    @Autowired
    private BackupStorageConfigRepository backupStorageConfigRepository;

    @Autowired
    private BinlogClusterRepository binlogClusterRepository;

    @Autowired
    private IntegrationRepository integrationRepository;

    @Autowired
    private AlarmChannelRepository alarmChannelRepository;

    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;

    @Autowired
    private ObproxyLbServiceRepository obproxyLbServiceRepository;

    @Autowired
    private PropertyService propertyService;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    @Autowired
    private HostAgentClient hostAgentClient;

    @Autowired
    private I18nService i18nService;

    /**
     * Reads and writes the export file. Unknown properties are ignored, so a file with extra
     * fields still imports instead of failing in readFile.
     */
    private final ObjectMapper fileMapper = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /** The user-facing parts of a credential of any type, secrets in plain text. */
    private record Fields(String username, String clusterName, String tenantName, String secret,
            String privateKey, List<String> targets) {}

    /**
     * One entry of the export file, written as a JSON array in list order. secret and privateKey
     * are plain text here; only the file's password encryption covers them.
     */
    private record ExportedCredential(String name, String description, AccessTargetType targetType,
            String username, String clusterName, String tenantName, String secret, String privateKey,
            List<String> targets) {}

    /** Makes a random secret key at the first start, so that secrets are never stored in plain text. */
    @PostConstruct
    public void initSecretKey() {
        // Runs only when the stored value is empty. The property row must already exist, or
        // startup fails with NotFoundException instead of creating it.
        if (StringUtils.isEmpty(propertyService.nullSafeGetProperty(SECRET_KEY_PROPERTY))) {
            PropertyEntity property = propertyService.safeGetByKey(SECRET_KEY_PROPERTY).orElseThrow(
                    () -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, SECRET_KEY_PROPERTY));
            // 24 random bytes Base64-encode to a 32-character key with no padding (24 / 3 * 4 =
            // 32).
            byte[] random = new byte[24];
            new SecureRandom().nextBytes(random);
            // Writes the key into the property row that secretKey() reads for every encrypt and
            // decrypt.
            propertyService.innerUpdateAndRefreshRunningProperty(property.getId(),
                    Base64.getEncoder().encodeToString(random));
            log.info("Generated the credential secret key");
        }
    }

    @Override
    public Credential getCredential(Long id) {
        // Because getOwned filters by the signed-in user, an id owned by someone else gives the
        // same CREDENTIAL_NOT_FOUND as a missing one. toModel leaves secrets out.
        return toModel(getOwned(id));
    }

    @Override
    public Page<Credential> listCredentialsPagination(SearchCredentialParam param, Pageable pageable) {
        // A blank or all-space keyword becomes null before reaching the repository search, and
        // results are limited to the current user's rows.
        return credentialRepository.search(currentUserId(), param.getResourceType(),
                StringUtils.trimToNull(param.getKeyword()), pageable).map(this::toModel);
    }

    @Override
    @Transactional
    public Credential createCredential(CreateCredentialParam param) {
        // fieldsOf yields null when the property matching targetType is absent, for example type
        // OB sent with only an SSH property. problemOf turns that null into a "property is
        // required" message.
        Fields fields = fieldsOf(param.getTargetType(), param.getSshCredentialProperty(),
                param.getAgentCredentialProperty(), param.getObJdbcCredentialProperty(),
                param.getKeystoreCredentialProperty());
        String problem = problemOf(param.getTargetType(), fields);
        // All checks run before the name lookup and the save, so an invalid request writes
        // nothing.
        ExceptionUtils.illegalArgs(problem == null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, problem);
        Long userId = currentUserId();
        // Names are checked per user, so two users may each own a credential with the same name.
        checkNameFree(userId, param.getName());
        return toModel(credentialRepository.save(newEntity(userId, param.getName(), param.getDescription(),
                param.getTargetType(), fields)));
    }

    @Override
    @Transactional
    public Credential modifyCredential(long id, ModifyCredentialParam param) {
        // Partial update: only supplied values replace stored ones, and ownership is checked
        // first.
        CredentialEntity entity = getOwned(id);
        // A blank name keeps the old one. An unchanged name skips the uniqueness check, which
        // would otherwise find this very credential.
        if (StringUtils.isNotBlank(param.getName()) && !param.getName().equals(entity.getName())) {
            checkNameFree(entity.getUserId(), param.getName());
            entity.setName(param.getName());
        }
        // null keeps the description, while an empty string clears it.
        if (param.getDescription() != null) {
            entity.setDescription(param.getDescription());
        }
        // The type comes from the stored row, not the request, and no agent property is passed.
        // For an AGENT credential, fields is therefore null and only the name and description
        // change.
        Fields fields = fieldsOf(entity.getTargetType(), param.getSshCredentialProperty(), null,
                param.getObJdbcCredentialProperty(), param.getKeystoreCredentialProperty());
        if (fields != null) {
            // A blank username is ignored, whereas clusterName and tenantName below are replaced
            // by any non-null value, empty strings included.
            if (StringUtils.isNotBlank(fields.username())) {
                entity.setUsername(fields.username());
            }
            if (fields.clusterName() != null) {
                entity.setClusterName(fields.clusterName());
            }
            if (fields.tenantName() != null) {
                entity.setTenantName(fields.tenantName());
            }
            // A supplied targets list replaces the stored one after the same address:port check
            // used on create. An empty list passes and is stored as an empty string, which
            // splitTargets reads back as no targets.
            if (fields.targets() != null) {
                String problem = targetsProblem(fields.targets());
                ExceptionUtils.illegalArgs(problem == null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, problem);
                entity.setTargets(String.join(",", fields.targets()));
            }
            // An empty secret or private key keeps the stored value, so leaving them out does not
            // erase them. A supplied one is encrypted with the current key.
            if (StringUtils.isNotEmpty(fields.secret())) {
                entity.setSecret(encrypt(fields.secret()));
            }
            if (StringUtils.isNotEmpty(fields.privateKey())) {
                entity.setPrivateKey(encrypt(fields.privateKey()));
            }
        }
        // The update time is set by hand here, as newEntity does for new rows.
        entity.setUpdateTime(OffsetDateTime.now());
        return toModel(credentialRepository.save(entity));
    }

    @Override
    @Transactional
    public void deleteCredential(long id) {
        // Loading through getOwned first makes a foreign or missing id fail with NotFoundException
        // before anything is deleted.
        credentialRepository.delete(getOwned(id));
        log.info("deleted credential {}", id);
    }

    @Override
    @Transactional
    public void batchDeleteCredential(DeleteCredentialParam param) {
        // Each id is checked for ownership before the delete, so one foreign or missing id aborts
        // the batch with nothing removed.
        param.getCredentialIds().forEach(this::getOwned);
        credentialRepository.deleteAllById(param.getCredentialIds());
        log.info("deleted credentials {}", param.getCredentialIds());
    }

    @Override
    public ValidationResult validateCredential(ValidateCredentialParam param) {
        // Works in two modes. With a HOST type and a batch property, a stored SSH credential is
        // tried against new targets. Otherwise the request's own credential is checked as on
        // create and tried without being stored.
        BatchSshValidateProperty batch = param.getBatchSshValidateProperty();
        if (param.getTargetType() == AccessTargetType.HOST && batch != null) {
            CredentialEntity entity = getOwned(batch.getCredentialId());
            // Only HOST credentials can be reused here; an owned credential of another type gets
            // an illegal-argument error.
            ExceptionUtils.illegalArgs(entity.getTargetType() == AccessTargetType.HOST,
                    ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "credential " + entity.getId() + " is no SSH credential");
            Fields stored = decryptedFields(entity);
            // An empty batch passphrase falls back to the stored secret. Targets come from the
            // batch alone, so a null list gives a failed result with the "no targets" message.
            Fields fields = new Fields(stored.username(), null, null,
                    StringUtils.defaultIfEmpty(batch.getPassphrase(), stored.secret()), stored.privateKey(),
                    batch.getTargets());
            return validate(entity.getId(), entity.getName(), AccessTargetType.HOST, fields);
        }
        Fields fields = fieldsOf(param.getTargetType(), param.getSshCredentialProperty(),
                param.getAgentCredentialProperty(), param.getObJdbcCredentialProperty(),
                param.getKeystoreCredentialProperty());
        String problem = problemOf(param.getTargetType(), fields);
        ExceptionUtils.illegalArgs(problem == null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, problem);
        return validate(null, null, param.getTargetType(), fields);
    }

    @Override
    public List<ValidationResult> batchValidateCredential(BatchValidateCredentialParam param) {
        List<Long> ids = param.getCredentialIds();
        // A null or empty id list is refused instead of returning an empty result.
        ExceptionUtils.illegalArgs(CollectionUtils.isNotEmpty(ids), ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                "credentialIds must not be empty");
        // The stream handles one id at a time, so a foreign id met partway throws after the
        // earlier credentials were already tried, and no list is returned.
        return ids.stream().map(this::getOwned)
                .map(e -> validate(e.getId(), e.getName(), e.getTargetType(), decryptedFields(e))).toList();
    }

    @Override
    public Resource exportCredentials(ExportCredentialParam param) {
        Long userId = currentUserId();
        // No ids means every credential of the user; given ids must each be owned, or the export
        // fails.
        List<CredentialEntity> entities = CollectionUtils.isEmpty(param.getCredentialIds())
                ? credentialRepository.findByUserId(userId)
                : param.getCredentialIds().stream().map(this::getOwned).toList();
        List<ExportedCredential> exported = entities.stream().map(e -> {
            // Secrets are decrypted with the current key so that the file holds plain values. A
            // row that fails to decrypt aborts the whole export with CREDENTIAL_DECRYPT_FAILED.
            Fields f = decryptedFields(e);
            return new ExportedCredential(e.getName(), e.getDescription(), e.getTargetType(), f.username(),
                    f.clusterName(), f.tenantName(), f.secret(), f.privateKey(), f.targets());
        }).toList();
        try {
            log.info("exporting {} credentials of user {}", exported.size(), userId);
            // The JSON array is encrypted with the caller's secret rather than the stored key, so
            // the file does not depend on this server's key.
            return new ByteArrayResource(OcpAESUtils.encryptWithPassword(param.getSecret(),
                    fileMapper.writeValueAsBytes(exported)));
        } catch (IOException | GeneralSecurityException e) {
            // Serialization and encryption failures both become one OcpException carrying the
            // cause's message.
            throw new OcpException(ErrorCodes.COMMON_OPERATE_ERROR, e.getMessage());
        }
    }

    @Override
    public CredentialValidateResult importCredentialPreCheck(String secret, MultipartFile file) {
        // Nothing is saved. Each entry gets a 1-based number that importCredential later selects
        // by.
        List<ExportedCredential> entries = readFile(secret, file);
        return new CredentialValidateResult(check(currentUserId(), entries));
    }

    @Override
    @Transactional
    public CredentialValidateResult importCredential(String secret, List<Long> numbers, MultipartFile file) {
        List<ExportedCredential> entries = readFile(secret, file);
        Long userId = currentUserId();
        // The file is checked again instead of relying on the pre-check, so a name taken since
        // then now fails.
        List<CredentialValidateResult.Entry> checked = check(userId, entries);
        List<CredentialValidateResult.Entry> imported = new ArrayList<>();
        for (CredentialValidateResult.Entry entry : checked) {
            // numbers are the 1-based entry numbers from the check. A null list imports nothing,
            // and unselected entries are left out of the answer.
            if (numbers == null || !numbers.contains(entry.getNumber())) {
                continue;
            }
            // A selected entry that failed its check is still reported, with its problem, but is
            // not saved.
            if (entry.isPassed()) {
                // Entry number n sits at list index n - 1, so number 2 of a three-entry file is
                // entries.get(1).
                ExportedCredential c = entries.get(entry.getNumber().intValue() - 1);
                credentialRepository.save(newEntity(userId, c.name(), c.description(), c.targetType(),
                        new Fields(c.username(), c.clusterName(), c.tenantName(), c.secret(), c.privateKey(),
                                c.targets())));
            }
            imported.add(entry);
        }
        log.info("imported credentials {} of user {}", numbers, userId);
        return new CredentialValidateResult(imported);
    }

    @Override
    @Transactional
    public void updateEncryptSecretKey(String newSecretKey) {
        // The old key is read before anything changes, and every decrypt below uses this value
        // rather than a fresh secretKey() read.
        String oldSecretKey = secretKey();
        // All users' credentials are re-encrypted. A row that fails to decrypt throws
        // CREDENTIAL_DECRYPT_FAILED, and since the method is transactional, the rows changed so
        // far roll back.
        List<CredentialEntity> entities = credentialRepository.findAll();
        for (CredentialEntity entity : entities) {
            entity.setSecret(reEncrypt(entity, entity.getSecret(), oldSecretKey, newSecretKey));
            entity.setPrivateKey(reEncrypt(entity, entity.getPrivateKey(), oldSecretKey, newSecretKey));
        }
        credentialRepository.saveAll(entities);
        // certificate keys, model provider keys and other stored secrets use the same key
        List<CertificateFileEntity> keys = certificateFileRepository.findByKind(FileKind.PRIVATE_KEY);
        for (CertificateFileEntity key : keys) {
            try {
                String plain = OcpAESUtils.decrypt(oldSecretKey, new String(key.getContent(), StandardCharsets.UTF_8));
                key.setContent(OcpAESUtils.encrypt(newSecretKey, plain).getBytes(StandardCharsets.UTF_8));
            } catch (GeneralSecurityException e) {
                throw new OcpException(ErrorCodes.COMMON_UNEXPECTED, "certificate key " + key.getId() + ": " + e);
            }
        }
        certificateFileRepository.saveAll(keys);
        // Shared by the repositories below: it decrypts with the old key and encrypts with the new
        // one. Any GeneralSecurityException becomes COMMON_UNEXPECTED through aes().
        UnaryOperator<String> change = cipherText -> aes(() -> OcpAESUtils.encrypt(newSecretKey,
                OcpAESUtils.decrypt(oldSecretKey, cipherText)));
        reEncryptAll(largeModelProviderRepository, LargeModelProviderEntity::getApiKey,
                LargeModelProviderEntity::setApiKey, change);
        reEncryptAll(objectStorageIntegrationRepository, ObjectStorageIntegrationEntity::getAccessKeySecret,
                ObjectStorageIntegrationEntity::setAccessKeySecret, change);
        reEncryptAll(kmsMasterKeyRepository, KmsMasterKeyEntity::getEncryptedKey, KmsMasterKeyEntity::setEncryptedKey,
                change);
        reEncryptAll(binlogClusterRepository, BinlogClusterEntity::getPassword, BinlogClusterEntity::setPassword,
                change);
        reEncryptAll(integrationRepository, IntegrationEntity::getSecret, IntegrationEntity::setSecret, change);
        reEncryptAll(alarmChannelRepository, AlarmChannelEntity::getSecret, AlarmChannelEntity::setSecret, change);
        reEncryptAll(obproxyClusterRepository, ObproxyClusterEntity::getPassword, ObproxyClusterEntity::setPassword,
                change);
        // The cluster table is loaded and saved a second time for its second secret column, since
        // each reEncryptAll pass handles one field.
        reEncryptAll(obproxyClusterRepository, ObproxyClusterEntity::getProxyroPassword,
                ObproxyClusterEntity::setProxyroPassword, change);
        // This secret lives in the config map under "passwd". Rows without that entry give null
        // and are skipped by reEncryptAll's filter.
        reEncryptAll(obproxyLbServiceRepository, s -> (String) s.getConfig().get("passwd"),
                (s, passwd) -> s.getConfig().put("passwd", passwd), change);
        reEncryptAll(backupStorageConfigRepository, BackupStorageConfigEntity::getStorages,
                BackupStorageConfigEntity::setStorages, json -> {
                    // Iterates the parsed node's elements and re-encrypts each element's non-null
                    // accessKeySecret; the rest of the JSON is written back as parsed.
                    JsonNode storages = JsonUtils.parseJsonString(json);
                    storages.forEach(storage -> {
                        if (storage.hasNonNull("accessKeySecret")) {
                            ((ObjectNode) storage).put("accessKeySecret",
                                    change.apply(storage.get("accessKeySecret").asText()));
                        }
                    });
                    return storages.toString();
                });
        // The new key is stored last, after every table is re-encrypted, so an exception before
        // this point leaves the old key in force.
        PropertyEntity property = propertyService.safeGetByKey(SECRET_KEY_PROPERTY)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, SECRET_KEY_PROPERTY));
        propertyService.innerUpdateAndRefreshRunningProperty(property.getId(), newSecretKey);
        log.info("credential secret key replaced, {} credentials re-encrypted", entities.size());
    }

    @Override
    public String acquireObPassword(String clusterName, String tenantName, String username) {
        // Prefers the internal user's row for the exact cluster, tenant and user. Otherwise it
        // falls back to the matching row with the highest id, of any owner. It returns null when
        // no row matches or the row has no secret.
        return credentialRepository.findFirstByUserIdAndTargetTypeAndClusterNameAndTenantNameAndUsername(
                internalUserId(), AccessTargetType.OB, clusterName, tenantName, username)
                .or(() -> credentialRepository
                        .findFirstByTargetTypeAndClusterNameAndTenantNameAndUsernameOrderByIdDesc(AccessTargetType.OB,
                                clusterName, tenantName, username))
                .map(entity -> decrypt(entity, entity.getSecret(), secretKey())).orElse(null);
    }

    @Override
    public void saveObPassword(String clusterName, String tenantName, String username, String password) {
        Long owner = internalUserId();
        // Works as an upsert keyed by internal user, cluster, tenant and username. A new row is
        // named user@tenant#cluster, e.g. root@sys#c1.
        CredentialEntity entity = credentialRepository
                .findFirstByUserIdAndTargetTypeAndClusterNameAndTenantNameAndUsername(owner, AccessTargetType.OB,
                        clusterName, tenantName, username)
                .orElseGet(() -> newEntity(owner, username + "@" + tenantName + "#" + clusterName, null,
                        AccessTargetType.OB, new Fields(username, clusterName, tenantName, null, null, null)));
        // An empty password clears the secret to null instead of encrypting an empty string.
        entity.setSecret(StringUtils.isEmpty(password) ? null : encrypt(password));
        entity.setUpdateTime(OffsetDateTime.now());
        credentialRepository.save(entity);
    }

    @Override
    public SshCredentialProperty getSshCredentialProperty(Long credentialId) {
        // Looked up by id alone, with no owner filter and no signed-in user needed. A credential
        // of any type other than HOST is reported as not found.
        CredentialEntity entity = credentialRepository.findById(credentialId)
                .filter(e -> e.getTargetType() == AccessTargetType.HOST)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.CREDENTIAL_NOT_FOUND, credentialId));
        Fields fields = decryptedFields(entity);
        SshCredentialProperty property = new SshCredentialProperty();
        property.setUsername(fields.username());
        // The secret fills the passphrase field whether it is a key passphrase or, when there is
        // no private key, the login password.
        property.setPassphrase(fields.secret());
        property.setPrivateKey(fields.privateKey());
        property.setTargets(fields.targets());
        return property;
    }

    /**
     * Tries every target and reports per-target failures instead of throwing; only an unsupported
     * type throws.
     */
    private ValidationResult validate(Long id, String name, AccessTargetType type, Fields fields) {
        // Keystore credentials have no sign-in to try and are refused outright.
        ExceptionUtils.illegalArgs(type != AccessTargetType.KEYSTORE, ErrorCodes.CREDENTIAL_VALIDATE_NOT_SUPPORTED,
                type);
        ValidationResult result = new ValidationResult();
        result.setCredentialId(id);
        result.setName(name);
        result.setTargetType(type);
        Map<String, String> failed = new LinkedHashMap<>();
        // No targets sets a message, which keeps succeeded false even though nothing failed.
        if (CollectionUtils.isEmpty(fields.targets())) {
            result.setMessage("no targets to validate against");
        }
        // Any exception for a target, including one from a malformed target, is recorded against
        // it and the loop goes on. LinkedHashMap keeps the targets' order.
        for (String target : CollectionUtils.emptyIfNull(fields.targets())) {
            try {
                validateTarget(type, target, fields);
            } catch (Exception e) {
                // OcpException reasons are translated through their error code and arguments;
                // other exceptions give their raw message, which may be null.
                String reason = e instanceof OcpException ocp
                        ? i18nService.i18n(ocp.getErrorCode().getKey(), ocp.getArgs()) : e.getMessage();
                failed.put(target, reason);
            }
        }
        result.setFailedTargets(failed);
        result.setSucceeded(failed.isEmpty() && result.getMessage() == null);
        log.info("validated {} credential {} against {}: failed {}", type, id, fields.targets(), failed.keySet());
        return result;
    }

    /**
     * Throws on any failure, so a normal return means the target accepted the credential.
     */
    private void validateTarget(AccessTargetType type, String target, Fields fields) throws Exception {
        // Splits at the last colon so IPv6 works: "[::1]:22" gives address "[::1]" and port 22. A
        // target with no colon throws here and is recorded as failed by validate.
        String address = target.substring(0, target.lastIndexOf(':'));
        int port = Integer.parseInt(target.substring(target.lastIndexOf(':') + 1));
        if (type == AccessTargetType.HOST) {
            // With a private key, the secret is its passphrase and no password is sent; without
            // one, the secret is the password.
            boolean byKey = StringUtils.isNotEmpty(fields.privateKey());
            ExecutorProperties properties = ExecutorProperties.builder().address(address).port(port)
                    .username(fields.username()).password(byKey ? null : fields.secret())
                    .privateKey(fields.privateKey()).passphrase(byKey ? fields.secret() : null)
                    .timeoutSeconds(VALIDATE_TIMEOUT_SECONDS).build();
            try (RemoteExecutor executor = remoteExecutorFactory.create(properties)) {
                // Runs the no-op command "true", so success needs both the sign-in and a working
                // shell. A non-zero exit counts as a failure.
                ExecuteResult result = executor.execute("true");
                if (!result.isSuccess()) {
                    throw new IllegalStateException("the shell answered exit code " + result.getExitCode());
                }
            }
        } else if (type == AccessTargetType.AGENT) {
            // Any status but 200, such as 401 for a wrong password, marks the target failed.
            int status = hostAgentClient.statusCodeAs(address, port, fields.username(), fields.secret());
            if (status != 200) {
                throw new IllegalStateException("the agent answered HTTP " + status);
            }
        } else {
            String url = "jdbc:mariadb://" + target + "/?connectTimeout=" + VALIDATE_TIMEOUT_SECONDS * 1000;
            try (Connection connection = DriverManager.getConnection(url, fields.username(), fields.secret())) {
                if (!connection.isValid(VALIDATE_TIMEOUT_SECONDS)) {
                    throw new IllegalStateException("the connection is not usable");
                }
            }
        }
    }

    /**
     * Checks import entries without saving anything, giving one result per entry in file order.
     */
    private List<CredentialValidateResult.Entry> check(Long userId, List<ExportedCredential> entries) {
        List<CredentialValidateResult.Entry> result = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (int i = 0; i < entries.size(); i++) {
            ExportedCredential c = entries.get(i);
            // A missing name or type fails first; after that, the same rules as on create apply.
            String problem = StringUtils.isBlank(c.name()) || c.targetType() == null
                    ? "name and targetType are required"
                    : problemOf(c.targetType(), new Fields(c.username(), c.clusterName(), c.tenantName(),
                            c.secret(), c.privateKey(), c.targets()));
            // The name set covers every entry of the file, selected or not, so a later entry
            // reusing an earlier entry's name fails, as does a name the user already owns. This
            // check is skipped once another problem is found.
            if (problem == null && (!names.add(c.name()) || credentialRepository.existsByUserIdAndName(userId,
                    c.name()))) {
                problem = i18nService.i18n(ErrorCodes.CREDENTIAL_NAME_EXISTS.getKey(), c.name());
            }
            result.add(new CredentialValidateResult.Entry((long) i + 1, c.name(), c.targetType(), problem == null,
                    problem));
        }
        return result;
    }

    private List<ExportedCredential> readFile(String secret, MultipartFile file) {
        try {
            // A wrong secret, a damaged file, and JSON that does not fit the entry shape all end
            // in CREDENTIAL_IMPORT_FILE_INVALID, with the cause only logged.
            byte[] plain = OcpAESUtils.decryptWithPassword(secret, file.getBytes());
            return fileMapper.readValue(plain, new TypeReference<List<ExportedCredential>>() {});
        } catch (IOException | GeneralSecurityException e) {
            log.info("credential import file refused: {}", e.getMessage());
            throw new IllegalArgumentException(ErrorCodes.CREDENTIAL_IMPORT_FILE_INVALID);
        }
    }

    private static Fields fieldsOf(AccessTargetType type, SshCredentialProperty ssh, AgentCredentialProperty agent,
            ObJdbcCredentialProperty ob, KeystoreCredentialProperty keystore) {
        // Each type reads only its own property. A missing property, or a null type, returns null
        // for problemOf to report.
        if (type == AccessTargetType.HOST && ssh != null) {
            return new Fields(ssh.getUsername(), null, null, ssh.getPassphrase(), ssh.getPrivateKey(),
                    ssh.getTargets());
        } else if (type == AccessTargetType.AGENT && agent != null) {
            return new Fields(agent.getUsername(), null, null, agent.getPassword(), null, agent.getTargets());
        } else if (type == AccessTargetType.OB && ob != null) {
            return new Fields(ob.getUsername(), ob.getClusterName(), ob.getTenantName(), ob.getPassword(), null,
                    ob.getTargets());
        } else if (type == AccessTargetType.KEYSTORE && keystore != null) {
            // Keystore credentials carry cluster, tenant and password, but no username or targets.
            return new Fields(null, keystore.getClusterName(), keystore.getTenantName(), keystore.getPassword(),
                    null, null);
        }
        return null;
    }

    /** What is missing or wrong in a complete credential of the type, or null when nothing is. */
    private static String problemOf(AccessTargetType type, Fields fields) {
        if (fields == null) {
            return "the property of target type " + type + " is required";
        }
        // Only a HOST credential with a private key may have no secret, because the key signs in
        // and its passphrase is optional.
        boolean byKey = type == AccessTargetType.HOST && StringUtils.isNotEmpty(fields.privateKey());
        if (type == AccessTargetType.KEYSTORE) {
            if (StringUtils.isAnyBlank(fields.clusterName(), fields.tenantName())) {
                return "clusterName and tenantName are required";
            }
        } else if (StringUtils.isBlank(fields.username())) {
            return "username is required";
        }
        if (!byKey && StringUtils.isEmpty(fields.secret())) {
            return "the password is required";
        }
        // A null targets list is accepted, and an empty one also passes, since the loop finds
        // nothing.
        return fields.targets() == null ? null : targetsProblem(fields.targets());
    }

    private static String targetsProblem(List<String> targets) {
        for (String target : targets) {
            // A null target, one with no colon, or one with the colon first gives an empty port,
            // which fails the digit test before parseInt can throw.
            int colon = target == null ? -1 : target.lastIndexOf(':');
            String port = colon < 1 ? "" : target.substring(colon + 1);
            // The port must be 1 to 65535, and the host part may hold word characters, dots,
            // colons, brackets and hyphens. "db-1:2881" and "[::1]:22" pass, while "h:70000" and
            // ":22" fail.
            if (!port.matches("\\d{1,5}") || Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535
                    || !target.substring(0, colon).matches("[\\w.:\\[\\]-]+")) {
                return "target " + target + " is not address:port";
            }
        }
        return null;
    }

    private CredentialEntity newEntity(Long userId, String name, String description, AccessTargetType type,
            Fields fields) {
        // Builds an unsaved row that callers save. Targets are joined with commas, empty secrets
        // become null, and both secrets are encrypted with the current key.
        CredentialEntity entity = new CredentialEntity();
        entity.setUserId(userId);
        entity.setName(name);
        entity.setDescription(description);
        entity.setTargetType(type);
        entity.setUsername(fields.username());
        entity.setClusterName(fields.clusterName());
        entity.setTenantName(fields.tenantName());
        entity.setTargets(fields.targets() == null ? null : String.join(",", fields.targets()));
        entity.setSecret(StringUtils.isEmpty(fields.secret()) ? null : encrypt(fields.secret()));
        entity.setPrivateKey(StringUtils.isEmpty(fields.privateKey()) ? null : encrypt(fields.privateKey()));
        entity.setCreateTime(OffsetDateTime.now());
        entity.setUpdateTime(entity.getCreateTime());
        log.info("new {} credential {} of user {}", type, name, userId);
        return entity;
    }

    private Fields decryptedFields(CredentialEntity entity) {
        // The key is read once and used for both decrypts of the row.
        String key = secretKey();
        return new Fields(entity.getUsername(), entity.getClusterName(), entity.getTenantName(),
                decrypt(entity, entity.getSecret(), key), decrypt(entity, entity.getPrivateKey(), key),
                splitTargets(entity.getTargets()));
    }

    private Credential toModel(CredentialEntity entity) {
        Credential credential = new Credential();
        credential.setId(entity.getId());
        credential.setName(entity.getName());
        credential.setDescription(entity.getDescription());
        credential.setTargetType(entity.getTargetType());
        credential.setUsername(entity.getUsername());
        credential.setClusterName(entity.getClusterName());
        credential.setTenantName(entity.getTenantName());
        // privateKeyAuth tells whether a key is stored without exposing it, and is set only for
        // HOST rows.
        if (entity.getTargetType() == AccessTargetType.HOST) {
            credential.setPrivateKeyAuth(entity.getPrivateKey() != null);
        }
        credential.setTargets(splitTargets(entity.getTargets()));
        credential.setUserId(entity.getUserId());
        credential.setCreateTime(entity.getCreateTime());
        credential.setUpdateTime(entity.getUpdateTime());
        return credential;
    }

    private static List<String> splitTargets(String targets) {
        // Empty or null gives a new modifiable list; otherwise List.of gives an immutable one,
        // e.g. "a:1,b:2" becomes [a:1, b:2].
        return StringUtils.isEmpty(targets) ? new ArrayList<>() : List.of(targets.split(","));
    }

    private CredentialEntity getOwned(Long id) {
        // Id and owner must both match, so missing and foreign ids look the same to the caller.
        return credentialRepository.findByIdAndUserId(id, currentUserId())
                .orElseThrow(() -> new NotFoundException(ErrorCodes.CREDENTIAL_NOT_FOUND, id));
    }

    private void checkNameFree(Long userId, String name) {
        if (credentialRepository.existsByUserIdAndName(userId, name)) {
            throw new OcpException(ErrorCodes.CREDENTIAL_NAME_EXISTS, name);
        }
    }

    private static Long currentUserId() {
        // Without a signed-in user, each owner-scoped call fails with COMMON_UNAUTHORIZED.
        return SecurityUtils.getCurrentUserId()
                .orElseThrow(() -> new OcpException(ErrorCodes.COMMON_UNAUTHORIZED));
    }

    /** The hidden internal user owns the passwords the platform keeps for itself. */
    private static Long internalUserId() {
        return AuthorizationHelper.getInternalUser().getId();
    }

    /** Read from the metadb at each use so that a key another server changed is used at once. */
    private String secretKey() {
        return propertyService.safeGetByKey(SECRET_KEY_PROPERTY).map(PropertyEntity::getValue).orElse(null);
    }

    @Override
    public String encrypt(String plain) {
        return aes(() -> OcpAESUtils.encrypt(secretKey(), plain));
    }

    @Override
    public String decrypt(String cipherText) {
        return aes(() -> OcpAESUtils.decrypt(secretKey(), cipherText));
    }

    private static String decrypt(CredentialEntity entity, String cipherText, String key) {
        // A null column stays null, so absent secrets and private keys pass through unchanged.
        if (cipherText == null) {
            return null;
        }
        try {
            return OcpAESUtils.decrypt(key, cipherText);
        } catch (GeneralSecurityException | java.lang.IllegalArgumentException e) {
            throw new OcpException(ErrorCodes.CREDENTIAL_DECRYPT_FAILED, entity.getId());
        }
    }

    /** Replaces the field of every row of the repository with what change makes of it. */
    private static <T> void reEncryptAll(JpaRepository<T, ?> repository, Function<T, String> getter,
            BiConsumer<T, String> setter, UnaryOperator<String> change) {
        List<T> rows = repository.findAll();
        // Null fields are skipped, but every loaded row is saved again, changed or not.
        rows.stream().filter(row -> getter.apply(row) != null)
                .forEach(row -> setter.accept(row, change.apply(getter.apply(row))));
        repository.saveAll(rows);
    }

    private static String reEncrypt(CredentialEntity entity, String cipherText, String oldKey, String newKey) {
        String plain = decrypt(entity, cipherText, oldKey);
        // A null column stays null; otherwise the plain text is encrypted with the new key.
        return plain == null ? null : aes(() -> OcpAESUtils.encrypt(newKey, plain));
    }

    /**
     * Like a Supplier but allowed to throw GeneralSecurityException, so AES calls fit in lambdas.
     */
    private interface AesCall {
        String call() throws GeneralSecurityException;
    }

    private static String aes(AesCall call) {
        try {
            return call.call();
        } catch (GeneralSecurityException e) {
            // The checked exception becomes an unchecked OcpException, which lets transactional
            // callers roll back.
            throw new OcpException(ErrorCodes.COMMON_UNEXPECTED, e.getMessage());
        }
    }
}
