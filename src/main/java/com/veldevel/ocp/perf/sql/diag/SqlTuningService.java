package com.veldevel.ocp.perf.sql.diag;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.perf.sql.diag.model.SchemaAdvice;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Advice on the user tenants' tables, read from their information_schema. */
@Service
public class SqlTuningService {

    @Autowired
    private ObTenantRepository tenantRepository;
    @Autowired
    private SystemRootObOperatorFactory operatorFactory;

    /** Indexes whose columns lead another index of their table. */
    public List<SchemaAdvice> getRedundantIndex(Long clusterId, Long tenantId) {
        return getSchemaAdvices(clusterId, tenantId).stream().filter(a -> a.getType().equals("REDUNDANT_INDEX"))
                .toList();
    }

    /** Redundant indexes and tables without a primary key, of the tenant or of all the cluster's user tenants. */
    public List<SchemaAdvice> getSchemaAdvices(Long clusterId, Long tenantId) {
        List<SchemaAdvice> advices = new ArrayList<>();
        for (ObTenantEntity tenant : tenantRepository.findByObClusterId(clusterId)) {
            if (tenantId != null ? !tenant.getId().equals(tenantId) : Long.valueOf(1).equals(tenant.getObTenantId())) {
                continue;
            }
            var operator = operatorFactory.createTenantObOperator(tenant);
            Map<List<String>, Map<String, String>> indexes = operator.queryForList("SELECT s.TABLE_SCHEMA, "
                    + "s.TABLE_NAME, s.INDEX_NAME, GROUP_CONCAT(s.COLUMN_NAME ORDER BY s.SEQ_IN_INDEX) AS COLUMNS FROM "
                    + "information_schema.STATISTICS s GROUP BY s.TABLE_SCHEMA, s.TABLE_NAME, s.INDEX_NAME").stream()
                    .collect(Collectors.groupingBy(r -> List.of(String.valueOf(r.get("TABLE_SCHEMA")),
                            String.valueOf(r.get("TABLE_NAME"))), Collectors.toMap(r -> String.valueOf(
                                    r.get("INDEX_NAME")), r -> String.valueOf(r.get("COLUMNS")) + ",")));
            indexes.forEach((table, byName) -> byName.forEach((name, columns) -> {
                if (byName.entrySet().stream().anyMatch(o -> !o.getKey().equals(name) && o.getValue().startsWith(
                        columns) && (o.getValue().length() > columns.length() || o.getKey().compareTo(name) < 0))) {
                    advices.add(new SchemaAdvice(tenant.getId(), table.get(0), table.get(1), "REDUNDANT_INDEX", name,
                            "drop index " + name + ": its columns lead another index"));
                }
            }));
            for (Map<String, Object> row : operator.queryForList("SELECT TABLE_SCHEMA, TABLE_NAME FROM "
                    + "information_schema.TABLES t WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA NOT IN "
                    + "('information_schema', 'mysql', 'oceanbase', 'INFORMATION_SCHEMA') AND NOT EXISTS (SELECT 1 FROM "
                    + "information_schema.STATISTICS s WHERE s.TABLE_SCHEMA = t.TABLE_SCHEMA AND s.TABLE_NAME = "
                    + "t.TABLE_NAME AND s.INDEX_NAME = 'PRIMARY')")) {
                advices.add(new SchemaAdvice(tenant.getId(), String.valueOf(row.get("TABLE_SCHEMA")), String.valueOf(
                        row.get("TABLE_NAME")), "NO_PRIMARY_KEY", null, "add a primary key"));
            }
        }
        return advices;
    }
}
