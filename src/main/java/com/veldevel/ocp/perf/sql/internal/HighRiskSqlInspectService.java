/*
 * Reads the stored texts of each given tenant, tests each against one regular expression, and
 * creates a tenant-scoped alarm of type high_risk_sql, level 2, for every match. Cluster names
 * come from a single read of all clusters, keyed by id. Each alarm's target names the cluster,
 * tenant and SQL id, and its description carries the full text.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.monitordb.repository.SqlTextRepository;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Finds the tenants' collected SQL that risks data (DROP, TRUNCATE, or DELETE and UPDATE without WHERE) and raises a
 * high_risk_sql alarm for each, once.
 */
@Service
public class HighRiskSqlInspectService {

    /**
     * Anchored at the start of the whole text, case-insensitive, with dot crossing lines. drop
     * table t, TRUNCATE t and DELETE FROM t all match. delete from t where id = 1 does not, since
     * a where anywhere after the verb stops the second branch.
     */
    private static final Pattern HIGH_RISK = Pattern.compile("^\\s*(drop|truncate)\\s|^\\s*(delete|update)\\s"
            + "(?!.*\\bwhere\\b)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @Autowired
    private SqlTextRepository textRepository;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private OcpAlarmService alarmService;

    /** DROP, TRUNCATE, or DELETE and UPDATE without WHERE. */
    public static boolean isHighRisk(String sqlText) {
        // A null text is never high-risk.
        return sqlText != null && HIGH_RISK.matcher(sqlText).find();
    }

    public void inspect(List<ObTenantOverview> tenants) {
        // toMap throws if two clusters share an id.
        Map<Long, String> clusters = clusterDaoManager.allCluster().stream().collect(Collectors.toMap(
                ObClusterEntity::getId, ObClusterEntity::getName));
        for (ObTenantOverview tenant : tenants) {
            String cluster = clusters.get(tenant.getObClusterId());
            for (SqlTextEntity text : textRepository.findByClusterIdAndTenantId(tenant.getObClusterId(),
                    tenant.getId())) {
                // Tenants whose cluster id has no cluster get no alarm, though their texts are
                // still read.
                if (cluster != null && isHighRisk(text.getSqlText())) {
                    OcpAlarm alarm = new OcpAlarm();
                    alarm.setAlarmType("high_risk_sql");
                    alarm.setAppType(OcpAppType.OCEANBASE);
                    alarm.setScope(OcpAlarmScope.TENANT);
                    alarm.setLevel(2);
                    alarm.setTarget("cluster=" + cluster + ",tenant=" + tenant.getName() + ",sql=" + text.getSqlId());
                    alarm.setSummary("High-risk SQL");
                    alarm.setDescription(text.getSqlText());
                    alarmService.create(alarm);
                }
            }
        }
    }
}
