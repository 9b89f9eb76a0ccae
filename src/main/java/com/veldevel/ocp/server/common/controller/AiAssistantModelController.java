/*
 * Manages the large models behind the AI assistant: reading the system model settings, listing
 * models, checking connectivity, adding models, editing a provider, deleting a model, and setting
 * the system models. Handlers that accept an API key first pass it through SensitiveDataUtils,
 * giving it the param's own setter, and only then call AiAssistantModelService, so the service
 * always reads the processed key. Writes require @Admin and reads require ASSISTANT:READ. Calls
 * are audited as large-model resources, except the connectivity check.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.ai.AiAssistantModelService;
import com.veldevel.ocp.ai.model.LargeModel;
import com.veldevel.ocp.ai.model.SystemModelInfo;
import com.veldevel.ocp.ai.model.param.CheckModelConnectParam;
import com.veldevel.ocp.ai.model.param.CreateLargeModelParam;
import com.veldevel.ocp.ai.model.param.ModifyLargeModelProviderParam;
import com.veldevel.ocp.ai.model.param.QueryLargeModelParam;
import com.veldevel.ocp.ai.model.param.SetSystemModelParam;
import com.veldevel.ocp.core.common.CommonCheckResult;
import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.Admin;
import com.veldevel.ocp.core.security.util.SensitiveDataUtils;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v2/ai/assistant")
@Tag(name = "AI 助手模型管理", description = "AI 助手模型管理")
@AuditResource(eventType = EventType.AI_ASSISTANT_MODEL_MANAGEMENT, resourceType = ResourceType.LARGE_MODEL)
public class AiAssistantModelController {

    @Autowired
    private AiAssistantModelService aiAssistantModelService;

    /**
     * The service result is returned as is; per the summary, it holds both the model in effect and
     * any model still being set.
     */
    @ApiOperation(summary = "获取系统模型，包含正在生效的模型和正在设置中的模型", description = "获取系统模型，访问权限：ASSISTANT:READ")
    @GetMapping(value = "/systemModels", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('ASSISTANT:READ')")
    public SuccessResponse<SystemModelInfo> getSystemModels() {
        return ResponseBuilder.single(aiAssistantModelService.getSystemModels());
    }

    @ApiOperation(summary = "获取模型列表", description = "获取模型列表，访问权限：ASSISTANT:READ")
    @GetMapping(value = "/models", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('ASSISTANT:READ')")
    public IterableResponse<LargeModel> listLargeModels(
            @Parameter(description = "模型类型") @RequestParam(name = "type", required = false) ModelType type) {

        // The optional type is copied into the query param unchanged, so an omitted type reaches
        // the service as null.
        QueryLargeModelParam param = QueryLargeModelParam.builder().type(type).build();
        return ResponseBuilder.iterable(aiAssistantModelService.listLargeModels(param));
    }

    @AuditIgnore
    @ApiOperation(summary = "测试模型可用性", description = "测试模型可用性，访问权限：ADMIN")
    @PostMapping(value = "/checkModelConnect", produces = MediaType.APPLICATION_JSON_VALUE)
    @Admin
    public SuccessResponse<CommonCheckResult> checkModelConnect(
            @Parameter(description = "测试模型可用性") @RequestBody CheckModelConnectParam param) {
        // The key must be processed before the service runs, because the service reads the key
        // from the same param; the helper writes its result back through setApiKey.
        SensitiveDataUtils.decryptAndSetIfNeeded(param.getApiKey(), param::setApiKey);
        return ResponseBuilder.single(aiAssistantModelService.checkModelConnect(param));
    }

    @ApiOperation(summary = "添加模型", description = "添加模型，访问权限：ADMIN")
    @PostMapping(value = "/models", produces = MediaType.APPLICATION_JSON_VALUE)
    @Admin
    public IterableResponse<LargeModel> createLargeModel(
            @Parameter(description = "添加模型参数") @RequestBody CreateLargeModelParam param) {
        // Same API key handling as the connectivity check, done before the param reaches creation;
        // the response lists the created models as an iterable.
        SensitiveDataUtils.decryptAndSetIfNeeded(param.getApiKey(), param::setApiKey);
        return ResponseBuilder.iterable(aiAssistantModelService.createLargeModel(param));
    }

    @ApiOperation(summary = "修改厂商", description = "修改厂商，访问权限：ADMIN")
    @PatchMapping(value = "/providers/{providerId:[\\d]+}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Admin
    public NoDataResponse modifyLargeModelProvider(@Parameter(description = "厂商ID") @PathVariable(name = "providerId")
    Long providerId, @Parameter(description = "修改厂商参数") @RequestBody ModifyLargeModelProviderParam param) {
        // The provider's API key gets the same handling before the update, so the service never
        // receives the key as it was submitted.
        SensitiveDataUtils.decryptAndSetIfNeeded(param.getApiKey(), param::setApiKey);
        aiAssistantModelService.modifyLargeModelProvider(providerId, param);
        return ResponseBuilder.noData();
    }

    @ApiOperation(summary = "删除模型", description = "删除模型，访问权限：ADMIN")
    @DeleteMapping(value = "/models/{modelId:[\\d]+}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Admin
    public NoDataResponse deleteLargeModel(@Parameter(description = "模型ID") @PathVariable(name = "modelId")
    Long modelId) {
        aiAssistantModelService.deleteLargeModel(modelId);
        return ResponseBuilder.noData();
    }

    @ApiOperation(summary = "设置系统模型", description = "设置系统模型，访问权限：ADMIN")
    @PostMapping(value = "/systemModels", produces = MediaType.APPLICATION_JSON_VALUE)
    @Admin
    public SuccessResponse<TaskInstance> setSystemModels(
            @Parameter(description = "设置系统模型参数") @RequestBody SetSystemModelParam param) {
        // The service answers with a TaskInstance rather than the new settings, so callers follow
        // that task to see when the system model change completes.
        return ResponseBuilder.single(aiAssistantModelService.setSystemModels(param));
    }

}
