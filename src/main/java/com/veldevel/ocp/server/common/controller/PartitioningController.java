/*
 * Provides a hidden admin-only POST endpoint that makes PartitionRolloverService run watchAll,
 * then answers with an empty success response. The controller is registered only when ocp.env does
 * not equal "oas", ignoring case.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.security.authorization.Admin;
import com.veldevel.ocp.service.partitioning.PartitionRolloverService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
@RequestMapping("/api/v2")
@Tag(name = "OCP Partitioning Daemon", description = "OCP 分区守护组件")
@Hidden
@ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
@AuditIgnore
@Slf4j
public class PartitioningController {

    /**
     * Because required is false, startup still succeeds without a PartitionRolloverService bean,
     * and in that case this field stays unset.
     */
    @Autowired(required = false)
    private PartitionRolloverService partitioningDaemonService;

    @PostMapping("partitioning/watchAll")
    @Admin
    public NoDataResponse watchPartition() {
        // The call runs synchronously on the request thread, so the response is sent only after
        // watchAll returns.
        this.partitioningDaemonService.watchAll();
        return ResponseBuilder.noData();
    }
}
