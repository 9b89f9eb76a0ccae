/*
 * Queries clusters and tenants directly for TDE data and hands enabling to a task. Listing reads
 * each tenant's tde_method parameter. Enabling submits one EnableTdeSubtask task for all given
 * tenants with KMS details in its context. Tablespace calls run DDL or queries through a tenant
 * operator. Paging is applied in memory to full query results.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.PageUtils;
import com.veldevel.ocp.obops.internal.cluster.task.EnableTdeSubtask;
import com.veldevel.ocp.obops.tenant.model.EncryptedTable;
import com.veldevel.ocp.obops.tenant.model.EncryptionAlgorithms;
import com.veldevel.ocp.obops.tenant.model.Tablespace;
import com.veldevel.ocp.obops.tenant.model.TenantTdeInfo;
import com.veldevel.ocp.obops.tenant.param.BatchEnableTdeParam;
import com.veldevel.ocp.obops.tenant.param.CreateTablespaceParam;
import com.veldevel.ocp.obops.tenant.param.EnableTdeParam;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.kms.factory.KmsClientFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/** TDE state is each tenant's tde_method. */
@Service
@RequiredArgsConstructor
public class TenantTdeServiceImpl implements TenantTdeService {

    /**
     * Offered to clients and the only values createTablespace() accepts.
     */
    private static final List<String> ALGORITHMS = List.of("aes-128", "aes-192", "aes-256", "sm4-cbc");
    /**
     * Encrypted tablespaces only, with columns aliased to Tablespace fields; callers append AND or
     * ORDER BY, so the query must end inside its WHERE clause.
     */
    private static final String TABLESPACES = "SELECT TABLESPACE_ID, TABLESPACE_NAME AS name, ENCRYPTION_NAME AS "
            + "encryption_algorithm FROM DBA_OB_TABLESPACES WHERE ENCRYPTION_NAME IS NOT NULL AND "
            + "ENCRYPTION_NAME <> 'none'";

    private final SystemRootObOperatorFactory operatorFactory;
    private final ObTenantRepository tenantRepository;
    private final TaskInstanceManager taskInstanceManager;
    private final Environment environment;
    private final CredentialService credentialService;

    @Override
    public Page<TenantTdeInfo> listTenantTdeInfos(Long clusterId, String keyword, Pageable pageable) {
        Map<Long, String> methods = new HashMap<>();
        // DISTINCT folds the per-server rows of a tenant; if servers report different values, the
        // last row read wins in the map.
        operatorFactory.createObOperator(clusterId).queryForList("SELECT DISTINCT TENANT_ID, VALUE FROM "
                + "GV$OB_PARAMETERS WHERE NAME = 'tde_method'").forEach(r -> methods.put(
                ((Number) r.get("TENANT_ID")).longValue(), (String) r.get("VALUE")));
        // The map is keyed by the cluster's own tenant id, not the metadb id, and a tenant with no
        // row shows "none". The keyword is a case-sensitive substring test, and results are sorted
        // by metadb id, highest first.
        return PageUtils.page(tenantRepository.findByObClusterId(clusterId).stream()
                .filter(t -> StringUtils.isEmpty(keyword) || t.getName().contains(keyword))
                .map(t -> new TenantTdeInfo(t.getId(), t.getName(), methods.getOrDefault(t.getObTenantId(), "none")))
                .sorted(Comparator.comparing(TenantTdeInfo::getTenantId).reversed()).toList(), pageable);
    }

    @Override
    public EncryptionAlgorithms listAllEncryptionAlgorithms() {
        return new EncryptionAlgorithms(ALGORITHMS);
    }

    @Override
    public TaskInstance enableTde(Long tenantId, EnableTdeParam param) {
        // One task, whether for one tenant or many.
        return submit(List.of(tenantId), param.getKmsInfo());
    }

    @Override
    public TaskInstance batchEnableTde(BatchEnableTdeParam param) {
        return submit(param.getTenantIds(), param.getKmsInfo());
    }

