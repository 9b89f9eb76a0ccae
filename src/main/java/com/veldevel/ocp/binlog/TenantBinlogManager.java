package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.model.ActiveBinlogPreCheckResult;
import com.veldevel.ocp.binlog.model.TenantBinlogService;
import com.veldevel.ocp.binlog.request.ActivateTenantBinlogServiceRequest;
import com.veldevel.ocp.binlog.request.ActiveBinlogPreCheckRequest;
import com.veldevel.ocp.binlog.request.ModifyTenantBinlogServiceRequest;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import org.springframework.stereotype.Service;

@Service
public class TenantBinlogManager {

    public TenantBinlogService getTenantBinlogService(Long tenantId) {
        throw new UnsupportedOperationException("not yet");
    }

    public TaskInstance activateTenantBinlogService(Long tenantId, ActivateTenantBinlogServiceRequest request) {
        throw new UnsupportedOperationException("not yet");
    }

    public TaskInstance deactivateTenantBinlogService(Long tenantId) {
        throw new UnsupportedOperationException("not yet");
    }

    public TaskInstance modifyTenantBinlogService(Long tenantId, ModifyTenantBinlogServiceRequest request) {
        throw new UnsupportedOperationException("not yet");
    }

    public ActiveBinlogPreCheckResult activeTenantBinlogServicePreCheck(Long tenantId,
            ActiveBinlogPreCheckRequest request) {
        throw new UnsupportedOperationException("not yet");
    }
}
