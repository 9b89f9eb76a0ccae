/*
 * Lists the transactions of one tenant at a given point in time by passing the cluster id, tenant
 * id and collectTimeUs straight to ObTransactionDiagDebugService and wrapping the result as an
 * iterable response.
 */
package com.veldevel.ocp.server.common.controller.perf;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.perf.transaction.ObTransactionDiagDebugService;
import com.veldevel.ocp.perf.transaction.model.TransactionBase;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/v2")
@RestController
@AuditIgnore
public class ObTransactionDebugController {

    @Autowired
    private ObTransactionDiagDebugService transactionDiagService;

    /**
     * Only the cluster id is limited to digits in the route, so a non-numeric tenantId still
     * matches and then fails conversion to Long. The permit check covers tenantId, and
     * collectTimeUs is required, so omitting it fails parameter binding.
     */
    @ApiOperation(summary = "指定查询时间获取事务列表", description = "访问权限：CLUSTER:#clusterId:TENANT:#tenantId:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId}/transactions/list")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<TransactionBase> listTransactions(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long clusterId,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "时间点", required = true) @Valid @RequestParam("collectTimeUs") Long collectTimeUs) {
        return ResponseBuilder.iterable(transactionDiagService.listTransactionsByTime(clusterId, tenantId, collectTimeUs));
    }
}
