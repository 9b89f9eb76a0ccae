/*
 * Runs SQL on a cluster through a JdbcTemplate that is built per call over the ObConnectors pool
 * for the connect properties. It also hands out area operators that all go back through this
 * instance. Every statement passes through run, which retries once after a reconnect. Spring
 * data-access failures leave run as OcpException, naming the statement and the cluster.
 */
package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ObConnectors;
import com.veldevel.ocp.obsdk.model.Table;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.Getter;

import org.springframework.beans.BeanUtils;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.support.JdbcUtils;

/** Runs statements on one tenant of a cluster as one user, through the pooled connections of ObConnectors. */
public class ObOperator {

    /**
     * The only state. It is fixed at construction, picks the pool and supplies the cluster name
     * for failures.
     */
    @Getter
    private final ConnectProperties connectProperties;

    public ObOperator(ConnectProperties connectProperties) {
        this.connectProperties = connectProperties;
    }

    /** Over the pool of the properties as it is now: ObConnectors.cleanUp may have closed an earlier one. */
    private JdbcTemplate jdbcTemplate() {
        // The retry in run calls this again, so the second attempt also asks ObConnectors for the
        // pool afresh.
        return new JdbcTemplate(ObConnectors.getDataSource(connectProperties));
    }

    /**
     * Each accessor builds a new wrapper around this operator on every call; nothing is cached
     * here.
     */
    public ClusterOperator cluster() {
        return new ClusterOperator(this);
    }

    public StandbyOperator standby() {
        return new StandbyOperator(this);
    }

    public UpgradeOperator upgrade() {
        return new UpgradeOperator(this);
    }

    public ClusterResourceOperator clusterResource() {
        return new ClusterResourceOperator(this);
    }

    public UserOperator user() {
        return new UserOperator(this);
    }

    public OpsConfigOperator ocpConfig() {
        return new OpsConfigOperator(this);
    }

    public OperationsOperator operations() {
        return new OperationsOperator(this);
    }

    /**
     * Returns the count that JdbcTemplate.update reports, the rows affected.
     */
    public int execute(String sql, Object... args) {
        return run(sql, () -> jdbcTemplate().update(sql, args));
    }

    /** The rows as beans of the type, or as single values of a simple type. */
    public <T> List<T> query(String sql, Class<T> type, Object... args) {
        // Simple types such as String or Long use SingleColumnRowMapper, which expects exactly one
        // column per row. Other types use BeanPropertyRowMapper, which fills properties by column
        // name, e.g. CLUSTER_ID into clusterId.
        RowMapper<T> mapper = BeanUtils.isSimpleValueType(type) ? new SingleColumnRowMapper<>(type)
                : new BeanPropertyRowMapper<>(type);
        return run(sql, () -> jdbcTemplate().query(sql, mapper, args));
    }

    public List<Map<String, Object>> queryForList(String sql, Object... args) {
        return run(sql, () -> jdbcTemplate().queryForList(sql, args));
    }

    /** The result of a statement that a user wrote with its column labels. */
    public Table queryForTable(String sql) {
        return run(sql, () -> jdbcTemplate().query(sql, rs -> {
            Table table = new Table();
            // Columns are read from the metadata before any row, so an empty result still has its
            // headers and no rows.
            int count = rs.getMetaData().getColumnCount();
            for (int i = 1; i <= count; i++) {
                // lookupColumnName prefers the column label, so aliases appear as the statement
                // wrote them.
                table.getColumns().add(JdbcUtils.lookupColumnName(rs.getMetaData(), i));
            }
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= count; i++) {
                    row.add(JdbcUtils.getResultSetValue(rs, i));
                }
                table.getRows().add(row);
            }
            return table;
        }));
    }

    /** Runs the statement, once more when the driver reconnected because a server had gone away. */
    private <T> T run(String sql, Supplier<T> statement) {
        try {
            try {
                return statement.get();
            } catch (DataAccessException e) {
                // Only SQLState 25S03 on the innermost cause earns the single retry. Any other
                // failure, or a failure of the retry itself, goes to the outer catch.
                if (NestedExceptionUtils.getMostSpecificCause(e) instanceof SQLException cause
                        && "25S03".equals(cause.getSQLState())) {
                    return statement.get();
                }
                throw e;
            }
        } catch (DataAccessException e) {
            // Wraps failures of both attempts; exceptions that are not DataAccessException pass
            // through unchanged.
            throw failure(sql, e);
        }
    }

    private OcpException failure(String sql, DataAccessException e) {
        // getMostSpecificCause falls back to e itself when there is no nested cause, so cause is
        // not null here.
        Throwable cause = NestedExceptionUtils.getMostSpecificCause(e);
        return new OcpException(cause, ErrorCodes.OB_OPERATION_FAILED, sql, connectProperties.getClusterName(),
                cause.getMessage());
    }
}
