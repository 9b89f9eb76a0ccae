/*
 * Stores audit metas and histories through JPA repositories and settles asynchronous events from
 * the state of their tasks. At startup, JSON seed files on the classpath become metas, and only
 * signatures not yet present are inserted. Synchronous events are saved as given. Asynchronous
 * ones are saved EXECUTING with their task ids joined by commas, settled at once, and settled
 * again each time updateAsyncAuditEvents runs for one of their tasks. Searches build a JPA
 * specification from whichever filters are set and map entities back to models, splitting the
 * stored task id text into a list.
 */
package com.veldevel.ocp.service.audit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.metadb.repo.audit.AuditEventHistoryEntity;
import com.veldevel.ocp.core.metadb.repo.audit.AuditEventHistoryRepository;
import com.veldevel.ocp.core.metadb.repo.audit.AuditEventMetaEntity;
import com.veldevel.ocp.core.metadb.repo.audit.AuditEventMetaRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.task.engine.constants.TaskStatus;
import com.veldevel.ocp.obops.common.Beans;
import com.veldevel.ocp.service.audit.model.AuditEventHistory;
import com.veldevel.ocp.service.audit.model.AuditEventMeta;
import com.veldevel.ocp.service.audit.model.AuditEventModule;
import com.veldevel.ocp.service.audit.model.AuditEventOperator;
import com.veldevel.ocp.service.audit.model.param.CreateAuditEventParam;
import com.veldevel.ocp.service.audit.model.param.SearchAuditEventParam;

