/*
 * Serves HTTP endpoints under /api/v2 for looking at the large transactions of one tenant in a
 * cluster, reading one transaction's details and closing a batch of transactions. Each handler
 * checks a tenant permission through @PreAuthorize, passes its path, query or body values
 * unchanged to ObTransactionDiagService, and wraps the service result with ResponseBuilder. The
 * two read endpoints need TENANT:READ, and the batch close needs TENANT:UPDATE. The handlers share
 * no state beyond the injected service, so they can be called in any order.
 */
package com.veldevel.ocp.server.common.controller.perf;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.perf.transaction.ObTransactionDiagService;
import com.veldevel.ocp.perf.transaction.model.Transaction;
import com.veldevel.ocp.perf.transaction.model.TransactionBase;
import com.veldevel.ocp.perf.transaction.request.BatchCloseTransactionRequest;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.OffsetDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/v2")
@RestController
@AuditResource(eventType = EventType.SQL_PERF_MANAGEMENT,
        resourceType = ResourceType.OB_TENANT)
public class ObTransactionDiagController {

    /**
     * Single service that all three handlers delegate to; the controller holds no other state.
     */
    @Autowired
    private ObTransactionDiagService transactionDiagService;

    /**
     * 查看当前大事务列表
     */
    @ApiOperation(summary = "获取当前大事务列表", description = "访问权限：CLUSTER:#clusterId:TENANT:#tenantId:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId}/transactions")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<TransactionBase> listTransactions(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long clusterId,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "执行时间阈值", required = true) @Valid @RequestParam("timeMsThreshold")
                    Long timeMsThreshold,
            @Parameter(description = "日志量阈值") @Valid
            @RequestParam(value = "logSizeByteThreshold", required = false) Double logSizeByteThreshold,
            @Parameter(description = "最大返回条数")
            @Valid @RequestParam(value = "limit", defaultValue = "2000", required = false) Long limit,
            @Parameter(description = "查询起始时间") @Valid @RequestParam(value = "startTime", required = false)
                    OffsetDateTime startTime,
            @Parameter(description = "查询结束时间") @Valid @RequestParam(value = "endTime", required = false)
                    OffsetDateTime endTime) {
        // The {id:[\\d]+} pattern means a non-numeric cluster id does not match this route at all.
        // When limit is omitted it defaults to 2000. When logSizeByteThreshold, startTime or
        // endTime are omitted they arrive as null, and all of them are passed through for the
        // service to interpret.
        return ResponseBuilder.iterable(transactionDiagService
                .listTransactions(clusterId, tenantId, timeMsThreshold, logSizeByteThreshold, limit,
                        startTime, endTime));
    }

    /**
     * 关闭事务
     */
    @ApiOperation(summary = "关闭事务", description = "访问权限：CLUSTER:#clusterId:TENANT:#tenantId:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId}/transactions/batchClose")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse batchCloseTransaction(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long clusterId,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "trans列表", required = true) @NotNull @Valid @RequestBody
            BatchCloseTransactionRequest request) {
        // A missing body fails binding before this point, and @Valid applies the request's own
        // constraints. This is the one handler here that needs TENANT:UPDATE rather than
        // TENANT:READ.
        transactionDiagService.batchCloseTransaction(clusterId, tenantId, request);
        // Any exception from the service propagates before this line, so reaching it means the
        // close call returned and the client gets a response with no data payload.
        return ResponseBuilder.noData();
    }

    /**
     * 获取trans详情
     */
    @ApiOperation(summary = "获取事务详情", description = "访问权限：CLUSTER:#clusterId:TENANT:#tenantId:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId}/transactions/{transHash}")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<Transaction> getTransaction(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long clusterId,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "事务的HASH", required = true) @PathVariable("transHash") String transHash,
            @Parameter(description = "查询范围的结束时间点") @RequestParam(value = "endTime", required = false) OffsetDateTime endTime) {
        // transHash is taken as a free-form string segment, unlike the numeric-only cluster id.
        // When endTime is omitted it is passed as null, and the service's single result is wrapped
        // as a one-object response.
        return ResponseBuilder
                .single(transactionDiagService.getTransaction(clusterId, tenantId, transHash, endTime));
    }
}
