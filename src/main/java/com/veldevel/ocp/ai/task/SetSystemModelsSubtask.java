/*
 * Task-engine subtask that reads the chat and embedding model ids from the task context, checks
 * that each named model answers, then makes each one the only effective model of its type. Every
 * check runs before any model status changes or any embedding starts, so a single failed check
 * stops the subtask with nothing changed. Models are handled in key order, chat before embedding.
 */
package com.veldevel.ocp.ai.task;

import com.veldevel.ocp.ai.AiAssistantKnowledgeService;
import com.veldevel.ocp.ai.client.LargeModelClient;
import com.veldevel.ocp.core.common.CommonCheckResult;
import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelEntity;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelEntity.SystemStatus;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelRepository;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Checks the models being set, embeds the knowledge with a new embedding model and puts them in effect. */
@Component
@RequiredArgsConstructor
public class SetSystemModelsSubtask implements Subtask {

    private final LargeModelRepository modelRepository;
    private final LargeModelClient largeModelClient;
    private final AiAssistantKnowledgeService knowledgeService;

    @Override
    public void run(TaskContext context) {
        List<LargeModelEntity> models = new ArrayList<>();
        // Either key may be missing from the context, and a null id skips that kind, so one run
        // can change just the chat model or just the embedding model.
        for (String key : List.of("chatModelId", "embeddingModelId")) {
            Long id = context.getLong(key);
            if (id != null) {
                LargeModelEntity model = modelRepository.findById(id)
                        .orElseThrow(() -> new OcpException(ErrorCodes.AI_MODEL_NOT_FOUND, id));
                CommonCheckResult result = largeModelClient.check(largeModelClient.target(model), model.getType());
                // A failed check throws, with its reasons joined by "; ", so "timeout" and "401"
                // become "timeout; 401". Nothing has been saved at that point.
                if (!result.getPassed()) {
                    throw LargeModelClient.requestFailed(model.getName(), String.join("; ", result.getFailedReasons()));
                }
                context.log("model {} ({}) answers", model.getName(), model.getType());
                models.add(model);
            }
        }
        for (LargeModelEntity model : models) {
            // Knowledge is embedded before the status change, so if embedding throws, the previous
            // embedding model keeps its EFFECTIVE status.
            if (model.getType() == ModelType.EMBEDDING) {
                knowledgeService.embedSystemKnowledge(model);
                context.log("system knowledge embedded with {}", model.getName());
            }
            List<LargeModelEntity> ofType = modelRepository.findByType(model.getType());
            // Every stored model of the same type is rewritten: the chosen id becomes EFFECTIVE
            // and all others get a null status, so only one model per type ends up effective.
            ofType.forEach(m -> m.setSystemStatus(m.getId().equals(model.getId()) ? SystemStatus.EFFECTIVE : null));
            modelRepository.saveAll(ofType);
        }
    }
}
