/*
 * Builder-made request naming a backup object, a database name, a table name and a restore time.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.model.ObBackupObject;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class GetRecoveryDatabaseTablesParam {

    private ObBackupObject obBackupObject;
    private String databaseName;
    private String tableName;
    private OffsetDateTime restoreTime;
}
