/*
 * Keeps model providers and their models in the metadb. A provider holds the base URL and an API
 * key encrypted by the credential service, and each model points to its provider by id. Results
 * are built from the model entity plus its provider's name and base URL. A model's systemStatus
 * marks its part in the assistant: setSystemModels marks chosen models SETTING and submits
 * SetSystemModelsSubtask with their ids, getSystemModels splits the marked models into effective
 * and setting lists, and deleteLargeModel checks that the model carries no status.
 */
package com.veldevel.ocp.ai;

import com.veldevel.ocp.ai.client.LargeModelClient;
import com.veldevel.ocp.ai.model.LargeModel;
import com.veldevel.ocp.ai.model.SystemModelInfo;
import com.veldevel.ocp.ai.model.param.CheckModelConnectParam;
import com.veldevel.ocp.ai.model.param.CreateLargeModelParam;
import com.veldevel.ocp.ai.model.param.ModifyLargeModelProviderParam;
import com.veldevel.ocp.ai.model.param.QueryLargeModelParam;
import com.veldevel.ocp.ai.model.param.SetSystemModelParam;
import com.veldevel.ocp.ai.task.SetSystemModelsSubtask;
import com.veldevel.ocp.core.common.CommonCheckResult;
import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelEntity;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelEntity.SystemStatus;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelProviderEntity;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelProviderRepository;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelRepository;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.credential.CredentialService;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Providers and their models in the metadb, the providers' keys encrypted. */
@Service
@RequiredArgsConstructor
public class AiAssistantModelServiceImpl implements AiAssistantModelService {

    private final LargeModelRepository modelRepository;
    private final LargeModelProviderRepository providerRepository;
    private final LargeModelClient largeModelClient;
    private final CredentialService credentialService;
    private final TaskInstanceManager taskInstanceManager;

    @Override
    public SystemModelInfo getSystemModels() {
        // Models with no system status are not used by the assistant and are left out.
        List<LargeModel> models = modelRepository.findBySystemStatusIsNotNull().stream().map(this::toModel).toList();
        SystemModelInfo info = new SystemModelInfo();
        info.setEffectiveModels(models.stream().filter(m -> m.getSystemStatus() == SystemStatus.EFFECTIVE).toList());
        info.setSettingModels(models.stream().filter(m -> m.getSystemStatus() == SystemStatus.SETTING).toList());
        return info;
    }

    @Override
    public List<LargeModel> listLargeModels(QueryLargeModelParam param) {
        // A null type lists all models.
        return (param.getType() == null ? modelRepository.findAll() : modelRepository.findByType(param.getType()))
                .stream().map(this::toModel).toList();
    }

    @Override
    public CommonCheckResult checkModelConnect(CheckModelConnectParam param) {
        // Uses the URL and the raw key from the request and reads or saves nothing, so a provider
        // can be tried before it is created.
        return largeModelClient.check(new LargeModelClient.Target(param.getBaseUrl(), param.getApiKey(),
                param.getName()), param.getType());
    }

    /** Saves the provider and its models. */
    @Override
    @Transactional
    public List<LargeModel> createLargeModel(CreateLargeModelParam param) {
        // Checks that the provider name and base URL are not blank and that there is at least one
        // model, each with a name and a type; the API key may be missing.
        ExceptionUtils.illegalArgs(StringUtils.isNoneBlank(param.getProviderName(), param.getBaseUrl())
                && CollectionUtils.isNotEmpty(param.getModels()) && param.getModels().stream()
                .allMatch(m -> StringUtils.isNotBlank(m.getName()) && m.getType() != null),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "providerName, baseUrl and models (name, type)");
        LargeModelProviderEntity provider = new LargeModelProviderEntity();
        provider.setName(param.getProviderName());
        provider.setBaseUrl(param.getBaseUrl());
        provider.setApiKey(encrypt(param.getApiKey()));
        // The provider is saved first so its id can go on each model. Under @Transactional, a
        // runtime failure on any model rolls the provider back too.
        Long providerId = providerRepository.save(provider).getId();
        // One result per requested model, in the request's order.
        return param.getModels().stream().map(m -> {
            LargeModelEntity model = new LargeModelEntity();
            model.setProviderId(providerId);
            model.setName(m.getName());
            model.setType(m.getType());
            model.setCreateTime(OffsetDateTime.now());
            return toModel(modelRepository.save(model));
        }).toList();
    }

