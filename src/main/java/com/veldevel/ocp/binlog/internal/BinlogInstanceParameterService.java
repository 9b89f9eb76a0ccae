package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.binlog.model.BinlogInstanceParameter;
import com.veldevel.ocp.binlog.request.ModifyBinlogClusterParameterRequest;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogParameterRepository;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** An instance's parameters: its own values override its cluster's. */
@Service
@RequiredArgsConstructor
public class BinlogInstanceParameterService {

    private final BinlogInstanceServiceImpl instanceService;
    private final BinlogClusterParameterService clusterParameterService;
    private final BinlogClusterServiceImpl clusterService;
    private final BinlogParameterRepository parameterRepository;

    public List<BinlogInstanceParameter> listBinlogInstanceParameters(Long clusterId, String instanceName) {
        // Fails before anything is read if the instance does not exist.
        instanceService.nullSafeGet(clusterId, instanceName);
        Map<String, String> own = BinlogClusterParameterService.values(
                parameterRepository.findByClusterIdAndInstanceName(clusterId, instanceName));
        // Cluster values already fall back to defaults. The instance's own rows override them, and
        // the level shows which one applies.
        return clusterParameterService.listBinlogClusterParameters(clusterId).stream().map(cluster -> {
            BinlogInstanceParameter parameter = new BinlogInstanceParameter();
            parameter.setName(cluster.getName());
            parameter.setValue(own.getOrDefault(cluster.getName(), cluster.getValue()));
            parameter.setLevel(own.containsKey(cluster.getName()) ? "INSTANCE" : "CLUSTER");
            return parameter;
        }).toList();
    }

    public void modifyBinlogInstanceParameter(Long clusterId, String instanceName,
            ModifyBinlogClusterParameterRequest request) {
        BinlogInstanceEntity instance = instanceService.nullSafeGet(clusterId, instanceName);
        // Saved at the instance level and checked against the cluster's version, then pushed to
        // this instance only.
        clusterParameterService.save(clusterService.nullSafeGet(clusterId), instanceName, request.getParameters());
        instanceService.call(instance, "PUT", "/parameters", request.getParameters());
    }
}
