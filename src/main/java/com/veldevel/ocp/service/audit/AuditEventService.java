package com.veldevel.ocp.service.audit;

import com.veldevel.ocp.service.audit.model.AuditEventHistory;
import com.veldevel.ocp.service.audit.model.AuditEventMeta;
import com.veldevel.ocp.service.audit.model.AuditEventModule;
import com.veldevel.ocp.service.audit.model.AuditEventOperator;
import com.veldevel.ocp.service.audit.model.param.CreateAuditEventParam;
import com.veldevel.ocp.service.audit.model.param.SearchAuditEventParam;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** Audit events in the metadb: how each controller method is audited and what was done. */
public interface AuditEventService {

    /** The meta of "<controller FQN>.<method>", empty when there is none or it is disabled. */
    Optional<AuditEventMeta> findAuditEventMetaByMethodSignatureIfEnable(String methodSignature);

    /**
     * Stores the events as given, with no task ids.
     */
    void batchCreateAuditEvents(List<CreateAuditEventParam> params);

    /** Records events whose outcome follows the given tasks. */
    void saveAsyncAuditEvents(List<CreateAuditEventParam> params, List<Long> taskIds);

    /** Gives the EXECUTING events that follow the task, which has just ended, the outcome of their tasks. */
    void updateAsyncAuditEvents(Long taskId);

    /**
     * An empty filter returns every event, page by page.
     */
    Page<AuditEventHistory> listAuditEventHistories(SearchAuditEventParam param, Pageable pageable);

    /**
     * Each operator that has an event, listed once.
     */
    List<AuditEventOperator> listAuditEventOperators();

    /**
     * Each event type that has an event, listed once.
     */
    List<AuditEventModule> listAuditEventModules();
}
