/*
 * Declares the operations on cluster parameter templates. Stored templates can be searched page by
 * page, read, created, updated, deleted, exported to a file, parsed back from one, and looked up
 * by version. A second listTemplates returns the fixed per-load-type parameter sets instead of
 * stored rows, and updateLoadType applies one of those sets to a cluster.
 */
package com.veldevel.ocp.obops.parameter;

import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.obops.cluster.model.ClusterLoadTypeParameterTemplate;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameterTemplate;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameterTemplateObVersionRelation;
import com.veldevel.ocp.obops.parameter.param.ClusterParameterTemplateParam;
import com.veldevel.ocp.obops.parameter.param.QueryClusterLoadTypeRequest;
import com.veldevel.ocp.obops.parameter.param.QueryClusterParameterTemplateParam;

import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.multipart.MultipartFile;

public interface ClusterParameterTemplateService {

    Page<ClusterParameterTemplate> listTemplates(QueryClusterParameterTemplateParam param, Pageable pageable);

    /**
     * Unlike the overload above, this one reads no stored templates; it builds the load-type
     * parameter sets in memory.
     */
    Page<ClusterLoadTypeParameterTemplate> listTemplates(QueryClusterLoadTypeRequest request);

    ClusterParameterTemplate findTemplate(Long id);

    ClusterParameterTemplate createTemplate(ClusterParameterTemplateParam param);

    ClusterParameterTemplate updateTemplate(Long id, ClusterParameterTemplateParam param);

    void deleteTemplate(Long id);

    Resource exportClusterParameterTemplate(Long id);

    ClusterParameterTemplate parseClusterParameterTemplateFile(MultipartFile file);

    ClusterParameterTemplateObVersionRelation getObVersionParameterTemplateRelation(String version);

    /**
     * The id here is a cluster's id, not a template's.
     */
    void updateLoadType(Long id, LoadType loadType);
}
