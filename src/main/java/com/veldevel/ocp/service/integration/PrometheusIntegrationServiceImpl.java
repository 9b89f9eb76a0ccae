package com.veldevel.ocp.service.integration;

import com.veldevel.ocp.core.metadb.repo.integration.IntegrationEntity;
import com.veldevel.ocp.core.model.credential.ValidationDetail;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.integration.model.PrometheusIntegrationConfig;
import com.veldevel.ocp.service.integration.param.PrometheusIntegrationParam;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/** Checks a data source by its build-info API. */
@Service
public class PrometheusIntegrationServiceImpl extends IntegrationServiceSupport<PrometheusIntegrationParam,
        PrometheusIntegrationConfig> implements PrometheusIntegrationService {

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    public PrometheusIntegrationServiceImpl() {
        super("prometheus", PrometheusIntegrationConfig::new, PrometheusIntegrationParam::getName,
                PrometheusIntegrationParam::getPassword, PrometheusIntegrationParam::setPassword);
    }

    @Override
    public Page<PrometheusIntegrationConfig> listPrometheusIntegrations(String keyword, Pageable pageable) {
        return list(keyword, pageable);
    }

    @Override
    public PrometheusIntegrationConfig createPrometheusIntegration(PrometheusIntegrationParam param) {
        return create(param);
    }

    @Override
    public PrometheusIntegrationConfig updatePrometheusIntegration(Long id, PrometheusIntegrationParam param) {
        return update(id, param);
    }

    @Override
    public PrometheusIntegrationConfig deletePrometheusIntegration(Long id) {
        return delete(id);
    }

    @Override
    public void validateName(PrometheusIntegrationParam param) {
        validateName(param, null);
    }

    @Override
    public void changePrometheusIntegrationStatus(Long id, PrometheusIntegrationParam param) {
        IntegrationEntity entity = get(id);
        entity.setEnabled(param.isEnabled());
        repository.save(entity);
    }

    @Override
    public ValidationDetail validatePrometheusConfig(PrometheusIntegrationParam param) {
        ValidationDetail detail = new ValidationDetail();
        detail.setSucceeded(validate(param).isSucceeded());
        return detail;
    }

    @Override
    public ValidationDetail validatePrometheusById(Long id) {
        return validatePrometheusConfig(stored(id));
    }

    @Override
    public TaskInstance updateAuthPd(Long id, PrometheusIntegrationParam param) {
        ExceptionUtils.illegalArgs(StringUtils.isNotEmpty(param.getPassword()), "password is required");
        return taskInstanceManager.submit("Change password of Prometheus integration " + get(id).getName(), Map.of(
                "integrationId", id, "password", credentialService.encrypt(param.getPassword())),
                List.of(ChangeAuthPdSubtask.class));
    }

    /** Keeps the new password once Prometheus takes it. */
    @Component
    public static class ChangeAuthPdSubtask implements Subtask {

        @Autowired
        private PrometheusIntegrationServiceImpl service;

        @Override
        public void run(TaskContext context) {
            PrometheusIntegrationConfig config = service.stored(context.getLong("integrationId"));
            config.setPassword(service.credentialService.decrypt(context.get("password")));
            service.validate(config);
            service.update(config.getId(), config);
        }
    }

    @Override
    String check(PrometheusIntegrationParam param) throws Exception {
        return get(StringUtils.removeEnd(param.getAddress(), "/") + "/api/v1/status/buildinfo", "Authorization",
                basic(param.getUsername(), param.getPassword()));
    }
}
