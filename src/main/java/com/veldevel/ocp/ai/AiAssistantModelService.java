/*
 * Declares how the AI assistant's model providers and models are managed, including a connection
 * check that needs nothing stored and the choice of system models, which runs as a task.
 */
package com.veldevel.ocp.ai;

import com.veldevel.ocp.ai.model.LargeModel;
import com.veldevel.ocp.ai.model.SystemModelInfo;
import com.veldevel.ocp.ai.model.param.CheckModelConnectParam;
import com.veldevel.ocp.ai.model.param.CreateLargeModelParam;
import com.veldevel.ocp.ai.model.param.ModifyLargeModelProviderParam;
import com.veldevel.ocp.ai.model.param.QueryLargeModelParam;
import com.veldevel.ocp.ai.model.param.SetSystemModelParam;
import com.veldevel.ocp.core.common.CommonCheckResult;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import java.util.List;

/** The model providers and models of the AI assistant, and the system models it uses. */
public interface AiAssistantModelService {

    SystemModelInfo getSystemModels();

    List<LargeModel> listLargeModels(QueryLargeModelParam param);

    CommonCheckResult checkModelConnect(CheckModelConnectParam param);

    List<LargeModel> createLargeModel(CreateLargeModelParam param);

    void modifyLargeModelProvider(Long providerId, ModifyLargeModelProviderParam param);

    void deleteLargeModel(Long modelId);

    /**
     * Marks the chosen chat and embedding models and returns the task submitted to set them.
     */
    TaskInstance setSystemModels(SetSystemModelParam param);
}
