/*
 * Keeps the current user's chat sessions and their question-answer pairs in the monitordb. Each
 * lookup of a session by id also matches the user id, so another user's session reads as not
 * found. chat builds the model messages from a system prompt with retrieved knowledge, the
 * session's latest pairs and the new question. It then streams the system chat model's answer as
 * server-sent events and saves the pair once the stream ends. lastActiveTime picks the recent
 * session, and lastQuestionTime orders the list.
 */
package com.veldevel.ocp.ai;

import com.veldevel.ocp.ai.client.LargeModelClient;
import com.veldevel.ocp.ai.model.ChatSession;
import com.veldevel.ocp.ai.model.RetrieveDocResult;
import com.veldevel.ocp.ai.model.param.AiChatQueryParam;
import com.veldevel.ocp.ai.model.param.RetrieveDocQueryParam;
import com.veldevel.ocp.ai.model.param.SubmitQaFeedbackParam;
import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.monitordb.repo.ai.ChatQaEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.ChatQaRepository;
import com.veldevel.ocp.core.monitordb.repo.ai.ChatSessionEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.ChatSessionRepository;
import com.veldevel.ocp.core.security.util.SecurityUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/** Chat sessions in the monitordb. */
@Service
@RequiredArgsConstructor
public class AiAssistantSessionServiceImpl implements AiAssistantSessionService {

    /**
     * Retrieved knowledge is appended right after the final newline; it is empty while no
     * embedding model is set.
     */
    private static final String SYSTEM_PROMPT = "You are the assistant of a platform that manages database "
            + "clusters, their hosts, proxies, backups and monitoring. Answer with the help of this knowledge:\n";
    /**
     * Counts pairs, not messages: each pair adds a user message and an assistant message.
     */
    private static final int HISTORY_SIZE = 5;
    private static final int KNOWLEDGE_PIECES = 3;

    private final ChatSessionRepository sessionRepository;
    private final ChatQaRepository qaRepository;
    private final LargeModelClient largeModelClient;
    private final AiAssistantKnowledgeService knowledgeService;

    /** The session the user asked in or switched to last, with its questions; null when there is none. */
    @Override
    public ChatSession getRecentChatSession() {
        return sessionRepository.findFirstByUserIdOrderByLastActiveTimeDesc(userId()).map(s -> toModel(s, true))
                .orElse(null);
    }

    @Override
    public List<ChatSession> listChatSessions() {
        return sessionRepository.findByUserIdOrderByLastQuestionTimeDesc(userId()).stream()
                .map(s -> toModel(s, false)).toList();
    }

    @Override
    public ChatSession switchSession(Long sessionId) {
        ChatSessionEntity session = nullSafeGetSession(sessionId);
        // Switching counts as activity, so this session is what getRecentChatSession returns next.
        session.setLastActiveTime(OffsetDateTime.now());
        return toModel(sessionRepository.save(session), true);
    }

    @Override
    public Flux<ServerSentEvent<String>> chat(AiChatQueryParam param) {
        String question = param.getQuestion();
        ExceptionUtils.illegalArgs(StringUtils.isNotBlank(question), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "question");
        // The chat model is resolved before anything is saved, so without one no session is
        // created.
        LargeModelClient.Target target = largeModelClient.target(largeModelClient.systemModel(ModelType.CHAT)
                .orElseThrow(() -> new OcpException(ErrorCodes.AI_MODEL_NOT_CONFIGURED, ModelType.CHAT)));
        ChatSessionEntity session;
        if (param.getSessionId() == null) {
            session = new ChatSessionEntity();
            session.setUserId(userId());
            // StringUtils.abbreviate keeps at most 256 characters: a 300-character question
            // becomes its first 253 characters followed by "...".
            session.setTitle(StringUtils.abbreviate(question, 256));
            session.setCreateTime(OffsetDateTime.now());
        } else {
            session = nullSafeGetSession(param.getSessionId());
        }
        session.setLastQuestionTime(OffsetDateTime.now());
        session.setLastActiveTime(session.getLastQuestionTime());
        // Saved before streaming so that a new session has an id for the first event and for the
        // history query.
        Long sessionId = sessionRepository.save(session).getId();
        List<Map<String, String>> messages = new ArrayList<>();
        messages.add(Map.of("role", "system", "content", SYSTEM_PROMPT + knowledge(question)));
        List<ChatQaEntity> history = qaRepository.findBySessionIdOrderById(sessionId);
        // History is read before the new pair is saved, so it holds only earlier pairs. With 8 of
        // them, subList(3, 8) keeps the last five; with 2, it keeps both.
        for (ChatQaEntity qa : history.subList(Math.max(0, history.size() - HISTORY_SIZE), history.size())) {
            messages.add(Map.of("role", "user", "content", qa.getQuestion()));
            // A null answer becomes "" because Map.of rejects null values.
            messages.add(Map.of("role", "assistant", "content", StringUtils.defaultString(qa.getAnswer())));
        }
        messages.add(Map.of("role", "user", "content", question));
        StringBuilder answer = new StringBuilder();
        // Flux.concat subscribes in order: first a "session" event with the id, then each answer
        // piece as an unnamed event, then a "qa" event with the saved pair's id. saveQa therefore
        // runs only after the answer stream completes, when answer holds the whole text, and a
        // failed stream saves no pair. Knowledge and history are read when chat is called, not on
        // subscription.
        return Flux.concat(Flux.just(event("session", sessionId)),
                largeModelClient.chat(target, messages).doOnNext(answer::append)
                        .map(piece -> ServerSentEvent.builder(piece).build()),
                Mono.fromCallable(() -> event("qa", saveQa(sessionId, question, answer.toString()))));
    }