    @Override
    @Transactional
    public void modifyLargeModelProvider(Long providerId, ModifyLargeModelProviderParam param) {
        LargeModelProviderEntity provider = providerRepository.findById(providerId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.AI_MODEL_NOT_FOUND, providerId));
        // Only the fields given are changed: null keeps the stored value, while an empty string
        // replaces it.
        if (param.getName() != null) {
            provider.setName(param.getName());
        }
        if (param.getBaseUrl() != null) {
            provider.setBaseUrl(param.getBaseUrl());
        }
        if (param.getApiKey() != null) {
            provider.setApiKey(encrypt(param.getApiKey()));
        }
        providerRepository.save(provider);
    }

    /** Deletes a model that the assistant does not use, and its provider when it was the provider's last. */
    @Override
    @Transactional
    public void deleteLargeModel(Long modelId) {
        LargeModelEntity model = nullSafeGetModel(modelId);
        // Checks that the model has no system status, so neither an effective model nor one being
        // set can be deleted.
        ExceptionUtils.illegalArgs(model.getSystemStatus() == null, ErrorCodes.AI_MODEL_IN_USE, model.getName());
        modelRepository.delete(model);
        // Asked after the delete, so it tells whether any other model still uses the provider. Of
        // a provider's two models, deleting the first keeps the provider and deleting the second
        // removes it.
        if (!modelRepository.existsByProviderId(model.getProviderId())) {
            providerRepository.deleteById(model.getProviderId());
        }
    }

    @Override
    @Transactional
    public TaskInstance setSystemModels(SetSystemModelParam param) {
        Map<String, Object> context = new HashMap<>();
        // Each given id is checked and marked, and the context keys carry the ids to the subtask.
        markSetting(param.getChatModelId(), ModelType.CHAT, "chatModelId", context);
        markSetting(param.getEmbeddingModelId(), ModelType.EMBEDDING, "embeddingModelId", context);
        // At least one of the two ids must be given.
        ExceptionUtils.illegalArgs(!context.isEmpty(), ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                "chatModelId or embeddingModelId");
        return taskInstanceManager.submit("Set system models", context, List.of(SetSystemModelsSubtask.class));
    }

    /**
     * A null id is skipped and adds no key. The model must be of the slot's type, so a chat model
     * given as embeddingModelId fails the check. Only a model with no status becomes SETTING:
     * choosing the effective chat model again leaves it EFFECTIVE but still puts its id in the
     * context.
     */
    private void markSetting(Long modelId, ModelType type, String key, Map<String, Object> context) {
        if (modelId == null) {
            return;
        }
        LargeModelEntity model = nullSafeGetModel(modelId);
        ExceptionUtils.illegalArgs(model.getType() == type, ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                key + " names a " + model.getType() + " model");
        if (model.getSystemStatus() == null) {
            model.setSystemStatus(SystemStatus.SETTING);
            modelRepository.save(model);
        }
        context.put(key, modelId);
    }

    private LargeModelEntity nullSafeGetModel(Long modelId) {
        return modelRepository.findById(modelId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.AI_MODEL_NOT_FOUND, modelId));
    }

    private String encrypt(String apiKey) {
        // A missing key stays null instead of being encrypted.
        return apiKey == null ? null : credentialService.encrypt(apiKey);
    }

    private LargeModel toModel(LargeModelEntity entity) {
        LargeModel model = new LargeModel();
        BeanUtils.copyProperties(entity, model);
        // A model whose provider is gone keeps providerName and baseUrl unset instead of failing.
        // Each model costs one provider lookup.
        providerRepository.findById(entity.getProviderId()).ifPresent(provider -> {
            model.setProviderName(provider.getName());
            model.setBaseUrl(provider.getBaseUrl());
        });
        return model;
    }
}
