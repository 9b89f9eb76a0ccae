/*
 * Database operations within one tenant, named by id: list, create, modify, and delete by name;
 * create and modify return the resulting database.
 */
package com.veldevel.ocp.obops.database;

import com.veldevel.ocp.obops.database.model.Database;
import com.veldevel.ocp.obops.database.param.CreateDatabaseParam;
import com.veldevel.ocp.obops.database.param.ModifyDatabaseParam;

import java.util.List;

public interface DatabaseService {

    List<Database> listDatabases(Long tenantId);

    Database createDatabase(Long tenantId, CreateDatabaseParam param);

    Database modifyDatabase(Long tenantId, String dbName, ModifyDatabaseParam param);

    void deleteDatabase(Long tenantId, String dbName);
}
