/*
 * Lombok filter built through its builder. Any field left out of the builder chain stays null and
 * so does not narrow the search; @Data adds getters and setters.
 */
package com.veldevel.ocp.service.audit.model.param;

import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.constant.audit.EventType;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Builder;
import lombok.Data;

/** Audit history filter; null fields do not filter. */
@Data
@Builder
public class SearchAuditEventParam {

    private List<EventType> eventTypeList;
    private List<String> operationEventList;
    private String resourceName;
    private List<Long> operatorIdList;
    private String eventInfo;
    private EventStatus status;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
}