    @Override
    public void submitFeedback(Long sessionId, SubmitQaFeedbackParam param) {
        // The session must belong to the user, and the pair must belong to that session.
        nullSafeGetSession(sessionId);
        ChatQaEntity qa = qaRepository.findByIdAndSessionId(param.getQaId(), sessionId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.AI_CHAT_SESSION_NOT_FOUND,
                        sessionId + "/" + param.getQaId()));
        qa.setFeedback(param.getFeedback());
        qaRepository.save(qa);
    }

    /** The closest knowledge pieces, none while no embedding model is set. */
    private String knowledge(String question) {
        // retrieveDoc throws when there is no embedding model, so retrieval is skipped in that
        // case.
        if (largeModelClient.systemModel(ModelType.EMBEDDING).isEmpty()) {
            return "";
        }
        RetrieveDocQueryParam query = new RetrieveDocQueryParam();
        query.setQuestion(question);
        query.setTopK(KNOWLEDGE_PIECES);
        // Pieces come best first, joined by a blank line.
        return knowledgeService.retrieveDoc(query).getDocs().stream().map(RetrieveDocResult.Doc::getContent)
                .collect(Collectors.joining("\n\n"));
    }

    private Long saveQa(Long sessionId, String question, String answer) {
        ChatQaEntity qa = new ChatQaEntity();
        qa.setSessionId(sessionId);
        qa.setQuestion(question);
        qa.setAnswer(answer);
        qa.setCreateTime(OffsetDateTime.now());
        return qaRepository.save(qa).getId();
    }

    /**
     * The event's data is the id as text, under the given event name.
     */
    private static ServerSentEvent<String> event(String name, Long id) {
        return ServerSentEvent.builder(String.valueOf(id)).event(name).build();
    }

    private ChatSessionEntity nullSafeGetSession(Long sessionId) {
        return sessionRepository.findByIdAndUserId(sessionId, userId())
                .orElseThrow(() -> new NotFoundException(ErrorCodes.AI_CHAT_SESSION_NOT_FOUND, sessionId));
    }

    private static Long userId() {
        // Fails with COMMON_UNAUTHORIZED when no user is signed in.
        return SecurityUtils.getCurrentUserId().orElseThrow(() -> new OcpException(ErrorCodes.COMMON_UNAUTHORIZED));
    }

    /**
     * With withQas, the session carries its pairs in id order. BeanUtils copies the properties the
     * two classes share by name.
     */
    private ChatSession toModel(ChatSessionEntity entity, boolean withQas) {
        ChatSession session = new ChatSession();
        BeanUtils.copyProperties(entity, session);
        if (withQas) {
            session.setQaList(qaRepository.findBySessionIdOrderById(entity.getId()).stream().map(qa -> {
                ChatSession.Qa model = new ChatSession.Qa();
                BeanUtils.copyProperties(qa, model);
                return model;
            }).toList());
        }
        return session;
    }
}
