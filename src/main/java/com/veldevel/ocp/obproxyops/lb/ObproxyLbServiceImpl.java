package com.veldevel.ocp.obproxyops.lb;

import com.veldevel.ocp.core.model.obproxy.LBInstance;
import com.veldevel.ocp.core.model.obproxy.LBService;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obproxyops.lb.param.LBInstanceConfigParam;
import com.veldevel.ocp.obproxyops.lb.param.LBServiceConfigParam;

import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/** External load balancers in front of proxy clusters. */
@Service
public class ObproxyLbServiceImpl implements ObproxyLbService {

    @Override
    public LBService addLBService(LBServiceConfigParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<LBService> listLBService(String factoryName) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public LBService updateLBService(Long id, LBServiceConfigParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance addLBInstanceAndAddResources(Long clusterId, LBInstanceConfigParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public LBInstance updateLBInstance(Long id, LBInstanceConfigParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void deleteLBInstance(Long id, boolean skipException) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<LBInstance> listLBInstance(Long clusterId) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public Resource exportLbInstanceConfig(Long id) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<LBInstance> parseLbInstanceConfigFile(MultipartFile file) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void clearObproxiesWeight(Long id, List<Long> obproxyServerIds) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void restoreObproxiesWeight(Long id, List<Long> obproxyServerIds) {
        throw new UnsupportedOperationException("not yet");
    }
}
