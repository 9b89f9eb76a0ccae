package com.veldevel.ocp.service.parameter;

import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.core.constant.parameter.PipelineStatus;
import com.veldevel.ocp.core.constant.parameter.ServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeHistoryEntity;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.service.parameter.model.AgentResourceConfig;
import com.veldevel.ocp.service.parameter.model.ConfigParameterTypeParams;
import com.veldevel.ocp.service.parameter.model.UpdateConfigParameterParam;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** The config properties of the agents on a service's hosts. */
public interface ConfigParameterService {

    /** The properties by type with default and current value. */
    Map<ParameterType, ConfigParameterTypeParams> listConfigParameters(ServiceType serviceType, Long id,
            Boolean changed);

    /**
     * Change history of the cluster's agent properties. Null filters are ignored, and an empty
     * type list means all types.
     */
    Page<HostAgentConfigPropertiesChangeHistoryEntity> listConfigParametersHistory(ServiceType serviceType, Long id,
            OffsetDateTime startTime, OffsetDateTime endTime, String name, String operator,
            List<ParameterType> parameterTypes, Pageable pageable);

    /**
     * A task setting the given properties; every name must belong to a parameter type.
     */
    TaskInstance updateConfigParameters(ServiceType serviceType, Long id, List<UpdateConfigParameterParam> params);

    /** A task that sets every property back to its default. */
    TaskInstance resetConfigParameters(ServiceType serviceType, Long id);

    /** ENABLED when the pipeline runs on every agent of the service's hosts. */
    PipelineStatus getCollectionSwitchStatus(ServiceType serviceType, Long id, ParameterType parameterType);

    /**
     * A task switching a type's collection pipeline on or off through its switch property.
     */
    TaskInstance modifyParameterTypeSwitch(Long id, ParameterType parameterType, Boolean enable);

    /** The limits of each agent process on each host. */
    List<AgentResourceConfig> listObAgentResourceConfigs(ServiceType serviceType, Long id);

    /** A task that sets the limits of the agent process on every host of the cluster. */
    TaskInstance ModifyClusterAgentResource(Long id, String process, Double cpuSpec, Double memSpec);
}
