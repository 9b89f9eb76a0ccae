/*
 * Declares tenant transparent-encryption operations: listing each tenant's TDE method and the
 * supported algorithms, submitting tasks that enable TDE for one or many tenants, and creating and
 * paging through a tenant's encrypted tablespaces and their tables.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.tenant.model.EncryptedTable;
import com.veldevel.ocp.obops.tenant.model.EncryptionAlgorithms;
import com.veldevel.ocp.obops.tenant.model.Tablespace;
import com.veldevel.ocp.obops.tenant.model.TenantTdeInfo;
import com.veldevel.ocp.obops.tenant.param.BatchEnableTdeParam;
import com.veldevel.ocp.obops.tenant.param.CreateTablespaceParam;
import com.veldevel.ocp.obops.tenant.param.EnableTdeParam;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** Transparent data encryption of tenants. */
public interface TenantTdeService {

    Page<TenantTdeInfo> listTenantTdeInfos(Long clusterId, String keyword, Pageable pageable);

    EncryptionAlgorithms listAllEncryptionAlgorithms();

    /**
     * Returns a task; the encryption is enabled when it runs.
     */
    TaskInstance enableTde(Long tenantId, EnableTdeParam param);

    TaskInstance batchEnableTde(BatchEnableTdeParam param);

    /**
     * Creates the tablespace at once, not as a task, and returns it as read back.
     */
    Tablespace createTablespace(Long tenantId, CreateTablespaceParam param);

    Page<Tablespace> listEncryptedTablespace(Long tenantId, Pageable pageable);

    Page<EncryptedTable> listEncryptedTables(Long tenantId, String tablespace, Pageable pageable);
}
