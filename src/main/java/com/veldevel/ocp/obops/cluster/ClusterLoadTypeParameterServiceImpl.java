/*
 * Puts a load type's template parameter values beside a cluster's live values. It reads them
 * through an operator that the factory builds for the cluster id.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.obops.parameter.ClusterParameterTemplateServiceImpl;
import com.veldevel.ocp.obops.parameter.LoadTypeParameter;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClusterLoadTypeParameterServiceImpl implements ClusterLoadTypeParameterService {

    @Autowired
    private SystemRootObOperatorFactory obOperatorFactory;

    /** Each parameter the load type sets, with the cluster's current value beside the load type's. */
    @Override
    public LoadTypeParameter listLoadTypeParameters(Long id, LoadType loadType) {
        // One operator serves every parameter lookup below.
        ClusterOperator operator = obOperatorFactory.createObOperator(id).cluster();
        LoadTypeParameter result = new LoadTypeParameter();
        result.setLoadType(loadType);
        // The TreeMap copy sorts by parameter name, so the changes come out alphabetically; a
        // template holding b then a yields a then b. Each current value is read live, with one
        // getParameter call per parameter, and the shared template map is left unchanged.
        result.setParameters(new TreeMap<>(ClusterParameterTemplateServiceImpl.LOAD_TYPE_PARAMETERS.get(loadType))
                .entrySet().stream().map(parameter -> new LoadTypeParameter.Change(parameter.getKey(),
                        operator.getParameter(parameter.getKey()), parameter.getValue())).toList());
        return result;
    }
}
