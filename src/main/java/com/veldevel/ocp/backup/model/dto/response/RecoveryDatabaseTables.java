package com.veldevel.ocp.backup.model.dto.response;

import java.util.List;

import lombok.Data;

/**
 * The databases or tables a tenant's backup can restore at a given time.
 */
@Data
public class RecoveryDatabaseTables {

    private List<String> databases;
    /** As database.table. */
    private List<String> tables;
}
