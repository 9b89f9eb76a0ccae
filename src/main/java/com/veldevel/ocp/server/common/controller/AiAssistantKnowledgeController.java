/*
 * Serves the AI assistant knowledge base over REST: downloading a stored document, running a
 * full-text retrieval, and re-triggering the system knowledge upload and embedding. Every handler
 * delegates to AiAssistantKnowledgeService and only shapes the HTTP response. The class is
 * excluded from auditing. Reads need ASSISTANT:READ, and retrieval and the upload trigger need
 * ASSISTANT:UPDATE.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.ai.AiAssistantKnowledgeService;
import com.veldevel.ocp.ai.model.RetrieveDocResult;
import com.veldevel.ocp.ai.model.param.RetrieveDocQueryParam;
import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v2/ai/assistant")
@Tag(name = "AI 助手知识库管理", description = "AI 助手知识库管理")
@AuditIgnore
public class AiAssistantKnowledgeController {

    @Autowired
    private AiAssistantKnowledgeService aiAssistantKnowledgeService;

    /**
     * The [\d]+ patterns make the route match only all-digit ids, so a path such as
     * /knowledge/abc/doc/1/download never reaches this method.
     */
    @ApiOperation(summary = "下载知识库文档", description = "访问权限：'ASSISTANT:READ'")
    @GetMapping("/knowledge/{knowledgeId:[\\d]+}/doc/{docId:[\\d]+}/download")
    @PreAuthorize("hasPermit('ASSISTANT:READ')")
    public ResponseEntity<Resource> downloadKnowledgeDoc(@PathVariable(value = "knowledgeId") Long knowledgeId,
            @PathVariable(value = "docId") Long docId) {
        Resource resource = aiAssistantKnowledgeService.downloadKnowledgeDoc(knowledgeId, docId);
        // Octet-stream plus an attachment Content-Disposition makes the browser save the body
        // instead of rendering it; a resource named guide.pdf yields attachment;
        // filename="guide.pdf".
        return ResponseEntity.ok().contentType(MediaType.parseMediaType(MediaType.APPLICATION_OCTET_STREAM_VALUE))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + resource.getFilename() + "\"")
                .body(resource);
    }

    @AuditIgnore
    @ApiOperation(summary = "发起全文检索", description = "发起全文检索，访问权限：ASSISTANT:UPDATE")
    @PostMapping("/retrieve")
    @PreAuthorize("hasPermit('ASSISTANT:UPDATE')")
    public SuccessResponse<RetrieveDocResult> retrieveDoc(
            @Parameter(description = "全文检索请求信息") @RequestBody RetrieveDocQueryParam param) {

        // The retrieval result is wrapped whole in a single-item success response; no paging is
        // applied here.
        return ResponseBuilder.single(aiAssistantKnowledgeService.retrieveDoc(param));
    }

    @Hidden
    @ApiOperation(summary = "触发系统知识库异步上传", description = "触发系统知识库异步上传，避免首次上传失败后需要重启OCP再次上传，访问权限：ASSISTANT:UPDATE")
    @PostMapping("/knowledge/triggerUploadSystemKnowledge")
    @PreAuthorize("hasPermit('ASSISTANT:UPDATE')")
    public NoDataResponse triggerUploadSystemKnowledge() {
        // Per its description, this lets an operator retry the system knowledge upload after a
        // failed first attempt without restarting the server; the controller returns as soon as
        // the service call returns.
        aiAssistantKnowledgeService.uploadAndEmbedSystemKnowledgeDoc();
        return ResponseBuilder.noData();
    }

}
