package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obproxyops.param.AddObLinkParam;
import com.veldevel.ocp.obproxyops.param.ChangeProxyroPasswordParam;
import com.veldevel.ocp.obproxyops.param.DeleteObLinkParam;
import com.veldevel.ocp.obproxyops.param.ObLinkParam;

import java.util.List;

import org.springframework.stereotype.Service;

/** Proxy cluster link and password changes in multi-cluster mode. */
@Service
public class McObProxyClusterOperationServiceImpl implements McObProxyClusterOperationService {

    @Override
    public void batchDeleteObLinks(DeleteObLinkParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance addObLinks(Long id, List<ObLinkParam> links) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance batchAddObLink(AddObLinkParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance changeProxyroPassword(Long id, ChangeProxyroPasswordParam param) {
        throw new UnsupportedOperationException("not yet");
    }
}
