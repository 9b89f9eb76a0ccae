/*
 * Exposes the alarm module over HTTP under /api/v2, turning path, query and body input into calls
 * on alarm, rule, filter, group, template, channel, subscription, notification and overview
 * services, and keeping no request state of its own. Read handlers build query objects such as
 * EventSearchCondition or QueryAlarmRuleReq from optional parameters, normalise page numbers and
 * sizes, and pass them to a service. Update handlers copy the path identifier into the body before
 * delegating. Permissions are checked per method through hasPermit expressions, except createAlarm
 * and fetchAlarmGroups, which are marked PermitAll, and the class-level Validated annotation makes
 * Spring enforce the Min and Max bounds on query parameters before a handler runs. Two response
 * styles coexist: OcpAlarmDtoBuilder wrappers returned in a ResponseEntity with status 200, and
 * ResponseBuilder single, paginated, iterable or noData results, with every call audited under
 * ALARM_MANAGEMENT except the streamed analysis.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.alarm.IOcpAlarmOverviewService;
import com.veldevel.ocp.alarm.IOcpAlarmSearchService;
import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.core.notification.NotificationSender;
import com.veldevel.ocp.alarm.helper.OcpAlarmDtoBuilder;
import com.veldevel.ocp.alarm.helper.PaginationCalculator;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmFilterRequest;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmNotificationRequest;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmRuleReq;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmSubscriptionRequest;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmTemplateReq;
import com.veldevel.ocp.alarm.model.AlarmAnalyzeParam;
import com.veldevel.ocp.alarm.model.AlarmGroupsAlarmTypes;
import com.veldevel.ocp.alarm.model.AlarmRecord;
import com.veldevel.ocp.alarm.model.AlarmRecoverDescription;
import com.veldevel.ocp.alarm.model.AlarmTargets;
import com.veldevel.ocp.alarm.model.AlarmTypes;
import com.veldevel.ocp.alarm.model.EventSearchCondition;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmFilter;
import com.veldevel.ocp.alarm.model.OcpAlarmFilterResponse;
import com.veldevel.ocp.alarm.model.OcpAlarmFilters;
import com.veldevel.ocp.alarm.model.OcpAlarmFiltersResponse;
import com.veldevel.ocp.alarm.model.OcpAlarmGroup;
import com.veldevel.ocp.alarm.model.OcpAlarmGroupResponse;
import com.veldevel.ocp.alarm.model.OcpAlarmGroups;
import com.veldevel.ocp.alarm.model.OcpAlarmGroupsResponse;
import com.veldevel.ocp.alarm.model.OcpAlarmMenu;
import com.veldevel.ocp.alarm.model.OcpAlarmOverviewSubTopInfo;
import com.veldevel.ocp.alarm.model.OcpAlarmResponse;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpAlarmRuleResponse;
import com.veldevel.ocp.alarm.model.OcpAlarmRules;
import com.veldevel.ocp.alarm.model.OcpAlarmRulesResponse;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAlarmTemplate;
import com.veldevel.ocp.alarm.model.OcpAlarms;
import com.veldevel.ocp.alarm.model.OcpAlarmsResponse;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpChannelResponse;
import com.veldevel.ocp.alarm.model.OcpCloneAlarmGroupParam;
import com.veldevel.ocp.alarm.model.OcpNotification;
import com.veldevel.ocp.alarm.model.OcpNotificationResponse;
import com.veldevel.ocp.alarm.model.OcpSubscription;
import com.veldevel.ocp.alarm.model.OcpSubscriptionCondition;
import com.veldevel.ocp.alarm.model.OcpSubscriptionResponse;
import com.veldevel.ocp.alarm.model.OcpSubscriptions;
import com.veldevel.ocp.alarm.model.OcpSubscriptionsResponse;
import com.veldevel.ocp.alarm.model.OcpSuccessResponse;
import com.veldevel.ocp.alarm.model.OcpTestNotification;
import com.veldevel.ocp.alarm.model.OcpTestNotificationRequest;
import com.veldevel.ocp.alarm.model.OcpTestNotificationResponse;
import com.veldevel.ocp.alarm.model.ResolveAlarmRequest;
import com.veldevel.ocp.alarm.model.UpdateStatusRequest;
import com.veldevel.ocp.alarm.service.OcpAlarmChannelService;
import com.veldevel.ocp.alarm.service.OcpAlarmFilterService;
import com.veldevel.ocp.alarm.service.OcpAlarmGroupService;
import com.veldevel.ocp.alarm.service.OcpAlarmNotificationService;
import com.veldevel.ocp.alarm.service.OcpAlarmRuleService;
import com.veldevel.ocp.alarm.service.OcpAlarmSubscriptionService;
import com.veldevel.ocp.alarm.service.OcpAlarmTemplateService;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewActiveView;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewConfigView;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewInfoView;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewStatisticView;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewTopView;
import com.veldevel.ocp.common.pagination.PaginatedResult;
import com.veldevel.ocp.common.pagination.PaginationUtils;
import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.response.CustomPage;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;

/**
 * Controller for Alarm - ocp.alarm
 */
@RestController
@Validated
@RequestMapping(value = "/api/v2")
@Tag(name = "Alarm", description = "the Alarm API")
@AuditResource(eventType = EventType.ALARM_MANAGEMENT)
public class AlarmController {

    /**
     * Rules are addressed by alarm type string rather than numeric id. This service handles
     * create, update, single and bulk delete, paged query, lookup with group name, and
     * filter-label listing by alarm types.
     */
    @Autowired
    private OcpAlarmRuleService ocpAlarmRuleService;
    /**
     * Backs every filter endpoint. Update receives the body only after its id has been overwritten
     * from the path, so the service never sees a caller-chosen id there.
     */
    @Autowired
    private OcpAlarmFilterService ocpAlarmFilterService;
    /**
     * Backs group create, clone, update, delete, paged fetch and the bulk add or remove of alarm
     * types across several groups.
     */
    @Autowired
    private OcpAlarmGroupService ocpAlarmGroupService;
    /**
     * Handles single alarm events: creation, manual resolution, lookup by id, state-change
     * records, recover description, filter labels for one alarm, the menu view and the streamed
     * analysis.
     */
    @Autowired
    private OcpAlarmService ocpAlarmService;
    /**
     * Used for sending a notification and for listing the notifications of one alarm with optional
     * channel, level and status filters.
     */
    @Autowired
    private OcpAlarmNotificationService ocpAlarmNotificationService;
    /**
     * Used only by fetchAlarmGroups. Both calculators share the PaginationCalculator type, so when
     * several beans of that type exist Spring resolves each field by matching its name to a bean
     * name; renaming either field can change which instance is injected.
     */
    @Autowired
    private PaginationCalculator pageCalcForStaticConfig;
    /**
     * Fixes page numbers for fetchAlarms, fetchAlarmRules, fetchAlarmFilters and
     * fetchSubscriptions, and page sizes only for the last two; the first two set a missing size
     * to 2000 themselves.
     */
    @Autowired
    private PaginationCalculator pageCalcForLargeScale;
    /**
     * Only testNotification uses it, sending with the channel configuration carried in the request
     * body instead of going through a service.
     */
    @Autowired
    private NotificationSender notificationSender;
    /**
     * Serves pullAlarmEvents, the deprecated fetchAlarms, and the Pageable-based active and
     * history listings.
     */
    @Autowired
    private IOcpAlarmSearchService ocpAlarmSearchService;
    /**
     * Used by the channel list, which takes a raw ordering string plus a Pageable, and by the
     * single-channel lookup.
     */
    @Autowired
    private OcpAlarmChannelService ocpAlarmChannelService;
    /**
     * Backs every template endpoint; the list endpoint gets an unpaged list from it and slices
     * that list in this class.
     */
    @Autowired
    private OcpAlarmTemplateService ocpAlarmTemplateService;
    /**
     * Backs subscription create, delete, update, single lookup and the paged list.
     */
    @Autowired
    private OcpAlarmSubscriptionService ocpAlarmSubscriptionService;
    /**
     * Serves the five /alarm/overview endpoints; two of them wrap its result in a view built here
     * before returning.
     */
    @Autowired
    private IOcpAlarmOverviewService iOcpAlarmOverviewService;

