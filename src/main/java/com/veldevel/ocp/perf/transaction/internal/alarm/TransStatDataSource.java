package com.veldevel.ocp.perf.transaction.internal.alarm;

import com.veldevel.ocp.alarm.OcpAlarmEventServiceImpl;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Raises a long_transaction alarm per transaction open longer than the threshold; ends it once closed. */
@Component
public class TransStatDataSource {

    @Autowired
    private OcpAlarmEventServiceImpl alarmEventService;
    @Autowired
    private SystemRootObOperatorFactory operatorFactory;
    @Value("${ocp.perf.transaction.long-threshold-seconds:600}")
    private long thresholdSeconds;

    public void collect(List<ObClusterOverviewEntity> clusters, OffsetDateTime now) {
        alarmEventService.collect(clusters, "long_transaction", 3, "Long transaction", tenant -> operatorFactory
                .createTenantObOperator(tenant).queryForList("SELECT SESSION_ID, CTX_CREATE_TIME FROM "
                        + "GV$OB_TRANSACTION_PARTICIPANTS WHERE CTX_CREATE_TIME < ?", Timestamp.from(now.minusSeconds(
                                thresholdSeconds).toInstant())).stream().collect(Collectors.toMap(r -> "session="
                                        + r.get("SESSION_ID"), r -> "open since " + r.get("CTX_CREATE_TIME"))));
    }
}
