/*
 * Drives AI assistant conversations: fetching the latest session, listing session history,
 * switching the active session, streaming chat replies, and recording feedback on answers. All
 * work is delegated to AiAssistantSessionService; the controller only binds parameters and wraps
 * results. Reads need ASSISTANT:READ and state-changing calls need ASSISTANT:UPDATE. Switch, chat
 * and feedback are marked @AuditIgnore, while the two read handlers are not.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.ai.AiAssistantSessionService;
import com.veldevel.ocp.ai.model.ChatSession;
import com.veldevel.ocp.ai.model.param.AiChatQueryParam;
import com.veldevel.ocp.ai.model.param.SubmitQaFeedbackParam;
import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.annotation.Resource;

import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;

@RestController
@RequestMapping("/api/v2/ai/assistant")
@Tag(name = "AI 助手会话管理", description = "AI 助手会话管理")
public class AiAssistantSessionController {

    @Resource
    private AiAssistantSessionService aiAssistantSessionService;

    @ApiOperation(summary = "获取最近一次会话", description = "获取最近一次会话，访问权限：ASSISTANT:READ")
    @GetMapping(value = "/recentSession", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('ASSISTANT:READ')")
    public SuccessResponse<ChatSession> getRecentChatSession() {
        // The service picks which session counts as most recent; the controller wraps whatever
        // comes back, null included.
        return ResponseBuilder.single(aiAssistantSessionService.getRecentChatSession());
    }

    @ApiOperation(summary = "获取会话历史", description = "获取会话历史，访问权限：ASSISTANT:READ")
    @GetMapping(value = "/sessions", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('ASSISTANT:READ')")
    public IterableResponse<ChatSession> listChatSessions() {
        return ResponseBuilder.iterable(aiAssistantSessionService.listChatSessions());
    }

    @AuditIgnore
    @ApiOperation(summary = "切换会话", description = "切换会话，访问权限：ASSISTANT:UPDATE")
    @PostMapping(value = "/sessions/{sessionId:[\\d]+}/switch", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('ASSISTANT:UPDATE')")
    public SuccessResponse<ChatSession> switchSession(
            @PathVariable @Parameter(description = "会话ID") Long sessionId) {
        return ResponseBuilder.single(aiAssistantSessionService.switchSession(sessionId));
    }

    @AuditIgnore
    @ApiOperation(summary = "发起智能对话", description = "发起智能对话，访问权限：ASSISTANT:UPDATE")
    @PostMapping(value = "/chat", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    @PreAuthorize("hasPermit('ASSISTANT:UPDATE')")
    public Flux<ServerSentEvent<String>> chat(
            @Parameter(description = "对话请求信息") @RequestBody AiChatQueryParam param) {
        // The Flux is returned unsubscribed; the web layer subscribes when it writes the response,
        // so the service's chat work runs lazily as the client reads the stream.
        return aiAssistantSessionService.chat(param);
    }

    @AuditIgnore
    @ApiOperation(summary = "提交问答反馈", description = "对 AI 回复进行赞或踩，访问权限：ASSISTANT:UPDATE")
    @PostMapping(value = "/sessions/{sessionId:[\\d]+}/feedback",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('ASSISTANT:UPDATE')")
    public NoDataResponse submitFeedback(
            @PathVariable @Parameter(description = "会话ID") Long sessionId,
            @Validated @RequestBody SubmitQaFeedbackParam param) {
        // The session comes from the path and the rating details from the body; they are passed
        // separately, and the controller does not check that they agree.
        aiAssistantSessionService.submitFeedback(sessionId, param);
        return ResponseBuilder.noData();
    }
}
