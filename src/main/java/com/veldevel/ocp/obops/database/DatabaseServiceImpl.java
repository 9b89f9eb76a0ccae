/*
 * Manages a tenant's databases with SQL run through a tenant operator from operatorFactory.
 * Listing reads information_schema.SCHEMATA. Create, alter and drop build DDL text, and create and
 * alter then read the row back. Modify and delete first confirm that the database exists, so an
 * unknown name fails before any DDL runs.
 */
package com.veldevel.ocp.obops.database;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.obops.database.model.Database;
import com.veldevel.ocp.obops.database.param.CreateDatabaseParam;
import com.veldevel.ocp.obops.database.param.ModifyDatabaseParam;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Runs CREATE, ALTER and DROP DATABASE in the tenant as its root, reading its information_schema. */
@Service
@RequiredArgsConstructor
public class DatabaseServiceImpl implements DatabaseService {

    /**
     * Columns are aliased to name, charset and collation so rows map onto Database; callers append
     * ORDER BY or WHERE.
     */
    private static final String SELECT = "SELECT SCHEMA_NAME AS name, DEFAULT_CHARACTER_SET_NAME AS charset, "
            + "DEFAULT_COLLATION_NAME AS collation FROM information_schema.SCHEMATA";

    private final SystemRootObOperatorFactory operatorFactory;

    @Override
    public List<Database> listDatabases(Long tenantId) {
        // Opens a new operator for each call; results are sorted by name.
        return operatorFactory.createTenantObOperator(tenantId).query(SELECT + " ORDER BY SCHEMA_NAME",
                Database.class);
    }

    @Override
    public Database createDatabase(Long tenantId, CreateDatabaseParam param) {
        ObOperator tenant = operatorFactory.createTenantObOperator(tenantId);
        // With name a`b and charset utf8mb4, the text is CREATE DATABASE `a``b` CHARACTER SET
        // utf8mb4.
        tenant.execute("CREATE DATABASE " + quote(param.getName()) + clauses(param.getCharset(),
                param.getCollation()));
        // Reads the new row back, so the result shows the charset and collation the server
        // applied, defaults included.
        return database(tenant, param.getName());
    }

    @Override
    public Database modifyDatabase(Long tenantId, String dbName, ModifyDatabaseParam param) {
        ObOperator tenant = operatorFactory.createTenantObOperator(tenantId);
        // Fails with NotFoundException before the ALTER if the name is unknown.
        database(tenant, dbName);
        // With both fields null, no clause is added and the statement is just ALTER DATABASE with
        // the quoted name.
        tenant.execute("ALTER DATABASE " + quote(dbName) + clauses(param.getCharset(), param.getCollation()));
        return database(tenant, dbName);
    }

    @Override
    public void deleteDatabase(Long tenantId, String dbName) {
        ObOperator tenant = operatorFactory.createTenantObOperator(tenantId);
        // The same existence check runs before the drop.
        database(tenant, dbName);
        tenant.execute("DROP DATABASE " + quote(dbName));
    }

    private static Database database(ObOperator tenant, String name) {
        // The name is bound as a parameter and the first row found is used; with no row, it throws
        // NotFoundException with COMMON_NOT_FOUND.
        return tenant.query(SELECT + " WHERE SCHEMA_NAME = ?", Database.class, name).stream().findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "database " + name));
    }

    /** The name as a quoted identifier, so that the server reads it as one name whatever it holds. */
    private static String quote(String name) {
        // Backticks inside the name are doubled: a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    /** The CHARACTER SET and COLLATE clauses of those given (single words, as the params check). */
    private static String clauses(String charset, String collation) {
        // Each clause is added only when its value is non-null; utf8mb4 with no collation gives "
        // CHARACTER SET utf8mb4", with a leading space.
        return (charset == null ? "" : " CHARACTER SET " + charset) + (collation == null ? ""
                : " COLLATE " + collation);
    }
}
