package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.model.ObBackupObject;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Data;

/** Which databases or tables of a tenant's backup, as of a restore time, a caller asks for. */
@Data
@Builder
public class GetRecoveryDatabaseTablesParam {

    private ObBackupObject obBackupObject;
    private String databaseName;
    private String tableName;
    private OffsetDateTime restoreTime;
}
