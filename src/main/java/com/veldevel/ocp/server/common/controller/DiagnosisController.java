/*
 * Exposes one POST endpoint under /api/v2 that asks DiagnosisService to predict risks for a single
 * OB cluster and wraps the resulting items in an iterable response. Authorization against the
 * cluster id happens before the service is called.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.diagnosis.DiagnosisService;
import com.veldevel.ocp.diagnosis.model.RiskItem;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
@RequestMapping("/api/v2")
@Tag(name = "Diagnosis", description = "Diagnosis include risk prediction, root cause analysis, Handling suggestion")
@AuditIgnore
@Slf4j
public class DiagnosisController {

    @Autowired
    private DiagnosisService diagnosisService;

    @ApiOperation(summary = "预测指定的集群未来可能出现的风险", description = "在指定的约束下，预测指定集群未来可能出现的风险")
    @PostMapping(value = "/diagnosis/risk/{clusterId:[\\d]+}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #clusterId)")
    public IterableResponse<RiskItem> anticipateRisk(
            @Parameter(description = "需要预测的 OB 集群的 id", required = true)
            @PathVariable("clusterId") Long clusterId) {
        // Whatever DiagnosisService returns is passed straight to ResponseBuilder.iterable, and
        // this method adds no filtering or paging.
        return ResponseBuilder.iterable(diagnosisService.anticipateRisk(clusterId));
    }

}
