/*
 * Each event built here copies the meta's matching properties. It then sets the resource name and
 * id from one identifier, the serialized arguments as event info, the current user's id and name
 * as operator, and the current time as start. The retry-task path reuses the same builder with the
 * stored meta of the retry method and gives no event info.
 */
package com.veldevel.ocp.service.audit;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.security.util.SecurityUtils;
import com.veldevel.ocp.service.audit.model.AuditEventMeta;
import com.veldevel.ocp.service.audit.model.param.CreateAuditEventParam;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

/**
 * Builds the audit events of a call from its method's meta, the resource identifiers the meta's expression gave and the
 * call's arguments, with the signed-in user as operator.
 */
@Component
@RequiredArgsConstructor
public class AuditEventParamFactory {

    private static final String RETRY_TASK_SIGNATURE =
            "com.veldevel.ocp.server.common.controller.TaskController.retryTask";
    /**
     * Event info longer than 4096 characters is cut off, so a large argument map keeps only a JSON
     * prefix that may no longer parse.
     */
    private static final int MAX_EVENT_INFO_LENGTH = 4096;

    private final AuditEventService auditEventService;

    /** One event per identifier when multiEvent, else one event naming all identifiers. */
    public List<CreateAuditEventParam> buildCreateParams(List<?> identifiers, AuditEventMeta meta,
            Map<String, Object> apiParams, boolean multiEvent) {
        // An empty argument map gives null event info rather than "{}".
        String eventInfo = apiParams.isEmpty() ? null
                : StringUtils.truncate(JsonUtils.toJsonString(apiParams), MAX_EVENT_INFO_LENGTH);
        List<CreateAuditEventParam> params = new ArrayList<>();
        if (multiEvent) {
            // With multiEvent set, an empty identifier list gives no events.
            identifiers.forEach(identifier -> params.add(buildParam(meta, identifier, eventInfo)));
        } else {
            // A single identifier keeps its type, so a Number still yields a resource id. Two or
            // more are joined as text: 7 and 9 give "7,9", which sets a name but no id. An empty
            // list joins to an empty string.
            Object identifier = identifiers.size() == 1 ? identifiers.get(0)
                    : identifiers.stream().map(String::valueOf).collect(Collectors.joining(","));
            params.add(buildParam(meta, identifier, eventInfo));
        }
        return params;
    }

    /** The event of retrying one task, built from the retry endpoint's meta. */
    public Optional<CreateAuditEventParam> buildCreateParamForRetryTask(Long taskId) {
        return auditEventService.findAuditEventMetaByMethodSignatureIfEnable(RETRY_TASK_SIGNATURE)
                .map(meta -> buildParam(meta, taskId, null));
    }

    private CreateAuditEventParam buildParam(AuditEventMeta meta, Object identifier, String eventInfo) {
        CreateAuditEventParam param = new CreateAuditEventParam();
        BeanUtils.copyProperties(meta, param);
        // String.valueOf turns null into "null", so only an empty string becomes a null name here.
        String resourceName = StringUtils.defaultIfEmpty(String.valueOf(identifier), null);
        // Names are cut to 255 characters.
        param.setResourceName(StringUtils.truncate(resourceName, 255));
        if (identifier instanceof Number) {
            param.setResourceId(((Number) identifier).longValue());
        }
        param.setEventInfo(eventInfo);
        // With no signed-in user, both operator fields stay null.
        param.setOperatorId(SecurityUtils.getCurrentUserId().orElse(null));
        param.setOperatorName(SecurityUtils.getCurrentUserDetails().map(UserDetails::getUsername).orElse(null));
        param.setStartTime(OffsetDateTime.now());
        return param;
    }
}
