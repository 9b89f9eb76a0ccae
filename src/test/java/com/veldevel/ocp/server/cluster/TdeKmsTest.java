/*
 * Switches tenants of one cluster to internal and KMS-backed TDE through the REST API, creates and
 * uses an encrypted tablespace, and then calls the built-in /kms/v1/api endpoint with the
 * credentials the cluster stored for a tenant. kmsInfo reads those credentials from the sys
 * tenant's external_kms_info parameter, and kms signs and sends one action with them. A KmsStub
 * acting as an external KMS is tried first with a wrong secret, then with the right one.
 */
package com.veldevel.ocp.server.cluster;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.server.common.config.security.accesskey.KmsDigestUtils;
import com.veldevel.ocp.server.common.config.security.accesskey.KmsRequestMessage;
import com.veldevel.stubs.kms.KmsStub;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.hamcrest.Matchers.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Tenants' TDE and tablespaces on a stand-in cluster. */
class TdeKmsTest extends ClusterTestBase {

    @Autowired
    private PropertyService properties;

    @Test
    void tdeTablespacesAndKms() throws Exception {
        long id = cluster("k18tde", 43);
        ObOperator sys = operators.createObOperator(id);
        var tn = tenants.findByObClusterId(id);
        String t = C + "/" + id + "/tenants/";
        String t1 = t + tn.get(1).getId();
        call(get("/api/v2/kms/providers"))
                .andExpect(jsonPath("$.data[*].provider", contains("OCP_KMS", "EXTERNAL_KMS")));
        call(get(C + "/tenants/tde/encryptionAlgorithms")).andExpect(data("algorithms[2]", "aes-256"));
        task(post(t1 + "/enableTde"), "{}");
        // Sets the ocp.kms.tde.encrypt.secret-key property before OCP_KMS-backed TDE is enabled;
        // the test's last statement empties it again.
        long secret = properties.safeGetByKey("ocp.kms.tde.encrypt.secret-key").orElseThrow().getId();
        properties.innerUpdateAndRefreshRunningProperty(secret, "k18");
        task(post(t + "batchEnableTde"), "{\"tenantIds\":[" + tn.get(2).getId()
                + "],\"kmsInfo\":{\"provider\":\"OCP_KMS\"}}");
        // tn.get(1) got internal TDE and tn.get(2) OCP_KMS; the list is expected to read kms,
        // internal and none, with the remaining tenant left unencrypted.
        call(get(t + "tde")).andExpect(data("contents[*].tdeMethod", contains("kms", "internal", "none")));
        call(post(t1 + "/tablespace"), "{\"name\":\"ts1\",\"encryptionAlgorithm\":\"aes-256\"}")
                .andExpect(data("encryptionAlgorithm", "aes-256"));
        operators.createTenantObOperator(tn.get(1)).execute("CREATE TABLE e1 (id INT) TABLESPACE ts1");
        call(get(t1 + "/encryptedTablespaces")).andExpect(data("contents[*].name", contains("ts1")));
        call(get(t1 + "/tablespaces/ts1")).andExpect(data("contents[*].tableName", contains("e1")));
        // Reads the KMS credentials stored for tn.get(2) and checks that its master key is
        // Enabled.
        Map<String, String> kms = kmsInfo(sys, tn.get(2).getObTenantId());
        String key = kms.get("master_key_id");
        assertEquals("Enabled", JsonPath.read(kms(kms, Map.of("Action", "DescribeKey", "KeyId", key, "RequestId",
                "r1")), "$.KeyState"));
        // A data key from GenerateDataKey must Decrypt back to the same Plaintext, showing that
        // both actions work with the same master key.
        String data = kms(kms, Map.of("Action", "GenerateDataKey", "KeyId", key, "RequestId", "r2",
                "NumberOfBytes", "32"));
        assertEquals((Object) JsonPath.read(data, "$.Plaintext"), JsonPath.read(kms(kms, Map.of("Action", "Decrypt",
                "KeyId", key, "RequestId", "r3", "CiphertextBlob", JsonPath.read(data, "$.CiphertextBlob"))),
                "$.Plaintext"));
        // A request without ObSignatureKey and ObSignature gets a 302 redirect rather than a KMS
        // answer.
        mvc.perform(post("/kms/v1/api?Action=DescribeKey&RequestId=r&KeyId=" + key)).andExpect(status().isFound());
        try (KmsStub outside = new KmsStub(0, "AK1", "sk1", "mk1")) {
            String info = "{\"tenantIds\":[" + tn.get(1).getId() + "],\"kmsInfo\":{\"provider\":\"EXTERNAL_KMS\","
                    + "\"host\":\"" + outside.getEndpoint() + "\",\"accessKeyId\":\"AK1\",\"masterKeyId\":\"mk1\","
                    + "\"accessKeySecret\":";
            // The wrong accessKeySecret must end the task FAILED; with sk1 it succeeds, and
            // tn.get(1)'s stored credentials then pass the same round trip.
            waitTask(id(call(post(t + "batchEnableTde"), info + "\"wrong\"}}"), "$.data.id"), "FAILED");
            task(post(t + "batchEnableTde"), info + "\"sk1\"}}");
            kms = kmsInfo(sys, tn.get(1).getObTenantId());
            data = kms(kms, Map.of("Action", "GenerateDataKey", "KeyId", kms.get("master_key_id"), "RequestId", "r4",
                    "NumberOfBytes", "16"));
            assertEquals((Object) JsonPath.read(data, "$.Plaintext"), JsonPath.read(kms(kms, Map.of("Action",
                    "Decrypt", "KeyId", kms.get("master_key_id"), "RequestId", "r5", "CiphertextBlob",
                    JsonPath.read(data, "$.CiphertextBlob"))), "$.Plaintext"));
        }
        properties.innerUpdateAndRefreshRunningProperty(secret, "");
    }

    /**
     * Parses the first external_kms_info row for the tenant as a flat JSON map; get(0) throws if
     * there is none.
     */
    private Map<String, String> kmsInfo(ObOperator sys, Long obTenantId) throws Exception {
        return JSON.readValue(sys.query("SELECT VALUE FROM GV$OB_PARAMETERS WHERE NAME = 'external_kms_info' AND "
                + "TENANT_ID = ?", String.class, obTenantId).get(0), Map.class);
    }

    /**
     * Signs the POST method and params with access_key_secret through KmsDigestUtils, and sends
     * access_key_id as ObSignatureKey beside the signature. It then adds every action parameter
     * and returns the response body.
     */
    private String kms(Map<String, String> kms, Map<String, String> params) throws Exception {
        var request = post("/kms/v1/api").param("ObSignatureKey", kms.get("access_key_id"))
                .param("ObSignature", KmsDigestUtils.generate(kms.get("access_key_secret"),
                        new KmsRequestMessage("POST", params)));
        params.forEach(request::param);
        return text(mvc.perform(request));
    }
}
