package com.veldevel.ocp.backup.model.dto.response;

import java.util.List;

import lombok.Data;

/** The databases or tables a tenant's backup can restore at a given time. */
@Data
public class RecoveryDatabaseTables {

    private List<String> databases;
    private List<String> tables;
}
