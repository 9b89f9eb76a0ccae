/*
 * Enables TDE tenant by tenant, each through its own tenant operator. Without kmsHost a tenant
 * gets tde_method internal. With it, the tenant is first given external_kms_info holding a
 * per-tenant access key id, a secret derived from a platform property and a master key from
 * ObKmsTdeService, and then uses the OWN client's TDE method. Each tenant ends with a master key
 * rotation.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.core.util.KmsKeyUtils;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.kms.ObKmsTdeService;
import com.veldevel.ocp.service.kms.factory.KmsClientFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Turns TDE on in each tenant of tenantIds, internal or with a master key of the own or an outside KMS. */
@Component
public class EnableTdeSubtask implements Subtask {

    @Autowired
    private ObTenantRepository tenantRepository;
    @Autowired
    private SystemRootObOperatorFactory operatorFactory;
    @Autowired
    private ObKmsTdeService kmsTdeService;
    @Autowired
    private PropertyService propertyService;
    @Autowired
    private CredentialService credentialService;

    @Override
    public void run(TaskContext context) {
        String kmsHost = context.get("kmsHost");
        String outsideKms = context.get("outsideKms");
        // outsideKms is decrypted once for all tenants; when it is absent, null goes to
        // createMasterKey.
        String outside = outsideKms == null ? null : credentialService.decrypt(outsideKms);
        // Tenants are done in the listed order, so an exception on one leaves the earlier tenants
        // enabled and the later ones untouched. Ids must be plain numbers, since Long.valueOf
        // rejects spaces.
        for (String id : context.get("tenantIds").split(",")) {
            ObTenantEntity tenant = tenantRepository.nullSafeGet(Long.valueOf(id));
            ObOperator ob = operatorFactory.createTenantObOperator(tenant);
            String method = "internal";
            if (kmsHost != null) {
                // For tenant 42 the access key id is tenant-42, and the secret is derived from
                // that id and the ocp.kms.tde.encrypt.secret-key property.
                String accessKeyId = "tenant-" + tenant.getId();
                String secret = KmsKeyUtils.generateKmsSK(accessKeyId,
                        propertyService.nullSafeGetProperty("ocp.kms.tde.encrypt.secret-key"));
                if (secret.isEmpty()) {
                    throw new OcpException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "ocp.kms.tde.encrypt.secret-key unset");
                }
                // Single quotes inside the JSON are doubled so the whole value stays one SQL
                // string literal.
                ob.execute("ALTER SYSTEM SET external_kms_info = '" + JsonUtils.toJsonString(Map.of("kms_host",
                        kmsHost, "access_key_id", accessKeyId, "access_key_secret", secret, "master_key_id",
                        kmsTdeService.createMasterKey(accessKeyId, outside))).replace("'", "''") + "'");
                method = KmsClientFactory.OWN.getTdeMethod();
            }
            ob.execute("ALTER SYSTEM SET tde_method = '" + method + "'");
            ob.execute("ALTER INSTANCE ROTATE INNODB MASTER KEY");
            context.log("TDE of tenant {} is on: tde_method {}", tenant.getName(), method);
        }
    }
}
