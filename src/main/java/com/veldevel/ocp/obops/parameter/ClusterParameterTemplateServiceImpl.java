package com.veldevel.ocp.obops.parameter;

import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implements ClusterParameterTemplateService.
 */
@Slf4j
@Service
public class ClusterParameterTemplateServiceImpl implements ClusterParameterTemplateService {

    /**
     * The cluster parameters each load type sets: how long a query may run before it counts as a large one (and
     * yields to the short ones), and how long one may run before its trace is logged as slow. Analytic loads run
     * long queries by nature, transactional and key-value ones short ones.
     */
    static final Map<LoadType, Map<String, String>> LOAD_TYPE_PARAMETERS = Map.of(
            LoadType.OLTP, Map.of("large_query_threshold", "5s", "trace_log_slow_query_watermark", "1s"),
            LoadType.KV, Map.of("large_query_threshold", "1s", "trace_log_slow_query_watermark", "100ms"),
            LoadType.HTAP, Map.of("large_query_threshold", "600s", "trace_log_slow_query_watermark", "10s"),
            LoadType.OLAP, Map.of("large_query_threshold", "3600s", "trace_log_slow_query_watermark", "60s"));

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private ObClusterRepository clusterRepository;
    @Autowired
    private SystemRootObOperatorFactory obOperatorFactory;

    /**
     * Sets the cluster parameters of the load type on the cluster, then records the type.
     */
    @Override
    public void updateLoadType(Long id, LoadType loadType) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        ClusterOperator operator = obOperatorFactory.createObOperator(id).cluster();
        LOAD_TYPE_PARAMETERS.get(loadType).forEach(operator::setParameter);
        cluster.setLoadType(loadType);
        clusterRepository.save(cluster);
        log.info("Cluster {} set for load type {}", cluster.getName(), loadType);
    }
}
