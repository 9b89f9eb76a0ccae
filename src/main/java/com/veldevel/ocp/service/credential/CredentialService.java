package com.veldevel.ocp.service.credential;

import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.CredentialValidateResult;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.service.credential.param.BatchValidateCredentialParam;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.DeleteCredentialParam;
import com.veldevel.ocp.service.credential.param.ExportCredentialParam;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.credential.param.SshCredentialProperty;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;

import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.multipart.MultipartFile;

/** The signed-in user's credential box, kept encrypted in the metadb, and the platform's reads of stored secrets. */
public interface CredentialService {

    /**
     * Looks up a credential by id.
     */
    Credential getCredential(Long id);

    Page<Credential> listCredentialsPagination(SearchCredentialParam param, Pageable pageable);

    Credential createCredential(CreateCredentialParam param);

    Credential modifyCredential(long id, ModifyCredentialParam param);

    void deleteCredential(long id);

    void batchDeleteCredential(DeleteCredentialParam param);

    /** Tries the credential against each of its targets (signs in for real). */
    ValidationResult validateCredential(ValidateCredentialParam param);

    /**
     * Validates each credential as validateCredential does, signing in for real.
     */
    List<ValidationResult> batchValidateCredential(BatchValidateCredentialParam param);

    /** Writes the credentials, secrets included, into a file encrypted with the given secret. */
    Resource exportCredentials(ExportCredentialParam param);

    /**
     * Reads the file with the given secret and returns a CredentialValidateResult.
     */
    CredentialValidateResult importCredentialPreCheck(String secret, MultipartFile file);

    /** Imports the entries of the file with the given numbers. */
    CredentialValidateResult importCredential(String secret, List<Long> numbers, MultipartFile file);

    /** Re-encrypts every stored secret with the new key and keeps the key. */
    void updateEncryptSecretKey(String newSecretKey);

    /** The password kept for the cluster's tenant user, else the newest stored one of that user, or null. */
    String acquireObPassword(String clusterName, String tenantName, String username);

    /** Keeps the password of a database user of a managed cluster, for the platform's own connections. */
    void saveObPassword(String clusterName, String tenantName, String username, String password);

    /** The stored SSH credential, secrets decrypted; for signing in to hosts. */
    SshCredentialProperty getSshCredentialProperty(Long credentialId);

    /** Encrypts with the credential secret key. */
    String encrypt(String plain);

    /**
     * The inverse of encrypt, using the same credential secret key.
     */
    String decrypt(String cipherText);
}
