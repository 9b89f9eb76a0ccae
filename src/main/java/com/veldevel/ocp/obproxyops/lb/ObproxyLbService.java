/*
 * Declares the load-balancer operations that ObproxyLbServiceImpl carries out: registering
 * services of a known factory, instances tied to a proxy cluster, export and import of instance
 * configs, and setting proxy weights at the balancer.
 */
package com.veldevel.ocp.obproxyops.lb;

import com.veldevel.ocp.core.model.obproxy.LBInstance;
import com.veldevel.ocp.core.model.obproxy.LBService;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obproxyops.lb.param.LBInstanceConfigParam;
import com.veldevel.ocp.obproxyops.lb.param.LBServiceConfigParam;

import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.web.multipart.MultipartFile;

/** External load balancers in front of proxy clusters. */
public interface ObproxyLbService {

    LBService addLBService(LBServiceConfigParam param);

    List<LBService> listLBService(String factoryName);

    LBService updateLBService(Long id, LBServiceConfigParam param);

    TaskInstance addLBInstanceAndAddResources(Long clusterId, LBInstanceConfigParam param);

    LBInstance updateLBInstance(Long id, LBInstanceConfigParam param);

    /**
     * skipException lets the record be deleted even when the balancer refuses the delete.
     */
    void deleteLBInstance(Long id, boolean skipException);

    List<LBInstance> listLBInstance(Long clusterId);

    Resource exportLbInstanceConfig(Long id);

    List<LBInstance> parseLbInstanceConfigFile(MultipartFile file);

    /**
     * Sets these proxies' weight to 0 at every instance of the cluster; restoreObproxiesWeight
     * sets it back to 100.
     */
    void clearObproxiesWeight(Long id, List<Long> obproxyServerIds);

    void restoreObproxiesWeight(Long id, List<Long> obproxyServerIds);
}
