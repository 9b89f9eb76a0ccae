/*
 * Exposes create, delete and update of alarm channels as JSON REST endpoints under /api/v2. Each
 * endpoint is gated by a permission expression and tagged for auditing with the ALARM_MANAGEMENT
 * event type. Every handler passes the request straight to OcpAlarmChannelService and wraps the
 * result in an OcpAlarmDtoBuilder success envelope sent with HTTP 200. The class is registered
 * only when ocp.alarm.channel.modify.enabled is "true" or absent, so any other value removes all
 * three routes.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.alarm.helper.OcpAlarmDtoBuilder;
import com.veldevel.ocp.alarm.helper.PaginationCalculator;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpChannelResponse;
import com.veldevel.ocp.alarm.model.OcpSuccessResponse;
import com.veldevel.ocp.alarm.service.OcpAlarmChannelService;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
@RequestMapping("/api/v2")
@Tag(name = "AlarmChannel", description = "the alarm channel API")
@ConditionalOnProperty(
        value = "ocp.alarm.channel.modify.enabled",
        havingValue = "true",
        matchIfMissing = true
)
@AuditResource(eventType = EventType.ALARM_MANAGEMENT)
public class AlarmChannelModifyController {

    /**
     * Both calculators share a type, so with several PaginationCalculator beans Spring falls back
     * to the field name to choose which one each field receives.
     */
    @Autowired
    private PaginationCalculator pageCalcForStaticConfig;

    @Autowired
    private PaginationCalculator pageCalcForLargeScale;

    @Autowired
    private OcpAlarmChannelService ocpAlarmChannelService;

    @ApiOperation(
            summary = "创建通道",
            description = "访问权限: 'ALARM:*:CREATE'",
            tags = {"channels"}
    )
    @RequestMapping(
            value = "/alarm/channels",
            produces = {"application/json"},
            consumes = {"application/json"},
            method = RequestMethod.POST
    )
    @PreAuthorize("hasPermit('ALARM:CREATE')")
    public ResponseEntity<OcpChannelResponse> createAlarmChannel(
            @Parameter(description = "The channel to create.") @Valid @RequestBody OcpChannel body) {
        // By this point the body has passed bean validation, so the service only ever sees a
        // channel that meets its declared constraints.
        OcpChannel channelCreated = ocpAlarmChannelService.create(body);
        // The response carries the channel the service returned, not the request body, so any
        // values the service fills in reach the client.
        OcpChannelResponse response = OcpAlarmDtoBuilder.buildSuccess(new OcpChannelResponse()).data(channelCreated);
        // Creation answers 200 rather than 201, so clients must read success from the envelope,
        // not from a created status.
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    @ApiOperation(
            summary = "删除通道",
            description = "访问权限: ALARM:*:DELETE",
            tags = {"channel"}
    )
    @RequestMapping(
            value = "/alarm/channels/{id}",
            produces = {"application/json"},
            method = RequestMethod.DELETE
    )
    @PreAuthorize("hasPermit('ALARM:DELETE')")
    public ResponseEntity<OcpSuccessResponse> deleteAlarmChannel(
            @Parameter(description = "ID", required = true) @PathVariable("id") Long id) {
        // The service's outcome is not returned, and a failure surfaces only as an exception from
        // this call.
        ocpAlarmChannelService.delete(id);
        // The delete reply is the bare success envelope with no data attached.
        OcpSuccessResponse response = OcpAlarmDtoBuilder.buildSuccess();
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    @ApiOperation(
            summary = "更新通道",
            description = "访问权限: ALARM:*:UPDATE",
            tags = {"channel"}
    )
    @RequestMapping(
            value = "/alarm/channels/{id}",
            produces = {"application/json"},
            consumes = {"application/json"},
            method = RequestMethod.PUT
    )
    @PreAuthorize("hasPermit('ALARM:UPDATE')")
    public ResponseEntity<OcpChannelResponse> updateAlarmChannel(
            @Parameter(description = "ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "The channel to update.") @Valid @RequestBody OcpChannel body) {
        // The path id overwrites any id in the body, so the URL decides the target. For example,
        // PUT /alarm/channels/7 with a body id of 9 updates channel 7. This must happen before
        // update is called.
        body.setId(id);
        OcpChannel channel = ocpAlarmChannelService.update(body);
        OcpChannelResponse response = OcpAlarmDtoBuilder.buildSuccess(new OcpChannelResponse()).data(channel);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

}