    private TaskInstance submit(List<Long> tenantIds, EnableTdeParam.KmsInfo kmsInfo) {
        // Each id must resolve before anything is submitted.
        tenantIds.forEach(tenantRepository::nullSafeGet);
        // Ids are joined by commas, e.g. [3, 5] becomes "3,5"; the copy into a HashMap is needed
        // because Map.of is immutable and KMS keys may be added.
        Map<String, Object> context = new HashMap<>(Map.of("tenantIds", StringUtils.join(tenantIds, ',')));
        if (kmsInfo != null) {
            // External KMS credentials go into the context encrypted; own KMS needs none, and any
            // other provider is refused. Map.of rejects nulls, so all four fields must be set.
            if (KmsClientFactory.EXTERNAL.getProvider().equals(kmsInfo.getProvider())) {
                context.put("outsideKms", credentialService.encrypt(JsonUtils.toJsonString(Map.of("host",
                        kmsInfo.getHost(), "accessKeyId", kmsInfo.getAccessKeyId(), "accessKeySecret",
                        kmsInfo.getAccessKeySecret(), "masterKeyId", kmsInfo.getMasterKeyId()))));
            } else if (!KmsClientFactory.OWN.getProvider().equals(kmsInfo.getProvider())) {
                throw new OcpException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "KMS provider " + kmsInfo.getProvider());
            }
            // Both accepted providers get the KMS API address: ocp.site.url, or the current
            // request's context path when that property is blank, stripped of a trailing slash and
            // followed by /kms/v1/api.
            context.put("kmsHost", StringUtils.removeEnd(StringUtils.defaultIfBlank(environment.getProperty(
                    "ocp.site.url"), ServletUriComponentsBuilder.fromCurrentContextPath().toUriString()), "/")
                    + "/kms/v1/api");
        }
        // Without kmsInfo the context holds only tenantIds.
        return taskInstanceManager.submit("Enable TDE of tenants " + tenantIds, context,
                List.of(EnableTdeSubtask.class));
    }

    @Override
    public Tablespace createTablespace(Long tenantId, CreateTablespaceParam param) {
        // The name must be 1 to 64 word characters and the algorithm one of ALGORITHMS, because
        // both are spliced into the DDL text.
        if (param.getName() == null || !param.getName().matches("\\w{1,64}")
                || !ALGORITHMS.contains(param.getEncryptionAlgorithm())) {
            throw new OcpException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "tablespace name or encryption algorithm");
        }
        ObOperator tenant = operatorFactory.createTenantObOperator(tenantId);
        tenant.execute("CREATE TABLESPACE " + param.getName() + " ENCRYPTION = '" + param.getEncryptionAlgorithm()
                + "'");
        // Reads the new tablespace back by name; its algorithm is never "none", so TABLESPACES
        // lists it.
        return tenant.query(TABLESPACES + " AND TABLESPACE_NAME = ?", Tablespace.class, param.getName()).get(0);
    }

    @Override
    public Page<Tablespace> listEncryptedTablespace(Long tenantId, Pageable pageable) {
        // The whole list, ordered by id, is read and then paged.
        return PageUtils.page(operatorFactory.createTenantObOperator(tenantId).query(TABLESPACES
                + " ORDER BY TABLESPACE_ID", Tablespace.class), pageable);
    }

    @Override
    public Page<EncryptedTable> listEncryptedTables(Long tenantId, String tablespace, Pageable pageable) {
        // The tablespace name is bound as a parameter; tables are ordered by name.
        return PageUtils.page(operatorFactory.createTenantObOperator(tenantId).query("SELECT e.TABLE_NAME, "
                + "e.ENCRYPTIONALG AS encryption_algorithm, e.STATUS FROM V$OB_ENCRYPTED_TABLES e JOIN "
                + "DBA_OB_TABLESPACES s ON s.TABLESPACE_ID = e.TABLESPACE_ID WHERE s.TABLESPACE_NAME = ? "
                + "ORDER BY e.TABLE_NAME",
                EncryptedTable.class, tablespace), pageable);
    }
}
