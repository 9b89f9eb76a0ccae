package com.veldevel.ocp.service.kms;

import com.veldevel.ocp.service.kms.model.DecryptDataKeyInfo;
import com.veldevel.ocp.service.kms.model.DescribeKeyInfo;
import com.veldevel.ocp.service.kms.model.GenerateDataKeyInfo;

/** The program's own KMS that tenants' TDE calls. */
public interface ObKmsTdeService {

    /** Makes a master key for the access key, or stands for that KMS's key. */
    String createMasterKey(String accessKeyId, String outsideKms);

    /**
     * The signature key is matched against the key's access key id; a key of another access key is
     * reported as not found.
     */
    DescribeKeyInfo describeKey(String keyId, String requestId, String obSignatureKey);

    GenerateDataKeyInfo generateDataKey(String keyId, String requestId, int numberOfBytes, String obSignatureKey);

    DecryptDataKeyInfo decryptDataKey(String keyId, String ciphertextBlob, String requestId, String obSignatureKey);
}
