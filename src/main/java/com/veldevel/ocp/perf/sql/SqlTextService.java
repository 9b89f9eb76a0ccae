/*
 * Looks up stored SQL texts by cluster, tenant and sqlId, one at a time or in a batch, and copies
 * each entity into a SqlText model. It also lists the sqlIds related to one SQL through
 * rawStatService.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.obops.common.Beans;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.model.SqlText;
import com.veldevel.ocp.perf.sql.monitordb.repository.SqlTextRepository;
import com.veldevel.ocp.perf.sql.param.BatchQuerySqlTextParam;
import com.veldevel.ocp.perf.sql.param.QuerySqlTextParam;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** The texts of the collected SQL. */
@Service
public class SqlTextService {

    @Autowired
    private SqlTextRepository textRepository;
    @Autowired
    private SqlAuditRawStatService rawStatService;

    /**
     * A missing text raises NotFoundException with COMMON_NOT_FOUND and the sqlId in its message.
     */
    public SqlText getAny(QuerySqlTextParam param) {
        return textRepository.findByClusterIdAndTenantIdAndSqlId(param.getClusterId(), param.getTenantId(),
                param.getSqlId()).map(SqlTextService::toModel).orElseThrow(() -> new NotFoundException(
                        ErrorCodes.COMMON_NOT_FOUND, "SQL " + param.getSqlId()));
    }

    /** The SQLs of the same digest as the one. */
    public List<String> listSqlIdForDynamicSql(QuerySqlTextParam param) {
        // Sorts the ids from rawStatService ascending, so the order stays the same from call to
        // call.
        return rawStatService.sqlIds(param.getClusterId(), param.getTenantId(), param.getSqlId(), true).stream()
                .sorted().toList();
    }

    public List<SqlText> batchGetSqlText(BatchQuerySqlTextParam param) {
        // Runs one repository lookup per entry, taking each pair's right() as the sqlId. Entries
        // with no text are dropped, so the result keeps the input order but can be shorter than
        // the input.
        return param.getSqlList().stream().map(p -> textRepository.findByClusterIdAndTenantIdAndSqlId(
                param.getClusterId(), param.getTenantId(), p.right())).flatMap(Optional::stream)
                .map(SqlTextService::toModel).toList();
    }

    /**
     * A static helper with package access, so other classes in this package can map text entities
     * the same way.
     */
    static SqlText toModel(SqlTextEntity entity) {
        return Beans.copy(entity, new SqlText());
    }
}
