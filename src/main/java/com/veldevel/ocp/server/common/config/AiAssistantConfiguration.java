/*
 * Registers two table-cleaning definitions, for the AI chat session history and its
 * question-answer rows. Both use the monitor data source, and their delete conditions keep only
 * the last N days, with N taken from the AI property manager. Each bean method stores the object
 * it builds in a field. When the preserve-days property changes, refreshHotProperties rewrites the
 * condition on those same objects, so the cleaning rules follow the new value without rebuilding
 * the beans.
 */
package com.veldevel.ocp.server.common.config;

import com.veldevel.ocp.core.property.AiPropertyManager;
import com.veldevel.ocp.service.dataclean.DataSourceType;
import com.veldevel.ocp.service.dataclean.TableCleaningDefinition;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;

@Slf4j
@Configuration
public class AiAssistantConfiguration {

    /**
     * Property key that the listener looks for among the changed keys of an environment change
     * event.
     */
    private static final String SESSION_PRESERVE_DAYS_KEY = "ocp.ai.assistant.session.preserve.days";
    private static final String CLEAN_SESSION_CONDITION_TPL =
            "last_question_time <= date_sub(now(), interval %d day)";
    /**
     * Selects QA rows by applying the same age cutoff to their parent session, so both definitions
     * remove data for the same sessions; with 30 days, a session last asked 31 days ago matches in
     * both.
     */
    private static final String CLEAN_SESSION_QA_CONDITION_TPL =
            "session_id in (select id from ai_chat_session_history where last_question_time <= date_sub(now(), interval %d day))";

    @Autowired
    private AiPropertyManager aiPropertyManager;

    /**
     * Kept so the listener can update the returned bean instances in place; each stays null until
     * its bean method has run, which is why the listener checks for null.
     */
    private TableCleaningDefinition cleanAiChatSession;
    private TableCleaningDefinition cleanAiChatSessionQA;

    @Bean
    public TableCleaningDefinition cleanAiChatSession() {
        cleanAiChatSession = TableCleaningDefinition.builder()
                .tableName("ai_chat_session_history")
                .dataSourceType(DataSourceType.MONITOR)
                .condition(String.format(CLEAN_SESSION_CONDITION_TPL, aiPropertyManager.getSessionPreserveDays()))
                .priority(1)
                .build();
        return cleanAiChatSession;
    }

    @Bean
    public TableCleaningDefinition cleanAiChatSessionQA() {
        cleanAiChatSessionQA = TableCleaningDefinition.builder()
                .tableName("ai_chat_session_qa")
                .dataSourceType(DataSourceType.MONITOR)
                .condition(String.format(CLEAN_SESSION_QA_CONDITION_TPL, aiPropertyManager.getSessionPreserveDays()))
                .priority(0)
                .build();
        return cleanAiChatSessionQA;
    }

    @EventListener
    public void refreshHotProperties(EnvironmentChangeEvent environmentChangeEvent) {
        Set<String> keys = environmentChangeEvent.getKeys();
        // An event with no changed keys has nothing to refresh.
        if (CollectionUtils.isEmpty(keys)) {
            return;
        }
        if (keys.contains(SESSION_PRESERVE_DAYS_KEY)) {
            int preserveDays = aiPropertyManager.getSessionPreserveDays();
            log.info("AI assistant session preserve days been changed to {}", preserveDays);
            if (cleanAiChatSession != null) {
                cleanAiChatSession.setCondition(String.format(CLEAN_SESSION_CONDITION_TPL, preserveDays));
            }
            if (cleanAiChatSessionQA != null) {
                cleanAiChatSessionQA.setCondition(String.format(CLEAN_SESSION_QA_CONDITION_TPL, preserveDays));
            }
        }
    }

}
