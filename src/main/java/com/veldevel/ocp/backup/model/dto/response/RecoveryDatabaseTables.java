/*
 * Lists the database names and table names offered for a recovery.
 */
package com.veldevel.ocp.backup.model.dto.response;

import java.util.List;

import lombok.Data;

@Data
public class RecoveryDatabaseTables {

    private List<String> databases;
    private List<String> tables;
}
