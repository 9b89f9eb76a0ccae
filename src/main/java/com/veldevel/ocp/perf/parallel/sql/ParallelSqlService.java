/*
 * Lists SQL whose text carries a parallel hint by filtering the raw stat service's top SQL and
 * limiting only the matches.
 */
package com.veldevel.ocp.perf.parallel.sql;

import com.veldevel.ocp.perf.sql.SqlAuditRawStatService;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

import java.util.List;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** SQL run in parallel: those whose text asks for it with a PARALLEL hint. */
@Service
public class ParallelSqlService {

    private static final Pattern PARALLEL = Pattern.compile("/\\*\\+[^*]*\\bparallel\\b", Pattern.CASE_INSENSITIVE);

    @Autowired
    private SqlAuditRawStatService rawStatService;

    public List<SqlAuditStatSummary> listParallelSql(QueryTopSqlParam param) {
        Long limit = param.getLimit();
        // The limit is cleared so it counts matches rather than the SQL fetched; the caller's
        // param is left with a null limit.
        param.setLimit(null);
        return rawStatService.topSql(param).stream().filter(s -> s.getSqlText() != null && PARALLEL.matcher(
                s.getSqlText()).find()).limit(limit == null ? Long.MAX_VALUE : limit).toList();
    }
}
