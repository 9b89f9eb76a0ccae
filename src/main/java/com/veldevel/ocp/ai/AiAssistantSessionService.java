/*
 * Declares the signed-in user's chat with the assistant: sessions are read and switched, a
 * question is answered as a stream of server-sent events, and an answer can get feedback.
 */
package com.veldevel.ocp.ai;

import com.veldevel.ocp.ai.model.ChatSession;
import com.veldevel.ocp.ai.model.param.AiChatQueryParam;
import com.veldevel.ocp.ai.model.param.SubmitQaFeedbackParam;

import java.util.List;

import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Flux;

/** The signed-in user's chat sessions with the AI assistant. */
public interface AiAssistantSessionService {

    ChatSession getRecentChatSession();

    List<ChatSession> listChatSessions();

    ChatSession switchSession(Long sessionId);

    Flux<ServerSentEvent<String>> chat(AiChatQueryParam param);

    void submitFeedback(Long sessionId, SubmitQaFeedbackParam param);
}
