/*
 * Handles what differs between local-path and S3 backup storages. Two steps settle a config's log
 * storage: normalizeLegacyLogStorage fills in a missing mode, then resolveEffectiveLogStorage
 * copies the data storage in for SAME_AS_DATA and requires a log storage to be set. When the mode
 * may be null, normalize must run first, or a config with no log storage fails the check. Probe
 * tests, file reads and destination URIs each branch on the storage type. The S3 branches build a
 * new client per call from the storage's endpoint and keys, and read the storage path as a bucket
 * followed by an optional key prefix.
 */
package com.veldevel.ocp.backup.internal.storage;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.enums.BackupPurposeType;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.response.BackupAdvancedConfigResp;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.S3Exception;

/** Storage-type specifics of backup storages: log storage, tests, destination URIs, reading files. */
@Service
public class BackupStorageConfigService {

    /**
     * Used only when a test names hosts, to write the probe on each host by its inner IP.
     */
    @Autowired
    private HostAgentClient agentClient;
    /**
     * Turns the test's host ids into host entities with addresses.
     */
    @Autowired
    private HostRepository hostRepository;

    /** Without a log storage mode, a log storage other than the data one is its own. */
    public void normalizeLegacyLogStorage(ObBackupServiceStorageConfig storageConfig) {
        if (storageConfig.getLogStorageMode() == null) {
            // A missing log storage, or one equal to the data storage, counts as the same; for
            // example, a null mode with a null log storage becomes SAME_AS_DATA.
            boolean same = storageConfig.getLogBackupStorageBaseInfo() == null || Objects.equals(
                    storageConfig.getLogBackupStorageBaseInfo(), storageConfig.getObBackupStorageBaseInfo());
            storageConfig.setLogStorageMode(same ? LogStorageMode.SAME_AS_DATA : LogStorageMode.INDEPENDENT);
            // The log slot is kept only for INDEPENDENT, so a duplicate of the data storage is
            // cleared.
            storageConfig.setLogBackupStorageBaseInfo(same ? null : storageConfig.getLogBackupStorageBaseInfo());
        }
    }

    /** Sets the storage logs go to: the data one (SAME_AS_DATA), else their own, which must be given. */
    public void resolveEffectiveLogStorage(ObBackupServiceStorageConfig storageConfig) {
        if (storageConfig.getLogStorageMode() == LogStorageMode.SAME_AS_DATA) {
            // Assigns the data storage object itself, so later changes to either slot show in
            // both.
            storageConfig.setLogBackupStorageBaseInfo(storageConfig.getObBackupStorageBaseInfo());
        }
        // Any mode other than SAME_AS_DATA, including null, fails here with a request-parameter
        // error when no log storage is given.
        ExceptionUtils.require(storageConfig.getLogBackupStorageBaseInfo() != null,
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "logBackupStorageBaseInfo");
    }

    /** Writes and deletes a probe file (on each host, or here) or S3 object; restores need only read. */
    public void testStorageConfig(ObBackupObject backupObject, BackupPurposeType backupPurposeType,
            ObBackupStorageBaseInfo storage, List<Long> hostIdList) {
        // The nanoTime suffix gives tests run close together different probe names.
        String probe = "ocp_storage_test_" + System.nanoTime();
        try {
            if (storage.getStorageType() == BackupStorageType.S3) {
                try (S3Client s3 = s3(storage)) {
                    // Fails if the bucket cannot be reached with these keys; for a restore this is
                    // the whole test.
                    s3.headBucket(b -> b.bucket(bucket(storage)));
                    if (backupPurposeType != BackupPurposeType.RESTORE) {
                        s3.putObject(b -> b.bucket(bucket(storage)).key(key(storage, probe)),
                                RequestBody.fromString(probe));
                        // Delete follows put so a passing test leaves no object behind; if delete
                        // throws, the test fails.
                        s3.deleteObject(b -> b.bucket(bucket(storage)).key(key(storage, probe)));
                    }
                }
            } else if (backupPurposeType == BackupPurposeType.RESTORE) {
                if (CollectionUtils.isEmpty(hostIdList)) {
                    // Opening and closing a directory stream fails unless the path exists here as
                    // a readable directory.
                    Files.newDirectoryStream(Path.of(storage.getPath())).close();
                }
            } else if (CollectionUtils.isEmpty(hostIdList)) {
                // Writes the probe under the storage path on this machine and deletes the path the
                // write returns.
                Files.delete(Files.writeString(Path.of(storage.getPath(), probe), probe));
            } else {
                for (HostEntity host : hostRepository.findAllById(hostIdList)) {
                    // Each found host gets two agent calls for the same probe path: one with the
                    // probe text, then one with null content.
                    agentClient.writeFile(host.getInnerIpAddress(), storage.getPath() + "/" + probe, probe);
                    agentClient.writeFile(host.getInnerIpAddress(), storage.getPath() + "/" + probe, null);
                }
            }
        } catch (IOException | RuntimeException e) {
            // IO and runtime errors, S3 and agent failures included, all become one storage-test
            // error carrying the path and the cause's message.
            throw ExceptionUtils.newException(ErrorCodes.BACKUP_STORAGE_TEST_FAILED, storage.getPath(),
                    e.getMessage());
        }
    }

