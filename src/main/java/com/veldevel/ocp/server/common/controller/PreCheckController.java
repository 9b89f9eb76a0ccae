/*
 * REST facade for pre-check tasks: list the check items of a scenario, fetch results for chosen
 * items of a task, retry items, and skip a single item. checkId identifies the task and is passed
 * verbatim in every per-task call, while item keys pick items within it. Only the result endpoint
 * reshapes its input, turning a comma-separated string into a cleaned list before delegating to
 * PreCheckService.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.service.precheck.PreCheckService;
import com.veldevel.ocp.service.precheck.model.PreCheckItemParam;
import com.veldevel.ocp.service.precheck.model.PreCheckResponse;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 预检查相关REST接口
 */
@RestController
@RequestMapping("/api/v2")
@AuditIgnore
@Tag(name = "PreCheck", description = "预检查相关接口")
@Slf4j
public class PreCheckController {

    /**
     * Sole collaborator; each endpoint forwards to exactly one of its methods.
     */
    @Autowired
    private PreCheckService preCheckService;

    /**
     * 获取全部预检查项名称
     * @param scenario 预检查场景
     * @return 预检查项列表项
     */
    @Published(since = "4.4.1")
    @PermitAll
    @ApiOperation(summary = "获取全部预检查项名称")
    @GetMapping("/precheck/checkList")
    public SuccessResponse<List<PreCheckItemParam>> getPreCheckItems(@Parameter(description = "预检查场景", required = true) @RequestParam("scenario") String scenario) {
        // scenario is a required query parameter and is handed over without checks, so handling
        // unknown values is left to the service.
        return ResponseBuilder.single(preCheckService.getPreCheckItems(scenario));
    }

    /**
     * 获取预检查项明细结果
     * @param checkId RestApi预检查任务Id
     * @param itemKeysStr 需要查询的预检查项唯一标识列表 英文逗号分割
     */
    @Published(since = "4.4.1")
    @PermitAll
    @ApiOperation(summary = "获取预检查项执行结果")
    @GetMapping("/precheck/{checkId}/item/result")
    public SuccessResponse<PreCheckResponse> getPreCheckItemResult(@Parameter(description = "checkId", required = true) @PathVariable("checkId") String checkId,
                                                                   @Parameter(description = "预检查项唯一标识列表，多个值用英文逗号分隔", required = true) @RequestParam("itemKeys") String itemKeysStr) {
        // Normalises the comma list: " a,,b , " splits to [" a", "", "b ", " "], and trimming then
        // dropping blanks gives ["a", "b"]; order and duplicates are kept, and a blank value gives
        // an empty list rather than an error.
        List<String> itemKeys = (itemKeysStr == null || itemKeysStr.trim().isEmpty())
                ? Collections.emptyList()
                : Arrays.stream(itemKeysStr.split(","))
                        .map(String::trim)
                        .filter(key -> !key.isEmpty())
                        .collect(Collectors.toList());

        // The empty-list case is forwarded too, so what an empty selection means is decided by the
        // service.
        return ResponseBuilder.single(preCheckService.getPreCheckItemResult(checkId, itemKeys));
    }

    /**
     * 重试预检查项
     * @param checkId checkId RestApi预检查任务Id
     * @param itemKeys 预检查项唯一标识 List<String>
     */
    @Published(since = "4.4.1")
    @PermitAll
    @ApiOperation(summary = "重试预检查项")
    @PostMapping("/precheck/{checkId}/retry")
    public SuccessResponse<PreCheckResponse> retryPreCheck(@Parameter(description = "checkId", required = true) @PathVariable("checkId") String checkId,
                                            @Parameter(description = "预检查项唯一标识List", required = true) @RequestParam("itemKeys") List<String> itemKeys) {
        // Unlike the result endpoint, the keys are bound directly by Spring (repeated itemKeys
        // parameters or one comma-separated value), and no blank entries are filtered out here.
        return ResponseBuilder.single(preCheckService.retryPreCheck(checkId, itemKeys));
    }

    /**
     * 跳过预检查项
     * @param checkId 预检查任务Id
     * @param itemKey 预检查项唯一标识
     */
    @Published(since = "4.4.1")
    @PermitAll
    @ApiOperation(summary = "跳过预检查项")
    @PutMapping("/precheck/{checkId}/item/{itemKey}/skip")
    public NoDataResponse skipPreCheck(@Parameter(description = "checkId", required = true) @PathVariable("checkId") String checkId,
                                       @Parameter(description = "预检查项唯一标识", required = true) @PathVariable("itemKey") String itemKey) {
        // Nothing comes back from the service, so success is reported as an empty body once this
        // call completes without throwing.
        preCheckService.skipPreCheck(checkId, itemKey);
        return ResponseBuilder.noData();
    }

}