    /**
     * Accepts a new alarm event with no permission check because of PermitAll, after bean
     * validation of the body. The object returned by the service, not the request, becomes the
     * response data, so any fields the service fills in reach the caller, and the status is 200
     * rather than 201.
     */
    @ApiOperation(
            summary = "生成告警事件",
            description = "生成告警事件",
            tags = "event"
    )
    @RequestMapping(value = "/alarm/alarms",
        produces = {"application/json"},
        consumes = {"application/json"},
        method = RequestMethod.POST
        )
    @PermitAll
    public ResponseEntity<OcpAlarmResponse> createAlarm(
    @Parameter(description = "The event to create.") @Valid @RequestBody OcpAlarm body

) {
        // ignore level of OMS
        if (body.getAppType() != null && body.getAppType() == OcpAppType.OMS && body.getLevel() != null) {
            // The body is changed in place, so the service receives an OMS alarm with no level
            // even if the caller sent one; alarms of any other app type, or without an app type,
            // keep their level.
            body.setLevel(null);
        }

        // An exception from the service leaves the handler before the success wrapper is built, so
        // a success payload is only returned after create completes.
        OcpAlarm groupCreated =  ocpAlarmService.create(body);
        OcpAlarmResponse response =
            OcpAlarmDtoBuilder.buildSuccess(new OcpAlarmResponse()).data(groupCreated);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Creating a filter needs ALARM:CREATE and a body that passes validation. The filter returned
     * by the service is wrapped as success data and sent with status 200.
     */
    @ApiOperation(
            summary = "创建告警屏蔽",
            description = "访问权限: ALARM:CREATE",
            tags = "filter"
    )
    @RequestMapping(value = "/alarm/filters",
        produces = {"application/json"},
        consumes = {"application/json"},
        method = RequestMethod.POST
        )
    @PreAuthorize("hasPermit('ALARM:CREATE')")
    public ResponseEntity<OcpAlarmFilterResponse> createAlarmFilter(
    @Parameter(description = "The filter to create.") @Valid @RequestBody OcpAlarmFilter body

) {
        // Echoes the service result rather than the request, so values the service assigns on
        // creation appear in the response.
        OcpAlarmFilter filterCreated =  ocpAlarmFilterService.create(body);
        OcpAlarmFilterResponse response =
            OcpAlarmDtoBuilder.buildSuccess(new OcpAlarmFilterResponse()).data(filterCreated);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Same flow as createAlarmFilter: validated body, ALARM:CREATE, and the created group from the
     * service wrapped as success data.
     */
    @ApiOperation(
            summary = "创建告警分组",
            description = "访问权限: ALARM:CREATE",
            tags = "group"
    )
    @RequestMapping(value = "/alarm/groups",
        produces = {"application/json"},
        consumes = {"application/json"},
        method = RequestMethod.POST
        )
    @PreAuthorize("hasPermit('ALARM:CREATE')")
    public ResponseEntity<OcpAlarmGroupResponse> createAlarmGroup(
    @Parameter(description = "The group to create.") @Valid @RequestBody OcpAlarmGroup body

) {
        OcpAlarmGroup groupCreated =  ocpAlarmGroupService.create(body);
        OcpAlarmGroupResponse response =
            OcpAlarmDtoBuilder.buildSuccess(new OcpAlarmGroupResponse()).data(groupCreated);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * The path id selects the group to copy and the validated body carries the clone parameters;
     * both go to the service in one call and the new group it returns is sent back. It needs
     * ALARM:CREATE because it produces a group.
     */
    @ApiOperation(
            summary = "复制告警分组",
            description = "访问权限: ALARM:CREATE",
            tags = "group"
    )
    @RequestMapping(value = "/alarm/groups/{id}/clone",
        produces = {"application/json"},
        consumes = {"application/json"},
        method = RequestMethod.POST
        )
    @PreAuthorize("hasPermit('ALARM:CREATE')")
    public ResponseEntity<OcpAlarmGroupResponse> cloneAlarmGroup(
            @Parameter(description = "ID",required=true) @PathVariable("id") Long id,
            @Parameter(description = "clone alarm group request") @Valid @RequestBody OcpCloneAlarmGroupParam body
    ) {
        OcpAlarmGroup groupCreated =  ocpAlarmGroupService.clone(id, body);
        OcpAlarmGroupResponse response =
                OcpAlarmDtoBuilder.buildSuccess(new OcpAlarmGroupResponse()).data(groupCreated);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Sends a notification through the notification service after validating the body; what the
     * service returns, not the request, becomes the response data.
     */
    @ApiOperation(
            summary = "发送通知",
            description = "访问权限: ALARM:CREATE",
            tags = "notification"
    )
    @RequestMapping(value = "/alarm/notifications",
        produces = {"application/json"},
        consumes = {"application/json"},
        method = RequestMethod.POST
        )
    @PreAuthorize("hasPermit('ALARM:CREATE')")
    public ResponseEntity<OcpNotificationResponse> createNotification(
    @Parameter(description = "The notification to send.") @Valid @RequestBody OcpNotification body

) {
        OcpNotification notificationCreated =  ocpAlarmNotificationService.create(body);
        OcpNotificationResponse response =
            OcpAlarmDtoBuilder.buildSuccess(new OcpNotificationResponse()).data(notificationCreated);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Rule creation needs ALARM:CREATE; the created rule, keyed by alarm type, comes back in the
     * success wrapper.
     */
    @ApiOperation(
            summary = "创建告警规则",
            description = "访问权限: ALARM:CREATE",
            tags = "rule"
    )
    @RequestMapping(value = "/alarm/rules",
        produces = {"application/json"},
        consumes = {"application/json"},
        method = RequestMethod.POST
        )
    @PreAuthorize("hasPermit('ALARM:CREATE')")
    public ResponseEntity<OcpAlarmRuleResponse> createAlarmRule(
    @Parameter(description = "The rule to create.") @Valid @RequestBody OcpAlarmRule body

) {
        OcpAlarmRule ruleCreated =  ocpAlarmRuleService.create(body);
        OcpAlarmRuleResponse response =
            OcpAlarmDtoBuilder.buildSuccess(new OcpAlarmRuleResponse()).data(ruleCreated);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Deletes a filter by numeric id and answers with the shared success payload from
     * buildSuccess(); nothing about the deleted entity is returned, and a failed delete shows up
     * only as an exception from the service.
     */
    @ApiOperation(
            summary = "删除告警屏蔽",
            description = "访问权限: ALARM:DELETE",
            tags = "filter"
    )
    @RequestMapping(value = "/alarm/filters/{id}",
        produces = {"application/json"},
        method = RequestMethod.DELETE
        )
    @PreAuthorize("hasPermit('ALARM:DELETE')")
    public ResponseEntity<OcpSuccessResponse> deleteAlarmFilter(
        @Parameter(description = "ID",required=true) @PathVariable("id") Long id
        ) {
        ocpAlarmFilterService.delete(id);
        OcpSuccessResponse response = OcpAlarmDtoBuilder.buildSuccess();
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Same pattern as deleteAlarmFilter, for groups: id from the path, ALARM:DELETE, and an empty
     * success payload.
     */
    @ApiOperation(
            summary = "删除告警分组",
            description = "访问权限: ALARM:DELETE",
            tags = "group"
    )
    @RequestMapping(value = "/alarm/groups/{id}",
        produces = {"application/json"},
        method = RequestMethod.DELETE
        )
    @PreAuthorize("hasPermit('ALARM:DELETE')")
    public ResponseEntity<OcpSuccessResponse> deleteAlarmGroup(
        @Parameter(description = "ID",required=true) @PathVariable("id") Long id
        ) {
        ocpAlarmGroupService.delete(id);
        OcpSuccessResponse response = OcpAlarmDtoBuilder.buildSuccess();
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * The groups and alarm types to unlink arrive as a body on a DELETE request, so clients must
     * send JSON with this method, and the body carries no Valid annotation. It shares its path
     * with addAlarmGroupsAlarmTypes, and Spring tells the two apart only by HTTP method.
     */
    @ApiOperation(
            summary = "批量删除告警分组中的告警项",
            description = "访问权限: ALARM:DELETE",
            tags = "group"
    )
    @RequestMapping(value = "/alarm/groups/alarmTypes",
            produces = {"application/json"},
            method = RequestMethod.DELETE
    )
    @PreAuthorize("hasPermit('ALARM:DELETE')")
    public ResponseEntity<OcpSuccessResponse> deleteAlarmGroupsAlarmTypes(
            @Parameter(description = "告警分组和告警项",required=true) @RequestBody AlarmGroupsAlarmTypes groupsAlarmTypes
    ) {
        ocpAlarmGroupService.deleteAlarmGroupsAlarmTypes(groupsAlarmTypes);
        OcpSuccessResponse response = OcpAlarmDtoBuilder.buildSuccess();
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Takes the same AlarmGroupsAlarmTypes payload as the bulk delete, routed by POST and guarded
     * by ALARM:CREATE.
     */
    @ApiOperation(
            summary = "批量添加告警项到多个告警分组中",
            description = "访问权限: ALARM:DELETE",
            tags = "group"
    )
    @RequestMapping(value = "/alarm/groups/alarmTypes",
            produces = {"application/json"},
            method = RequestMethod.POST
    )
    @PreAuthorize("hasPermit('ALARM:CREATE')")
    public ResponseEntity<OcpSuccessResponse> addAlarmGroupsAlarmTypes(
            @Parameter(description = "告警分组和告警项",required=true) @RequestBody AlarmGroupsAlarmTypes groupsAlarmTypes
    ) {
        ocpAlarmGroupService.addAlarmGroupsAlarmTypes(groupsAlarmTypes);
        OcpSuccessResponse response = OcpAlarmDtoBuilder.buildSuccess();
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Deletes one rule by the alarm type taken from the path. This form and deleteAlarmRules call
     * an overloaded delete on the rule service, one with a string and one with a list.
     */
    @ApiOperation(
            summary = "删除告警规则",
            description = "删除告警规则",
            tags = "rule"
    )
    @RequestMapping(value = "/alarm/rules/{alarmType}",
        produces = {"application/json"},
        method = RequestMethod.DELETE
        )
    @PreAuthorize("hasPermit('ALARM:DELETE')")
    public ResponseEntity<OcpSuccessResponse> deleteAlarmRule(
        @Parameter(description = "告警类型",required=true) @PathVariable("alarmType") String alarmType
        ) {
        ocpAlarmRuleService.delete(alarmType);
        OcpSuccessResponse response = OcpAlarmDtoBuilder.buildSuccess();
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Bulk form of rule deletion: the alarm types come from a request body sent with DELETE, under
     * ALARM:DELETE.
     */
    @ApiOperation(
            summary = "批量删除告警规则",
            description = "批量删除告警规则",
            tags = "rule"
    )
    @RequestMapping(
            value = "/alarm/rules",
            produces = "application/json",
            method = RequestMethod.DELETE
    )
    @PreAuthorize("hasPermit('ALARM:DELETE')")
    public ResponseEntity<OcpSuccessResponse> deleteAlarmRules(
            @Parameter(description = "多个告警项",required = true) @RequestBody AlarmTypes alarmTypes
    ) {
        // Only the list inside AlarmTypes reaches the service; an empty or absent list is passed
        // on without a check here.
        ocpAlarmRuleService.delete(alarmTypes.getAlarmTypes());
        OcpSuccessResponse response = OcpAlarmDtoBuilder.buildSuccess();
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Polls active alarms modified since a start time, at most size of them, for clients that pull
     * events. Neither parameter has a Min or Max, and size defaults to 20.
     */
    @ApiOperation(
            summary = "获取告警事件",
            description = "访问权限: ALARM:READ",
            tags = "alarm"
    )
    @GetMapping(value = "/alarm/events",
        produces = {"application/json"}
        )
    @PreAuthorize("hasPermit('ALARM:READ')")
    public ResponseEntity<OcpAlarmsResponse> pullAlarmEvents(
    @Parameter(description = "告警更改起始时间") @Valid @RequestParam(value = "modifiedAtStart", required = false)   OffsetDateTime modifiedAtStart,
    @Parameter(description = "数量") @Valid @RequestParam(value = "size", required = false, defaultValue = "20") Integer size

) {
        // With no start time the window defaults to the last 60 minutes on the server clock; a
        // request at 10:30 therefore searches alarms modified since 09:30.
        if (modifiedAtStart == null) {
            modifiedAtStart = OffsetDateTime.now().minusMinutes(60);
        }
        OcpAlarms ocpAlarms = ocpAlarmSearchService.searchActiveAlarms(modifiedAtStart, size);
        // Every space in each returned target string is removed in place before serialising, so a
        // target of "host = a" reaches the caller as "host=a".
        ocpAlarms.getContents().stream().forEach(alarm -> {
            alarm.setTarget(alarm.getTarget().replace(" ", ""));
        });
        OcpAlarmsResponse response =
            OcpAlarmDtoBuilder.buildSuccess(new OcpAlarmsResponse()).data(ocpAlarms);
            return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Lists current and past alarms together and is marked Deprecated. Page must be at least 1 and
     * size must fall in 1..5000 when given. Page is fixed by the large-scale calculator, while a
     * missing size becomes 2000 here instead of going through fixPageSize.
     */
    @Published(since = "2.5.0")
    @ApiOperation(
            summary = "获取告警（所有）4.2.1 开始，分离当前告警与历史告警",
            description = "访问权限: ALARM:READ",
            tags = "alarm"
    )
    @GetMapping(value = "/alarm/alarms",
        produces = {"application/json"}
        )
    @PreAuthorize("hasPermit('ALARM:READ')")
    @Deprecated
    public ResponseEntity<OcpAlarmsResponse> fetchAlarms(
    @Min(1l)@Parameter(description = "起始页码") @Valid @RequestParam(value = "page", required = false) Integer page,
    @Min(1l) @Max(5000l) @Parameter(description = "分页数量") @Valid @RequestParam(value = "size", required = false)  Integer size,
    @Schema(allowableValues = { "OceanBase", "OMS", "OCP", "OBProxy", "Log", "ODP" } )@Parameter(description = "应用类别（告警来源）") @Valid @RequestParam(value = "appType", required = false)  String appType,
    @Schema(allowableValues = { "Cluster", "Tenant", "Host", "Service", "Backup", "OceanBaseLog", "OBProxyLog", "HostLog" } )@Parameter(description = "告警范围") @Valid @RequestParam(value = "scope", required = false)  String scope,
    @Parameter(description = "告警对象") @Valid @RequestParam(value = "target", required = false)  List<String> alarmTargets,
    @Parameter(description = "告警类型") @Valid @RequestParam(value = "alarmType", required = false)  String alarmType,
    @Schema(allowableValues = { "1", "2", "3", "4", "5" } )@Parameter(description = "告警等级 [1~5] [Down, Critical, Alert, Caution, Info]") @Valid @RequestParam(value = "level", required = false)  List<Integer> level,
    @Schema(allowableValues = "Active, Inactive, Silenced, Inhibited") @Parameter(description = "告警状态") @Valid @RequestParam(value = "status", required = false)  List<String> status,
    @Parameter(description = "告警触发起始时间") @Valid @RequestParam(value = "activeAtStart", required = false) OffsetDateTime activeAtStart,
    @Parameter(description = "告警触发截止时间") @Valid @RequestParam(value = "activeAtEnd", required = false) OffsetDateTime activeAtEnd,
    @Parameter(description = "关键字匹配") @Valid @RequestParam(value = "keyword", required = false)  String keyword

) {
        // fixPageNo turns a null or raw page into the value the search expects; it runs after
        // validation, so Min only constrains what the caller sent.
        page = pageCalcForLargeScale.fixPageNo(page);
        if (size == null) {
            size = 2000;
        }
        // Each status string is converted with OcpAlarmStatus.fromValue. With no status parameter
        // the list stays empty rather than null, so the condition always carries a list.
        List<OcpAlarmStatus> alarmStatuses = new ArrayList<>();
        if (!CollectionUtils.isEmpty(status)) {
            for (String alarmStatus : status) {
                alarmStatuses.add(OcpAlarmStatus.fromValue(alarmStatus));
            }
        }
        // appType and scope go through fromValue even when absent, and needStatistic is always
        // true. targetJson and alarmGroupIds, which the active and history endpoints accept, are
        // not part of this condition.
        EventSearchCondition searchCondition = EventSearchCondition.builder()
                .appType(OcpAppType.fromValue(appType))
                .alarmType(alarmType)
                .needStatistic(true)
                .scope(OcpAlarmScope.fromValue(scope))
                .levels(level)
                .statuses(alarmStatuses)
                .activeAtStart(activeAtStart)
                .activeAtEnd(activeAtEnd)
                .alarmTargets(alarmTargets)
                .keyword(keyword)
                .build();
        // Page and size are passed apart from the condition, unlike the Pageable-based listings
        // below.
        OcpAlarms ocpAlarms = ocpAlarmSearchService.search(page, size, searchCondition);
        OcpAlarmsResponse response =
                OcpAlarmDtoBuilder.buildSuccess(new OcpAlarmsResponse()).data(ocpAlarms);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Resolves one alarm manually and needs ALARM:CREATE. RequestBody defaults to required, so the
     * body must be present, but only its comment reaches the service; the response carries no
     * data.
     */
    @ApiOperation(
            summary = "主动恢复告警",
            description = "访问权限: ALARM:CREATE",
            tags = "template"
    )
    @RequestMapping(value = "/alarm/alarms/{id}/resolve",
                    produces = "application/json",
                    method = RequestMethod.POST
    )
    @PreAuthorize("hasPermit('ALARM:CREATE')")
    public NoDataResponse resolveAlarm(
            @Parameter(description = "告警事件ID",required = true) @PathVariable("id") Long id,
            @Parameter(description = "恢复告警body") @RequestBody ResolveAlarmRequest request) {
        // The alarm id comes from the path; the service alone decides what resolving means for an
        // alarm that is already resolved or missing.
        ocpAlarmService.resolveAlarm(id, request.getComment());
        return ResponseBuilder.noData();
    }

    /**
     * Lists current alarms through a Spring Pageable instead of page and size integers. Without
     * paging parameters it returns 10 items sorted by id, newest id first. Compared with
     * fetchAlarms the condition also carries targetJson and alarmGroupIds.
     */
    @Published(since = "4.2.1")
    @ApiOperation(
            summary = "获取当前告警",
            description = "访问权限: ALARM:READ",
            tags = "alarm"
    )
    @GetMapping(value = "/alarm/alarms/actived",
        produces = "application/json")
    @PreAuthorize("hasPermit('ALARM:READ')")
    public PaginatedResponse<OcpAlarm> fetchActivedAlarms(
            @Schema(allowableValues = { "OceanBase", "OMS", "OCP", "OBProxy", "Log", "ODP" } )@Parameter(description = "应用类别（告警来源）") @Valid @RequestParam(value = "appType", required = false)  String appType,
            @Schema(allowableValues = { "Cluster", "Tenant", "Host", "Service", "Backup", "OceanBaseLog", "OBProxyLog", "HostLog" } )@Parameter(description = "告警范围") @Valid @RequestParam(value = "scope", required = false)  String scope,
            @Parameter(description = "告警对象") @Valid @RequestParam(value = "target", required = false)  List<String> alarmTargets,
            @Parameter(description = "告警对象") @Valid @RequestParam(value = "targetJson", required = false)  String targetJson,
            @Parameter(description = "告警类型") @Valid @RequestParam(value = "alarmType", required = false)  String alarmType,
            @Schema(allowableValues = { "1", "2", "3", "4", "5" } )@Parameter(description = "告警等级 [1~5] [Down, Critical, Alert, Caution, Info]") @Valid @RequestParam(value = "level", required = false)  List<Integer> level,
            @Parameter(description = "告警分组ID") @Valid @RequestParam(value = "alarmGroupIds", required = false)  List<Long> alarmGroupIds,
            @Schema(allowableValues = "Active, Inactive, Silenced, Inhibited") @Parameter(description = "告警状态") @Valid @RequestParam(value = "status", required = false)  List<String> status,
            @Parameter(description = "告警触发起始时间") @Valid @RequestParam(value = "activeAtStart", required = false) OffsetDateTime activeAtStart,
            @Parameter(description = "告警触发截止时间") @Valid @RequestParam(value = "activeAtEnd", required = false) OffsetDateTime activeAtEnd,
            @Parameter(description = "关键字匹配") @Valid @RequestParam(value = "keyword", required = false)  String keyword,
            @Parameter(hidden = true) @PageableDefault(size = 10, sort = "id",  direction = Sort.Direction.DESC) Pageable pageable) {
        // Same status conversion as fetchAlarms; no extra statuses are added for the active
        // listing.
        List<OcpAlarmStatus> alarmStatuses = new ArrayList<>();
        if (!CollectionUtils.isEmpty(status)) {
            for (String alarmStatus : status) {
                alarmStatuses.add(OcpAlarmStatus.fromValue(alarmStatus));
            }
        }
        EventSearchCondition searchCondition = EventSearchCondition.builder()
                .appType(OcpAppType.fromValue(appType))
                .alarmType(alarmType)
                .needStatistic(true)
                .scope(OcpAlarmScope.fromValue(scope))
                .levels(level)
                .statuses(alarmStatuses)
                .activeAtStart(activeAtStart)
                .activeAtEnd(activeAtEnd)
                .alarmTargets(alarmTargets)
                .targetJson(targetJson)
                .keyword(keyword)
                .alarmGroupIds(alarmGroupIds)
                .build();
        // The service takes the Pageable itself, and its result goes straight to
        // ResponseBuilder.paginated to form the paged envelope.
        return ResponseBuilder.paginated(ocpAlarmSearchService.searchActivedAlarms(searchCondition, pageable));
    }


    /**
     * Takes the same filters as fetchActivedAlarms with a Pageable that keeps Spring's default
     * page size of 10 and sorts by id descending; one status is widened before the search.
     */
    @Published(since = "4.2.1")
    @ApiOperation(
            summary = "获取告警历史",
            description = "访问权限: ALARM:READ",
            tags = "alarm"
    )
    @GetMapping(value = "/alarm/alarms/history",
        produces = "application/json")
    @PreAuthorize("hasPermit('ALARM:READ')")
    public PaginatedResponse<OcpAlarm> fetchHistoryAlarms(
            @Schema(allowableValues = { "OceanBase", "OMS", "OCP", "OBProxy", "Log", "ODP" } )@Parameter(description = "应用类别（告警来源）") @Valid @RequestParam(value = "appType", required = false)  String appType,
            @Schema(allowableValues = { "Cluster", "Tenant", "Host", "Service", "Backup", "OceanBaseLog", "OBProxyLog", "HostLog" } )@Parameter(description = "告警范围") @Valid @RequestParam(value = "scope", required = false)  String scope,
            @Parameter(description = "告警对象") @Valid @RequestParam(value = "target", required = false)  List<String> alarmTargets,
            @Parameter(description = "告警对象json") @Valid @RequestParam(value = "targetJson", required = false)  String targetJson,
            @Parameter(description = "告警类型") @Valid @RequestParam(value = "alarmType", required = false)  String alarmType,
            @Schema(allowableValues = { "1", "2", "3", "4", "5" } )@Parameter(description = "告警等级 [1~5] [Down, Critical, Alert, Caution, Info]") @Valid @RequestParam(value = "level", required = false)  List<Integer> level,
            @Parameter(description = "告警分组ID") @Valid @RequestParam(value = "alarmGroupIds", required = false)  List<Long> alarmGroupIds,
            @Schema(allowableValues = "Active, Inactive, Silenced, Inhibited") @Parameter(description = "告警状态") @Valid @RequestParam(value = "status", required = false)  List<String> status,
            @Parameter(description = "告警触发起始时间") @Valid @RequestParam(value = "activeAtStart", required = false) OffsetDateTime activeAtStart,
            @Parameter(description = "告警触发截止时间") @Valid @RequestParam(value = "activeAtEnd", required = false) OffsetDateTime activeAtEnd,
            @Parameter(description = "关键字匹配") @Valid @RequestParam(value = "keyword", required = false)  String keyword,
            @Parameter(hidden = true) @PageableDefault(sort = "id", direction = Sort.Direction.DESC) Pageable pageable
    ) {
        List<OcpAlarmStatus> alarmStatuses = new ArrayList<>();
        if (!CollectionUtils.isEmpty(status)) {
            for (String alarmStatus : status) {
                alarmStatuses.add(OcpAlarmStatus.fromValue(alarmStatus));
                // Asking for the inactive status also adds EXPIRED, so expired alarms show in
                // history under the inactive filter. Passing INACTIVE's value and then one other
                // status yields three entries: INACTIVE, EXPIRED, then the other. The check is an
                // exact, case-sensitive equals on the raw string, so only INACTIVE's exact value
                // adds EXPIRED.
                if (OcpAlarmStatus.INACTIVE.getValue().equals(alarmStatus)) {
                    alarmStatuses.add(OcpAlarmStatus.EXPIRED);
                }
            }
        }
        // Built the same way as in fetchActivedAlarms; only the status list above and the search
        // method differ.
        EventSearchCondition searchCondition = EventSearchCondition.builder()
                .appType(OcpAppType.fromValue(appType))
                .alarmType(alarmType)
                .needStatistic(true)
                .scope(OcpAlarmScope.fromValue(scope))
                .levels(level)
                .statuses(alarmStatuses)
                .activeAtStart(activeAtStart)
                .activeAtEnd(activeAtEnd)
                .alarmTargets(alarmTargets)
                .targetJson(targetJson)
                .keyword(keyword)
                .alarmGroupIds(alarmGroupIds)
                .build();
        // History is searched through its own service method, so active and historic alarms come
        // from separate searches.
        return ResponseBuilder.paginated(ocpAlarmSearchService.searchHistoryAlarms(searchCondition, pageable));
    }


    /**
     * Lists filters with page at least 1 and size in 1..1000. Unlike the event listings, the app
     * type and scope stay strings in QueryAlarmFilterRequest, and status binds directly to the
     * AlarmFilterStatus enum.
     */
    @ApiOperation(
            summary = "获取告警屏蔽",
            description = "访问权限: ALARM:READ",
            tags = "filter"
    )
    @ApiResponses(value = { 
        @ApiResponse(responseCode = "200", description = "matched filters"),         
        @ApiResponse(responseCode = "200", description = "error") })
    @RequestMapping(value = "/alarm/filters",
        produces = {"application/json"},
        method = RequestMethod.GET
        )
    @PreAuthorize("hasPermit('ALARM:READ')")
    public ResponseEntity<OcpAlarmFiltersResponse> fetchAlarmFilters(
    @Min(1l)@Parameter(description = "起始页码") @Valid @RequestParam(value = "page", required = false) Integer page,
    @Min(1l) @Max(1000l) @Parameter(description = "分页数量") @Valid @RequestParam(value = "size", required = false)  Integer size,
    @Schema(allowableValues = { "OceanBase", "OMS", "OCP", "OBProxy", "Log", "ODP" } )@Parameter(description = "应用类别（告警来源）") @Valid @RequestParam(value = "appType", required = false)  String appType,
    @Schema(allowableValues = { "Cluster", "Tenant", "Host", "Service", "Backup", "OceanBaseLog", "OBProxyLog", "HostLog" } )@Parameter(description = "告警范围") @Valid @RequestParam(value = "scope", required = false)  String scope,
    @Schema(allowableValues = { "VALID", "EXPIRED" } )@Parameter(description = "状态") @Valid @RequestParam(value = "status", required = false)  OcpAlarmFilter.AlarmFilterStatus status,
    @Parameter(description = "创建人") @Valid @RequestParam(value = "createdBy", required = false)  String createdBy,
    @Parameter(description = "告警对象") @Valid @RequestParam(value = "target", required = false)  List<String> targets,
    @Parameter(description = "告警对象json") @Valid @RequestParam(value = "targetJson", required = false)  String targetJson,
    @Parameter(description = "关键字匹配") @Valid @RequestParam(value = "keyword", required = false)  String keyword

) {
        // Both values are normalised here, after validation, so null page or size from the caller
        // is replaced by the calculator's defaults.
        page = pageCalcForLargeScale.fixPageNo(page);
        size = pageCalcForLargeScale.fixPageSize(size);
        // Absent filters stay null in the request object; the service decides whether a null field
        // means no restriction.
        QueryAlarmFilterRequest req = QueryAlarmFilterRequest.builder()
                .appType(appType)
                .scope(scope)
                .createdBy(createdBy)
                .keyword(keyword)
                .targets(targets)
                .targetJson(targetJson)
                .status(status)
                .build();
        OcpAlarmFilters ocpAlarmFilters = ocpAlarmFilterService.fetch(req, page, size);
        OcpAlarmFiltersResponse response =
            OcpAlarmDtoBuilder.buildSuccess(new OcpAlarmFiltersResponse()).data(ocpAlarmFilters);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * PermitAll, so listing groups checks no permission, while getAlarmGroup requires ALARM:READ.
     * Paging uses the static-config calculator, and size is capped at 200.
     */
    @ApiOperation(
            summary = "获取告警分组",
            description = "获取告警分组",
            tags = "group"
    )
    @RequestMapping(value = "/alarm/groups",
        produces = {"application/json"},
        method = RequestMethod.GET
        )
    @PermitAll
    public ResponseEntity<OcpAlarmGroupsResponse> fetchAlarmGroups(
    @Min(1l)@Parameter(description = "起始页码") @Valid @RequestParam(value = "page", required = false) Integer page,
    @Min(1l) @Max(200l) @Parameter(description = "分页数量") @Valid @RequestParam(value = "size", required = false)  Integer size

) {
        // Page and size are both normalised by the static-config calculator, the only place in
        // this class that uses it.
        page = pageCalcForStaticConfig.fixPageNo(page);
        size = pageCalcForStaticConfig.fixPageSize(size);
        OcpAlarmGroups ocpAlarmGroups =
            ocpAlarmGroupService.fetch(page, size);
        OcpAlarmGroupsResponse response =
            OcpAlarmDtoBuilder.buildSuccess(new OcpAlarmGroupsResponse()).data(ocpAlarmGroups);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Lists rules with page at least 1 and size in 1..1000 when given. The filters map onto
     * QueryAlarmRuleReq as raw strings, lists and nullable booleans.
     */
    @ApiOperation(
            summary = "获取告警规则",
            description = "访问权限: ALARM:READ",
            tags = "rule"
    )
    @RequestMapping(value = "/alarm/rules",
        produces = {"application/json"},
        method = RequestMethod.GET
        )
    @PreAuthorize("hasPermit('ALARM:READ')")
    public ResponseEntity<OcpAlarmRulesResponse> fetchAlarmRules(
    @Min(1l)@Parameter(description = "起始页码") @Valid @RequestParam(value = "page", required = false) Integer page,
    @Min(1l) @Max(1000l) @Parameter(description = "分页数量") @Valid @RequestParam(value = "size", required = false)  Integer size,
    @Schema(allowableValues = { "OceanBase", "OMS", "OCP", "OBProxy", "Log", "ODP" } )@Parameter(description = "应用类别（告警来源）") @Valid @RequestParam(value = "appType", required = false)  String appType,
    @Schema(allowableValues = { "Cluster", "Tenant", "Host", "Service", "Backup", "OceanBaseLog", "OBProxyLog", "HostLog" } )@Parameter(description = "告警范围") @Valid @RequestParam(value = "scope", required = false)  String scope,
    @Parameter(description = "告警对象") @Valid @RequestParam(value = "target", required = false)  List<String> targets,
    @Parameter(description = "告警对象json") @Valid @RequestParam(value = "targetJson", required = false)  String targetJson,
    @Schema(allowableValues = { "1, 2, 3, 4, 5" } ) @Parameter(description = "告警等级 [1~5] [Down, Critical, Alert, Caution, Info]") @Valid @RequestParam(value = "level", required = false)  List<Integer> levels,
    @Parameter(description = "关键字匹配") @Valid @RequestParam(value = "keyword", required = false)  String keyword,
    @Parameter(description = "是否启用") @Valid @RequestParam(value = "isEnabled", required = false)  Boolean isEnabled,
    @Parameter(description = "是否内置规则") @Valid @RequestParam(value = "isBuildIn", required = false)  Boolean isBuildIn

) {
        page = pageCalcForLargeScale.fixPageNo(page);
        // The default of 2000 is set after validation, so it exceeds the 1000 that Max allows a
        // caller to request; validation only ever sees the caller's own value.
        if (size == null) {
            size = 2000;
        }
        // isBuildIn and isEnabled stay null when absent and are passed on unchanged, leaving the
        // service to treat null as either value.
        QueryAlarmRuleReq req = QueryAlarmRuleReq.builder()
                .appType(appType)
                .scope(scope)
                .targets(targets)
                .targetJson(targetJson)
                .levels(levels)
                .keyword(keyword)
                .isBuildIn(isBuildIn)
                .isEnabled(isEnabled)
                .build();
        OcpAlarmRules ocpAlarmRules = ocpAlarmRuleService.queryAlarmRules(req, page, size);

        OcpAlarmRulesResponse response =
            OcpAlarmDtoBuilder.buildSuccess(new OcpAlarmRulesResponse()).data(ocpAlarmRules);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Returns the created template through ResponseBuilder.single rather than a ResponseEntity.
     * The body has no Valid annotation, so bean constraints on OcpAlarmTemplate are not checked at
     * this layer.
     */
    @ApiOperation(
            summary = "创建告警模板",
            description = "访问权限: ALARM:CREATE",
            tags = "template"
    )
    @RequestMapping(value = "/alarm/templates",
                    produces = "application/json",
                    method = RequestMethod.POST)
    @PreAuthorize("hasPermit('ALARM:CREATE')")
    public SuccessResponse<OcpAlarmTemplate> createAlarmTemplate(
            @Parameter(description = "告警模板") @RequestBody OcpAlarmTemplate template) {
        OcpAlarmTemplate created = ocpAlarmTemplateService.createAlarmTemplate(template);
        return ResponseBuilder.single(created);
    }

    /**
     * Updates a template under ALARM:CREATE, the same permission used for creating templates, and
     * returns the updated template from the service.
     */
    @ApiOperation(
            summary = "更新告警模板",
            description = "访问权限: ALARM:CREATE",
            tags = "template"
    )
    @RequestMapping(value = "/alarm/templates/{id}",
                    produces = "application/json",
                    method = RequestMethod.PUT
    )
    @PreAuthorize("hasPermit('ALARM:CREATE')")
    public SuccessResponse<OcpAlarmTemplate> updateAlarmTemplate(
            @Parameter(description = "告警模板ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "告警模板") @RequestBody OcpAlarmTemplate template) {
        // The path id overwrites any id in the body before the service call, so the URL alone
        // decides which template is updated.
        template.setId(id);
        OcpAlarmTemplate updated = ocpAlarmTemplateService.updateAlarmTemplate(template);
        return ResponseBuilder.single(updated);
    }

    /**
     * Deletes a template by id under ALARM:DELETE and answers with the shared empty success
     * payload.
     */
    @ApiOperation(
            summary = "删除告警模板",
            description = "访问权限: ALARM:DELETE",
            tags = "template"
    )
    @RequestMapping(value = "/alarm/templates/{id}",
                    produces = "application/json",
                    method = RequestMethod.DELETE
    )
    @PreAuthorize("hasPermit('ALARM:DELETE')")
    public ResponseEntity<OcpSuccessResponse> deleteAlarmTemplate(
            @Parameter(description = "ID",required = true) @PathVariable("id") Long id
    ) {
        ocpAlarmTemplateService.deleteAlarmTemplate(id);
        OcpSuccessResponse response = OcpAlarmDtoBuilder.buildSuccess();
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Passes the template id and the list held by AlarmTargets to the service, then echoes the
     * template it returns, so the caller sees the targets as the service stored them.
     */
    @ApiOperation(
            summary = "设置告警模板的告警对象",
            description = "访问权限: ALARM:CREATE",
            tags = "template")
    @RequestMapping(value = "/alarm/templates/{id}/targets",
                    produces = "application/json",
                    method = RequestMethod.POST
    )
    @PreAuthorize("hasPermit('ALARM:CREATE')")
    public SuccessResponse<OcpAlarmTemplate> setAlarmTemplateTargets(
            @Parameter(description = "ID",required = true) @PathVariable("id") Long id,
            @Parameter(description = "告警对象") @RequestBody AlarmTargets alarmTargets
    ) {
        OcpAlarmTemplate template = ocpAlarmTemplateService.setAlarmTemplateTargets(id, alarmTargets.getAlarmTargets());
        return ResponseBuilder.single(template);
    }

    /**
     * Sets a template's status from the enabled flag of UpdateStatusRequest and returns the
     * template as the service leaves it.
     */
    @ApiOperation(
            summary = "设置告警模板的状态",
            description = "访问权限: ALARM:CREATE",
            tags = "template")
    @RequestMapping(value = "/alarm/templates/{id}/status",
                    produces = "application/json",
                    method = RequestMethod.POST
    )
    @PreAuthorize("hasPermit('ALARM:CREATE')")
    public SuccessResponse<OcpAlarmTemplate> setAlarmTemplateStatus(
            @Parameter(description = "ID",required = true) @PathVariable("id") Long id,
            @Parameter(description = "是否启用") @RequestBody UpdateStatusRequest request
    ) {
        // Only getEnabled() is read from the body; a null flag is handed to the service as is.
        OcpAlarmTemplate template = ocpAlarmTemplateService.setAlarmTemplateStatus(id, request.getEnabled());
        return ResponseBuilder.single(template);
    }

    /**
     * Fetches one template by id under ALARM:READ; how a missing id is reported is up to the
     * service.
     */
    @ApiOperation(summary = "获取告警模版详情", description = "访问权限: ALARM:READ", tags = "template")
    @RequestMapping(value = "/alarm/templates/{id}",
                    produces = "application/json",
                    method = RequestMethod.GET)
    @PreAuthorize("hasPermit('ALARM:READ')")
    public SuccessResponse<OcpAlarmTemplate> getAlarmTemplate(
            @Parameter(description = "ID",required = true) @PathVariable("id") Long id) {
        OcpAlarmTemplate template = ocpAlarmTemplateService.getAlarmTemplate(id);
        return ResponseBuilder.single(template);
    }

    /**
     * The service returns every matching template as one list, which is then sliced in memory, so
     * each call loads the full filtered set whatever page is requested. The Pageable defaults to
     * Integer.MAX_VALUE items per page, which puts every match on a single page when the caller
     * sends no size.
     */
    @ApiOperation(
            summary = "获取告警模板列表",
            description = "访问权限: ALARM:READ",
            tags = "template")
    @RequestMapping(value = "/alarm/templates", produces = "application/json", method = RequestMethod.GET)
    @PreAuthorize("hasPermit('ALARM:READ')")
    public PaginatedResponse<OcpAlarmTemplate> getAlarmTemplates(
            @Schema(allowableValues = { "OceanBase", "OMS", "OCP", "OBProxy", "Log", "ODP" } )@Parameter(description = "应用类别（告警来源）") @Valid @RequestParam(value = "appType", required = false)  String appType,
            @Parameter(description = "关键字匹配") @Valid @RequestParam(value = "keyword", required = false)  String keyword,
            @Parameter(description = "是否启用") @Valid @RequestParam(value = "isEnabled", required = false)  Boolean isEnabled,
            @Parameter(description = "是否内置规则") @Valid @RequestParam(value = "isBuiltIn", required = false)  Boolean isBuiltIn,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id",  direction = Sort.Direction.DESC) Pageable pageable) {
        // The query parameters are isEnabled and isBuiltIn, mapped to enabled and builtIn on the
        // request; the rule list spells its flag isBuildIn instead.
        QueryAlarmTemplateReq req = QueryAlarmTemplateReq.builder()
                .appType(appType)
                .keyword(keyword)
                .builtIn(isBuiltIn)
                .enabled(isEnabled)
                .build();
        List<OcpAlarmTemplate> alarmTemplates = ocpAlarmTemplateService.queryAlarmTemplates(req);
        // PaginationUtils.paging receives the Pageable's page number and size, and its result
        // supplies both the page contents and the CustomPage metadata. With 25 matches and a page
        // size of 10, all 25 are loaded and only the requested ten or fewer are returned.
        PaginatedResult<OcpAlarmTemplate> result = PaginationUtils.paging(alarmTemplates, pageable.getPageNumber(), pageable.getPageSize());
        // The page metadata comes from the in-memory result, not from a database page, so totals
        // reflect the filtered list length.
        return ResponseBuilder.paginated(result.contents(), CustomPage.fromResult(result));
    }

    /**
     * Returns one alarm by id from getAlarmOrRecord, wrapped in the success DTO with status 200.
     */
    @Published(since = "2.5.0")
    @ApiOperation(
            summary = "获取单个告警事件",
            description = "访问权限: ALARM:READ",
            tags = "event"
    )
    @GetMapping(value = "/alarm/alarms/{id}",
        produces = {"application/json"}
        )
    @PreAuthorize("hasPermit('ALARM:READ')")
    public ResponseEntity<OcpAlarmResponse> getAlarm(
        @Parameter(description = "ID",required=true) @PathVariable("id") Long id
        ) {
        OcpAlarm alarm = ocpAlarmService.getAlarmOrRecord(id);
        OcpAlarmResponse response =
            OcpAlarmDtoBuilder.buildSuccess(new OcpAlarmResponse()).data(alarm);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Pages the state-change records of one alarm; by default 200 per page, newest id first, with
     * the Pageable passed straight to the service.
     */
    @ApiOperation(
            summary = "获取告警事件的状态变化记录",
            description = "访问权限: ALARM:READ",
            tags = "event"
    )
    @GetMapping(value = "/alarm/alarms/{id}/records",
            produces = {"application/json"}
    )
    @PreAuthorize("hasPermit('ALARM:READ')")
    public PaginatedResponse<AlarmRecord> getAlarmRecords(
            @Parameter(description = "ID",required=true) @PathVariable("id") Long id,
            @Parameter(hidden = true) @PageableDefault(size = 200, sort = "id",  direction = Sort.Direction.DESC) Pageable pageable
    ) {
        return ResponseBuilder.paginated(ocpAlarmService.getAlarmRecords(id, pageable));
    }


    /**
     * Lists the notifications sent for one alarm. The channel id, level and status arrive as plain
     * strings and are not converted or checked here; default paging is 200 per page sorted by id
     * descending.
     */
    @ApiOperation(
            summary = "获取告警事件的告警消息记录",
            description = "访问权限: ALARM:READ",
            tags = "event"
    )
    @GetMapping(
            value = "/alarm/alarms/{id}/notifications",
            produces = "application/json"
    )
    @PreAuthorize("hasPermit('ALARM:READ')")
    public PaginatedResponse<OcpNotification> getAlarmNotifications(
            @Parameter(description = "告警ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "告警通道id") @RequestParam(value = "channelId", required = false) String channelId,
            @Parameter(description = "告警等级") @RequestParam(value = "level", required = false) String level,
            @Parameter(description = "告警状态") @RequestParam(value = "status", required = false) String status,
            @Parameter(hidden = true) @PageableDefault(size = 200, sort = "id", direction = Sort.Direction.DESC) Pageable pageable
    ) {
        // The alarm id from the path is always set in the request, while the optional filters stay
        // null when absent.
        QueryAlarmNotificationRequest req = QueryAlarmNotificationRequest.builder()
                .alarmId(id)
                .channelId(channelId)
                .level(level)
                .status(status)
                .build();
        return ResponseBuilder.paginated(ocpAlarmNotificationService.fetchByAlarmId(req, pageable));
    }

    /**
     * Reads one filter by id under ALARM:READ and wraps it in the success DTO.
     */
    @ApiOperation(
            summary = "获取单个告警屏蔽",
            description = "访问权限: ALARM:READ",
            tags = "filter"
    )
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "filter"),
        @ApiResponse(responseCode = "200", description = "error") })
    @RequestMapping(value = "/alarm/filters/{id}",
        produces = {"application/json"},
        method = RequestMethod.GET
        )
    @PreAuthorize("hasPermit('ALARM:READ')")
    public ResponseEntity<OcpAlarmFilterResponse> getAlarmFilter(
        @Parameter(description = "ID",required=true) @PathVariable("id") Long id
        ) {
        OcpAlarmFilter ocpAlarmFilter = ocpAlarmFilterService.get(id);
        OcpAlarmFilterResponse response =
            OcpAlarmDtoBuilder.buildSuccess(new OcpAlarmFilterResponse()).data(ocpAlarmFilter);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Reads one group by id. Unlike the group list, which is PermitAll, this needs ALARM:READ.
     */
    @ApiOperation(
            summary = "获取单个告警分组",
            description = "访问权限: ALARM:READ",
            tags = "group"
    )
    @RequestMapping(value = "/alarm/groups/{id}",
        produces = {"application/json"},
        method = RequestMethod.GET
        )
    @PreAuthorize("hasPermit('ALARM:READ')")
    public ResponseEntity<OcpAlarmGroupResponse> getAlarmGroup(
        @Parameter(description = "ID",required=true) @PathVariable("id") Long id
        ) {
        OcpAlarmGroup ocpAlarmGroup = ocpAlarmGroupService.get(id);
        OcpAlarmGroupResponse response =
            OcpAlarmDtoBuilder.buildSuccess(new OcpAlarmGroupResponse()).data(ocpAlarmGroup);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Looks up a rule by alarm type. The optional alarmTemplateId, null when absent, is passed
     * with it to getByAlarmTypeWithGroupName, whose result includes the group name.
     */
    @ApiOperation(
            summary = "获取单个告警规则",
            description = "访问权限: ALARM:READ",
            tags = "rule"
    )
    @RequestMapping(value = "/alarm/rules/{alarmType}",
        produces = {"application/json"},
        method = RequestMethod.GET
        )
    @PreAuthorize("hasPermit('ALARM:READ')")
    public ResponseEntity<OcpAlarmRuleResponse> getAlarmRule(
        @Parameter(description = "告警类型",required=true) @PathVariable("alarmType") String alarmType,
        @Parameter(description = "告警模板Id") @RequestParam(value="alarmTemplateId", required = false) Long alarmTemplateId
        ) {
        OcpAlarmRule ocpAlarmRule = ocpAlarmRuleService.getByAlarmTypeWithGroupName(alarmType, alarmTemplateId);
        OcpAlarmRuleResponse response =
            OcpAlarmDtoBuilder.buildSuccess(new OcpAlarmRuleResponse()).data(ocpAlarmRule);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Sends a test message right away using the channel configuration in the request, without
     * reading a stored channel. The OcpTestNotification returned by the sender becomes the
     * response data, so the caller sees the sender's result in the body.
     */
    @ApiOperation(
            summary = "发送测试通知",
            description = "访问权限: ALARM:CREATE",
            tags = "notification"
    )
    @RequestMapping(value = "/alarm/notifications/_test",
        produces = {"application/json"},
        consumes = {"application/json"},
        method = RequestMethod.POST
        )
    @PreAuthorize("hasPermit('ALARM:CREATE')")
    public ResponseEntity<OcpTestNotificationResponse> testNotification(
        @Parameter(description = "The channel configuration and notification to send.") @Valid @RequestBody OcpTestNotificationRequest body

) {
        OcpTestNotification notificationResponse = notificationSender.send(body.getChannel(), body.getTestNotification());
        OcpTestNotificationResponse response =
            OcpAlarmDtoBuilder.buildSuccess(new OcpTestNotificationResponse()).data(notificationResponse);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Updates a filter under ALARM:UPDATE after bean validation of the body.
     */
    @ApiOperation(
            summary = "更新告警屏蔽",
            description = "访问权限: ALARM:UPDATE",
            tags = "filter"
    )
    @ApiResponses(value = { 
        @ApiResponse(responseCode = "200", description = "updated filter"),         
        @ApiResponse(responseCode = "200", description = "error") })
    @RequestMapping(value = "/alarm/filters/{id}",
        produces = {"application/json"},
        consumes = {"application/json"},
        method = RequestMethod.PUT
        )
    @PreAuthorize("hasPermit('ALARM:UPDATE')")
    public ResponseEntity<OcpAlarmFilterResponse> updateAlarmFilter(
        @Parameter(description = "ID",required=true) @PathVariable("id") Long id,
        @Parameter(description = "The filter to update.") @Valid @RequestBody OcpAlarmFilter body

) {
        // The path id overwrites any id in the body, so a body id for another filter is ignored
        // and only the URL picks the target.
        body.setId(id);  
        OcpAlarmFilter filterUpdated =  ocpAlarmFilterService.update(body);
        OcpAlarmFilterResponse response =
            OcpAlarmDtoBuilder.buildSuccess(new OcpAlarmFilterResponse()).data(filterUpdated);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Updates a group under ALARM:UPDATE, following the same overwrite-then-delegate pattern as
     * updateAlarmFilter.
     */
    @ApiOperation(
            summary = "更新告警分组",
            description = "访问权限: ALARM:UPDATE",
            tags = "group"
    )
    @RequestMapping(value = "/alarm/groups/{id}",
        produces = {"application/json"},
        consumes = {"application/json"},
        method = RequestMethod.PUT
        )
    @PreAuthorize("hasPermit('ALARM:UPDATE')")
    public ResponseEntity<OcpAlarmGroupResponse> updateAlarmGroup(
        @Parameter(description = "ID",required=true) @PathVariable("id") Long id,
        @Parameter(description = "The group to update.") @Valid @RequestBody OcpAlarmGroup body

) {
        // Copying the path id into the body before the call makes the URL decide which group the
        // service updates.
        body.setId(id);  
        OcpAlarmGroup groupUpdated =  ocpAlarmGroupService.update(body);
        OcpAlarmGroupResponse response =
            OcpAlarmDtoBuilder.buildSuccess(new OcpAlarmGroupResponse()).data(groupUpdated);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }


    /**
     * Updates a rule identified by its alarm type rather than a numeric id.
     */
    @ApiOperation(
            summary = "更新告警规则",
            description = "访问权限: ALARM:UPDATE",
            tags = "rule"
    )
    @RequestMapping(value = "/alarm/rules/{alarmType}",
        produces = {"application/json"},
        consumes = {"application/json"},
        method = RequestMethod.PUT
        )
    @PreAuthorize("hasPermit('ALARM:UPDATE')")
    public ResponseEntity<OcpAlarmRuleResponse> updateAlarmRule(
        @Parameter(description = "告警类型",required=true) @PathVariable("alarmType") String alarmType,
        @Parameter(description = "The rule to update.") @Valid @RequestBody OcpAlarmRule body

) {
        // The alarm type from the path replaces the one in the body, so a rule cannot be renamed
        // to another type through this endpoint.
        body.setAlarmType(alarmType);
        OcpAlarmRule ruleUpdated =  ocpAlarmRuleService.update(body);
        OcpAlarmRuleResponse response =
            OcpAlarmDtoBuilder.buildSuccess(new OcpAlarmRuleResponse()).data(ruleUpdated);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Lists channels under ALARM:READ. createAtOrderBy is passed to the service as a raw string
     * next to a Pageable that defaults to Integer.MAX_VALUE items sorted by id descending, so with
     * no paging parameters every channel comes back on one page.
     */
    @ApiOperation(summary = "获取通道", description = "获取通道", tags="channel")
    @RequestMapping(value = "/alarm/channels",
        produces = {"application/json"},
        method = RequestMethod.GET
    )
    @PreAuthorize("hasPermit('ALARM:READ')")
    public PaginatedResponse<OcpChannel> fetchAlarmChannels(
            @Parameter(description = "创建时间排序") @RequestParam(value = "createAtOrderBy", required = false) String createAtOrderBy,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id",  direction = Sort.Direction.DESC) Pageable pageable) {
        // The service returns a Spring Page, which ResponseBuilder.paginated turns into the paged
        // response.
        Page<OcpChannel> ocpChannels = ocpAlarmChannelService.fetch(createAtOrderBy, pageable);
        return ResponseBuilder.paginated(ocpChannels);
    }

    /**
     * Reads one channel through getShouldExists, so a missing id is handled inside that service
     * call rather than here.
     */
    @ApiOperation(
            summary = "获取单个通道",
            description = "访问权限: ALARM:READ",
            tags = "channel"
    )
    @RequestMapping(value = "/alarm/channels/{id}",
            produces = {"application/json"},
            method = RequestMethod.GET
    )
    @PreAuthorize("hasPermit('ALARM:READ')")
    public ResponseEntity<OcpChannelResponse> getAlarmChannel(
            @Parameter(description = "ID",required=true) @PathVariable("id") Long id
    ) {
        OcpChannel channel = ocpAlarmChannelService.getShouldExists(id);
        OcpChannelResponse response =
                OcpAlarmDtoBuilder.buildSuccess(new OcpChannelResponse()).data(channel);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Has no ApiOperation annotation, unlike the other handlers, but still needs ALARM:READ; it
     * returns the menu object built by the alarm service.
     */
    @RequestMapping(
            value = "/alarm/menus",
            produces = { "application/json" },
            method = RequestMethod.GET
    )
    @PreAuthorize("hasPermit('ALARM:READ')")
    public SuccessResponse<OcpAlarmMenu> fetchAlarmMenus() {
        OcpAlarmMenu channelEnabled = ocpAlarmService.fetchAlarmMenus();
        return ResponseBuilder.single(channelEnabled);
    }

    /**
     * Creates a subscription from a validated body under ALARM:CREATE and returns what the service
     * stored.
     */
    @ApiOperation(
            summary = "创建订阅配置",
            description = "访问权限: ALARM:CREATE",
            tags = "subscription"
    )
    @RequestMapping(
            value = "/alarm/subscriptions",
            produces = {"application/json"},
            consumes = {"application/json"},
            method = RequestMethod.POST
    )
    @PreAuthorize("hasPermit('ALARM:CREATE')")
    public ResponseEntity<OcpSubscriptionResponse> createSubscription(
            @Parameter(description = "The subscription to create.") @Valid @RequestBody OcpSubscription body
    ) {
        OcpSubscription subscription = ocpAlarmSubscriptionService.create(body);
        OcpSubscriptionResponse response =
                OcpAlarmDtoBuilder.buildSuccess(new OcpSubscriptionResponse()).data(subscription);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Deletes a subscription by id under ALARM:DELETE and answers with the shared empty success
     * payload.
     */
    @ApiOperation(
            summary = "删除订阅配置",
            description = "访问权限: ALARM:DELETE",
            tags = "subscription"
    )
    @RequestMapping(
            value = "/alarm/subscriptions/{id}",
            produces = {"application/json"},
            method = RequestMethod.DELETE
    )
    @PreAuthorize("hasPermit('ALARM:DELETE')")
    public ResponseEntity<OcpSuccessResponse> deleteSubscription(
            @Parameter(description = "ID",required=true) @PathVariable("id") Long id
    ) {
        ocpAlarmSubscriptionService.delete(id);
        OcpSuccessResponse response = OcpAlarmDtoBuilder.buildSuccess();
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Lists subscriptions with page at least 1 and size in 1..200. Both values are then normalised
     * by the large-scale calculator, not the static-config one that the group list uses with the
     * same 200 cap.
     */
    @ApiOperation(
            summary = "获取订阅配置",
            description = "访问权限: ALARM:READ",
            tags = "subscription"
    )
    @RequestMapping(
            value = "/alarm/subscriptions",
            produces = {"application/json"},
            method = RequestMethod.GET
    )
    @PreAuthorize("hasPermit('ALARM:READ')")
    public ResponseEntity<OcpSubscriptionsResponse> fetchSubscriptions(
            @Min(1l)@Parameter(description = "起始页码") @Valid @RequestParam(value = "page", required = false) Integer page,
            @Min(1l) @Max(200l) @Parameter(description = "分页数量") @Valid @RequestParam(value = "size", required = false)  Integer size,
            @Schema(allowableValues = { "OceanBase", "OMS", "OCP", "OBProxy", "Log", "ODP" } ) @Parameter(description = "应用类别（告警来源）") @Valid @RequestParam(value = "appType", required = false) String appType,
            @Schema(allowableValues = { "Cluster", "Tenant", "Host", "Service", "Backup", "OceanBaseLog", "OBProxyLog", "HostLog" } ) @Parameter(description = "告警范围") @Valid @RequestParam(value = "scope", required = false) String scope,
            @Parameter(description = "创建人") @Valid @RequestParam(value = "createdBy", required = false) String createdBy,
            @Parameter(description = "关键字匹配") @Valid @RequestParam(value = "keyword", required = false) String keyword,
            @Parameter(description = "来源类型") @Valid @RequestParam(value = "subscriptionType", required = false) OcpSubscriptionCondition.SubscriptionType subscriptionType,
            @Parameter(description = "是否启用") @Valid @RequestParam(value = "enabled", required = false)  Boolean enabled
) {
        page = pageCalcForLargeScale.fixPageNo(page);
        size = pageCalcForLargeScale.fixPageSize(size);
        // subscriptionType binds directly to its enum, and the other filters stay strings or a
        // nullable boolean; absent ones stay null.
        QueryAlarmSubscriptionRequest query = QueryAlarmSubscriptionRequest.builder()
                .appType(appType)
                .scope(scope)
                .createdBy(createdBy)
                .keyword(keyword)
                .enabled(enabled)
                .subscriptionType(subscriptionType)
                .build();
        OcpSubscriptions ocpSubscriptions =
            ocpAlarmSubscriptionService.fetch(query, page, size);
        OcpSubscriptionsResponse response =
            OcpAlarmDtoBuilder.buildSuccess(new OcpSubscriptionsResponse()).data(ocpSubscriptions);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Reads one subscription by id under ALARM:READ and wraps it in the success DTO.
     */
    @ApiOperation(
            summary = "获取单个订阅配置",
            description = "访问权限: ALARM:READ",
            tags = "subscription"
    )
    @RequestMapping(
            value = "/alarm/subscriptions/{id}",
            produces = {"application/json"},
            method = RequestMethod.GET
    )
    @PreAuthorize("hasPermit('ALARM:READ')")
    public ResponseEntity<OcpSubscriptionResponse> getSubscription(
            @Parameter(description = "ID",required=true) @PathVariable("id") Long id
    ) {
        OcpSubscription subscription = ocpAlarmSubscriptionService.get(id);
        OcpSubscriptionResponse response =
                OcpAlarmDtoBuilder.buildSuccess(new OcpSubscriptionResponse()).data(subscription);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Updates a subscription under ALARM:UPDATE after validating the body.
     */
    @ApiOperation(
            summary = "更新订阅配置",
            description = "访问权限: ALARM:UPDATE",
            tags = "subscription"
    )
    @RequestMapping(
            value = "/alarm/subscriptions/{id}",
            produces = {"application/json"},
            consumes = {"application/json"},
            method = RequestMethod.PUT
    )
    @PreAuthorize("hasPermit('ALARM:UPDATE')")
    public ResponseEntity<OcpSubscriptionResponse> updateSubscription(
            @Parameter(description = "ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "The subscription to update.") @Valid @RequestBody OcpSubscription body
    ) {
        // Unlike the filter and group updates, the id is passed to the service on its own and the
        // body is left unchanged, so matching it with the body is the service's job.
        OcpSubscription subscription = ocpAlarmSubscriptionService.update(id, body);
        OcpSubscriptionResponse response =
                OcpAlarmDtoBuilder.buildSuccess(new OcpSubscriptionResponse()).data(subscription);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Returns the labels usable in a filter, taken from either one alarm or a set of alarm types.
     */
    @ApiOperation(summary = "获取告警屏蔽标签", description = "访问权限: ALARM:READ")
    @GetMapping("/alarm/filters/labels")
    @PreAuthorize("hasPermit('ALARM:READ')")
    public IterableResponse<String> listFilterLabels(
            @Parameter(description = "告警id") @RequestParam(value = "alarmId", required = false) Long alarmId,
            @Parameter(description = "告警类型") @RequestParam(value = "alarmTypes", required = false) List<String> alarmTypes) {
        // Starting with an empty list means a request with neither parameter gets an empty
        // iterable rather than an error.
        List<String> labels = new ArrayList<>();
        // alarmId wins when both are given: alarmId=5 with alarmTypes=a,b asks only the alarm
        // service for alarm 5's labels and ignores the types. An empty alarmTypes list counts as
        // absent.
        if (alarmId != null) {
            labels = ocpAlarmService.listFilterLabels(alarmId);
        } else if (!CollectionUtils.isEmpty(alarmTypes)) {
            labels = ocpAlarmRuleService.listFilterLabels(alarmTypes);
        }
        return ResponseBuilder.iterable(labels);
    }

    /**
     * Returns the recover description for one alarm, built entirely by the alarm service.
     */
    @ApiOperation(summary = "获取告警恢复详情", description = "访问权限: ALARM:READ")
    @GetMapping("/alarm/alarms/{id}/recover")
    @PreAuthorize("hasPermit('ALARM:READ')")
    public SuccessResponse<AlarmRecoverDescription> getAlarmRecoverDescription(@Parameter(description = "告警id") @PathVariable Long id) {
        return ResponseBuilder.single(ocpAlarmService.getAlarmRecoverDescription(id));
    }

    /**
     * Streams an analysis of one alarm as server-sent events. AuditIgnore keeps it out of the
     * class-level audit, and it needs ASSISTANT:UPDATE rather than an ALARM permission. The Flux
     * from the service is returned without subscribing here, so the framework drives the stream
     * and each emitted string becomes one event.
     */
    @AuditIgnore
    @ApiOperation(summary = "智能解读告警", description = "智能解读告警，访问权限：ASSISTANT:UPDATE")
    @PostMapping(value = "/alarm/alarms/{id}/analyze", produces = "text/event-stream")
    @PreAuthorize("hasPermit('ASSISTANT:UPDATE')")
    public Flux<ServerSentEvent<String>> analyzeAlarm(@Parameter(description = "Alarm id", required = true) @PathVariable("id") Long alarmId,
                                                      @Parameter(description = "告警解读参数") @RequestBody AlarmAnalyzeParam param) {
        return ocpAlarmService.analyzeAlarm(alarmId,param);
    }

    /**
     * Wraps the overview service's list of active-alarm entries in an OcpAlarmOverviewActiveView
     * built here, since the service returns a bare list.
     */
    @ApiOperation(summary = "告警概览-活跃告警", description = "访问权限: ALARM:READ")
    @GetMapping("/alarm/overview/active")
    @PreAuthorize("hasPermit('ALARM:READ')")
    public SuccessResponse<OcpAlarmOverviewActiveView> getAlarmOverviewActive() {
        List<OcpAlarmOverviewSubTopInfo> topInfoList = iOcpAlarmOverviewService.getAlarmOverviewActiveInfo();
        OcpAlarmOverviewActiveView commonView = new OcpAlarmOverviewActiveView();
        commonView.setContents(topInfoList);
        return ResponseBuilder.single(commonView);
    }

    /**
     * Returns the configuration overview exactly as the overview service builds it.
     */
    @ApiOperation(summary = "告警概览-配置数据", description = "访问权限: ALARM:READ")
    @GetMapping("/alarm/overview/config")
    @PreAuthorize("hasPermit('ALARM:READ')")
    public SuccessResponse<OcpAlarmOverviewConfigView> getAlarmOverviewConfig() {
        OcpAlarmOverviewConfigView alarmOverviewConfig = iOcpAlarmOverviewService.getAlarmOverviewConfig();
        return ResponseBuilder.single(alarmOverviewConfig);
    }

    /**
     * Both time bounds are required query parameters; their order is not checked here before the
     * overview service is called.
     */
    @ApiOperation(summary = "告警概览-基础数据", description = "访问权限: ALARM:READ")
    @GetMapping("/alarm/overview/info")
    @PreAuthorize("hasPermit('ALARM:READ')")
    public SuccessResponse<OcpAlarmOverviewInfoView> getAlarmOverviewInfo(
            @Parameter(description = "查询开始时间") @Valid @RequestParam("startTime") OffsetDateTime startTime,
            @Parameter(description = "查询结束时间") @Valid @RequestParam("endTime") OffsetDateTime endTime
    ) {
        OcpAlarmOverviewStatisticView statisticView = iOcpAlarmOverviewService.getAlarmOverviewBasicInfo(startTime,endTime);
        OcpAlarmOverviewInfoView overviewInfoView = new OcpAlarmOverviewInfoView();
        overviewInfoView.setStatisticInfo(statisticView);
        // The response names a fixed metric alongside the statistics, so callers receive that
        // metric name with the counts for the requested range.
        overviewInfoView.setMonitorMetric("ocp_alarm_event_history_incr_count");
        return ResponseBuilder.single(overviewInfoView);
    }

    /**
     * Returns the top view for the required ruleType string, passed to the overview service
     * without conversion.
     */
    @ApiOperation(summary = "告警概览-Top数据", description = "访问权限: ALARM:READ")
    @GetMapping("/alarm/overview/top")
    @PreAuthorize("hasPermit('ALARM:READ')")
    public SuccessResponse<OcpAlarmOverviewTopView> getAlarmOverviewTop(
            @Parameter(description = "top规则类型", required = true) @Valid @RequestParam("ruleType") String ruleType
    ) {
        OcpAlarmOverviewTopView view = iOcpAlarmOverviewService.getAlarmOverviewTop(ruleType);
        return ResponseBuilder.single(view);
    }

    /**
     * Both appType and scope are required plain strings here, unlike the list endpoints that
     * convert or document allowed values, and they are passed to the overview service as is.
     */
    @ApiOperation(summary = "告警概览-Top分级数据", description = "访问权限: ALARM:READ")
    @GetMapping("/alarm/overview/topDivide")
    @PreAuthorize("hasPermit('ALARM:READ')")
    public SuccessResponse<OcpAlarmOverviewTopView> getAlarmOverviewTopDivide(
            @Parameter(description = "应用类型", required = true) @Valid @RequestParam("appType") String appType,
            @Parameter(description = "范围", required = true) @Valid @RequestParam("scope") String scope
    ) {
        OcpAlarmOverviewTopView alarmOverviewTopDivide = iOcpAlarmOverviewService.getAlarmOverviewTopDivide(appType, scope);
        return ResponseBuilder.single(alarmOverviewTopDivide);
    }
}