    public List<BackupAdvancedConfigResp> getAdvancedConfigs(BackupStorageType storageType, Long clusterId) {
        // Only S3 has advanced options: s3_region with an empty default and no choices, and
        // addressing_model defaulting to path_style with two choices.
        return storageType != BackupStorageType.S3 ? List.of() : List.of(
                new BackupAdvancedConfigResp("s3_region", "", List.of()),
                new BackupAdvancedConfigResp("addressing_model", "path_style", List.of("path_style",
                        "virtual_hosted_style")));
    }

    /** file://path or s3://bucket/prefix?host=..&access_id=..&access_key=.. */
    public String buildDestinationUri(ObBackupStorageBaseInfo storage) {
        return storage.getStorageType() != BackupStorageType.S3 ? "file://" + storage.getPath()
                : "s3://" + storage.getPath() + "?host=" + URI.create(storage.getEndpoint()).getAuthority()
                        + "&access_id=" + storage.getAccessKeyId() + "&access_key=" + storage.getAccessKeySecret();
    }

    public String readFile(ObBackupStorageBaseInfo storage, String name) {
        try {
            if (storage.getStorageType() != BackupStorageType.S3) {
                Path file = Path.of(storage.getPath(), name);
                // A missing local file gives null instead of an error.
                return Files.exists(file) ? Files.readString(file) : null;
            }
            try (S3Client s3 = s3(storage)) {
                return s3.getObjectAsBytes(b -> b.bucket(bucket(storage)).key(key(storage, name))).asUtf8String();
            }
        } catch (IOException | RuntimeException e) {
            // A 404 from S3, such as a missing key, also gives null, matching the local branch;
            // any other failure becomes an operation error naming the file.
            if (e instanceof S3Exception s3 && s3.statusCode() == 404) {
                return null;
            }
            throw ExceptionUtils.newException(ErrorCodes.BACKUP_OPERATION_FAILED, name + ": " + e.getMessage());
        }
    }

    private static S3Client s3(ObBackupStorageBaseInfo storage) {
        // Callers close each new client with try-with-resources. The region is fixed, since the
        // endpoint override decides where requests go. Path-style access puts the bucket in the
        // URL path, not the host name, checksums are sent only when an operation requires them,
        // and chunked encoding is off.
        return S3Client.builder().endpointOverride(URI.create(storage.getEndpoint())).region(Region.US_EAST_1)
                .httpClient(UrlConnectionHttpClient.create())
                .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                .serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(true)
                        .chunkedEncodingEnabled(false).build())
                .credentialsProvider(() -> AwsBasicCredentials.create(storage.getAccessKeyId(),
                        storage.getAccessKeySecret())).build();
    }

    private static String bucket(ObBackupStorageBaseInfo storage) {
        // The bucket is the path up to the first slash: bkt/a/b gives bkt, and bkt alone gives
        // bkt.
        return storage.getPath().split("/", 2)[0];
    }

    private static String key(ObBackupStorageBaseInfo storage, String name) {
        // The key joins the rest of the path with the name: path bkt/a/b and name x give a/b/x,
        // while path bkt gives x.
        return storage.getPath().contains("/") ? storage.getPath().split("/", 2)[1] + "/" + name : name;
    }
}