import jakarta.persistence.criteria.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class AuditEventServiceImpl implements AuditEventService {

    /**
     * The classpath*: prefix gathers matching files from every classpath root and jar, not just
     * the first one found.
     */
    private static final String META_SEED_LOCATION = "classpath*:audit-event-meta/*.json";

    private final AuditEventMetaRepository metaRepository;
    private final AuditEventHistoryRepository historyRepository;
    private final ObjectMapper objectMapper;
    private final TaskInstanceRepository taskRepository;

    /** Inserts only the seed metas not yet in the metadb, so a restart keeps edited metas. */
    @EventListener(ApplicationStartedEvent.class)
    @Transactional
    public void loadAuditEventMetas() throws IOException {
        for (Resource resource : new PathMatchingResourcePatternResolver().getResources(META_SEED_LOCATION)) {
            try (InputStream in = resource.getInputStream()) {
                // Each file is a JSON array of groups with controller, eventType, resourceType and
                // methods. Each method entry is a positional array: method name, operation,
                // resource identifier or null, and an optional event name.
                for (JsonNode group : objectMapper.readTree(in)) {
                    for (JsonNode method : group.get("methods")) {
                        AuditEventMetaEntity entity = new AuditEventMetaEntity();
                        entity.setMethodSignature(group.get("controller").asText() + "." + method.get(0).asText());
                        // Without a fourth element, the event name comes from the method name. An
                        // underscore goes between each lowercase letter or digit and a following
                        // uppercase letter, then everything is upper-cased, so retryTask becomes
                        // RETRY_TASK.
                        entity.setEventName(method.has(3) ? method.get(3).asText()
                                : method.get(0).asText().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase());
                        // valueOf throws for an unknown name, which ends the listener and rolls
                        // back the metas saved so far in this transaction.
                        entity.setEventType(EventType.valueOf(group.get("eventType").asText()));
                        entity.setResourceType(ResourceType.valueOf(group.get("resourceType").asText()));
                        entity.setOperation(method.get(1).asText());
                        entity.setResourceIdentifier(method.get(2).isNull() ? null : method.get(2).asText());
                        entity.setEnabled(true);
                        if (!metaRepository.existsByMethodSignature(entity.getMethodSignature())) {
                            metaRepository.save(entity);
                            log.info("seeded audit event meta {}", entity.getMethodSignature());
                        }
                    }
                }
            }
        }
    }

    @Override
    public Optional<AuditEventMeta> findAuditEventMetaByMethodSignatureIfEnable(String methodSignature) {
        // Only enabled metas are found, so disabling a meta in the metadb stops auditing of that
        // method.
        return metaRepository.findByMethodSignatureAndEnabledTrue(methodSignature).map(entity -> Beans.copy(entity,
                new AuditEventMeta()));
    }

    @Override
    @Transactional
    public void batchCreateAuditEvents(List<CreateAuditEventParam> params) {
        // These events get no task ids and keep whatever status the caller set.
        historyRepository.saveAll(params.stream().map(param -> toEntity(param, null)).toList());
    }

    @Override
    @Transactional
    public void saveAsyncAuditEvents(List<CreateAuditEventParam> params, List<Long> taskIds) {
        // Ids are joined without surrounding commas: 5 and 12 give "5,12".
        String joinedTaskIds = taskIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        // The status is also set on the caller's param objects. Settling then runs on the saved
        // entities right away, so tasks that have already finished end the event without waiting
        // for a later task callback.
        historyRepository.saveAll(params.stream().map(param -> {
            param.setStatus(EventStatus.EXECUTING);
            return toEntity(param, joinedTaskIds);
        }).toList()).forEach(this::settleAsyncAuditEvent);
    }

    @Override
    @Transactional
    public void updateAsyncAuditEvents(Long taskId) {
        // The task id is passed wrapped in commas and percent signs, "%,12,%" for task 12.
        historyRepository.findByStatusAndTaskId(EventStatus.EXECUTING, "%," + taskId + ",%")
                .forEach(this::settleAsyncAuditEvent);
    }

    /** Ends an EXECUTING event as FAILED once one of its tasks failed, or as SUCCESS once all succeeded. */
    private void settleAsyncAuditEvent(AuditEventHistoryEntity entity) {
        // Expects non-empty text of comma-separated longs; "5,12" splits back into 5 and 12.
        List<Long> taskIds = Arrays.stream(entity.getTaskIds().split(",")).map(Long::valueOf).toList();
        List<TaskStatus> statuses = taskRepository.findAllById(taskIds).stream().map(TaskInstanceEntity::getStatus)
                .toList();
        // One failed task is enough to fail the event, even while others are still running.
        if (statuses.contains(TaskStatus.FAILED)) {
            entity.setStatus(EventStatus.FAILED);
        } else if (statuses.size() == taskIds.size() && statuses.stream().allMatch(TaskStatus.SUCCESSFUL::equals)) {
            entity.setStatus(EventStatus.SUCCESS);
        } else {
            // Anything else, such as a task still running, leaves the event untouched for a later
            // call.
            return;
        }
        // The end time records when settling saw the outcome, not when the last task ended.
        entity.setEndTime(OffsetDateTime.now());
        historyRepository.save(entity);
    }

    @Override
    public Page<AuditEventHistory> listAuditEventHistories(SearchAuditEventParam param, Pageable pageable) {
        // Paging and sorting come entirely from the caller's Pageable.
        return historyRepository.findAll(toSpecification(param), pageable).map(AuditEventServiceImpl::toModel);
    }

    @Override
    public List<AuditEventOperator> listAuditEventOperators() {
        // Each row is an operator id and name pair, cast by position.
        return historyRepository.findDistinctOperators().stream()
                .map(row -> new AuditEventOperator((Long) row[0], (String) row[1])).toList();
    }

    @Override
    public List<AuditEventModule> listAuditEventModules() {
        return historyRepository.findDistinctEventTypes().stream().map(AuditEventModule::new).toList();
    }

    /** ANDs the given filters: lists match any element, resourceName and eventInfo match a part. */
    private static Specification<AuditEventHistoryEntity> toSpecification(SearchAuditEventParam param) {
        // Each filter is added only when set. With none, cb.and of no predicates is an always-true
        // conjunction, so every row matches.
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(param.getEventTypeList())) {
                predicates.add(root.get("eventType").in(param.getEventTypeList()));
            }
            if (CollectionUtils.isNotEmpty(param.getOperationEventList())) {
                predicates.add(root.get("eventName").in(param.getOperationEventList()));
            }
            if (CollectionUtils.isNotEmpty(param.getOperatorIdList())) {
                predicates.add(root.get("operatorId").in(param.getOperatorIdList()));
            }
            if (StringUtils.isNotEmpty(param.getResourceName())) {
                // The '!' escape character matches the one containing() adds.
                predicates.add(cb.like(root.get("resourceName"), containing(param.getResourceName()), '!'));
            }
            if (StringUtils.isNotEmpty(param.getEventInfo())) {
                predicates.add(cb.like(root.get("eventInfo"), containing(param.getEventInfo()), '!'));
            }
            if (param.getStatus() != null) {
                predicates.add(cb.equal(root.get("status"), param.getStatus()));
            }
            if (param.getStartTime() != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.get("startTime"), param.getStartTime()));
            }
            if (param.getEndTime() != null) {
                // Both bounds apply to startTime and are inclusive, so an event is in range by
                // when it started, whatever its end time.
                predicates.add(cb.lessThanOrEqualTo(root.get("startTime"), param.getEndTime()));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /** A LIKE pattern matching the text anywhere, with the LIKE wildcards in it escaped. */
    private static String containing(String text) {
        // '!' is doubled first so the escapes added for % and _ are not escaped again; 50%_a
        // becomes %50!%!_a%.
        return "%" + text.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
    }

    private static AuditEventHistoryEntity toEntity(CreateAuditEventParam param, String taskIds) {
        AuditEventHistoryEntity entity = new AuditEventHistoryEntity();
        BeanUtils.copyProperties(param, entity);
        // taskIds is set after the copy, so the argument decides it, and it is null for
        // synchronous events.
        entity.setTaskIds(taskIds);
        return entity;
    }

    private static AuditEventHistory toModel(AuditEventHistoryEntity entity) {
        AuditEventHistory history = new AuditEventHistory();
        // taskIds is excluded because the entity holds text and the model a list. It is split
        // separately when present and otherwise not set.
        BeanUtils.copyProperties(entity, history, "taskIds");
        if (StringUtils.isNotEmpty(entity.getTaskIds())) {
            history.setTaskIds(Arrays.stream(entity.getTaskIds().split(",")).map(Long::valueOf).toList());
        }
        return history;
    }
}
