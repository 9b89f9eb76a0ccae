/*
 * Implements the template service over a repository of template entities. Each method that works
 * on one stored template loads it through find, which throws NotFoundException for an unknown id,
 * and returns it through toModel. Create and update share save, which checks that the name is
 * free, copies the param onto the entity and defaults the mode. Load-type templates are never
 * stored: they come from the fixed LOAD_TYPE_PARAMETERS table. updateLoadType pushes that table's
 * values to the running cluster through an operator and only then records the load type on the
 * cluster row.
 */
package com.veldevel.ocp.obops.parameter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.core.constant.parameter.TemplateMode;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterParameterTemplateEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterParameterTemplateRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.ParameterTemplateFiles;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.ClusterLoadTypeParameterTemplate;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameterTemplate;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameterTemplateObVersionRelation;
import com.veldevel.ocp.obops.parameter.param.ClusterParameterTemplateParam;
import com.veldevel.ocp.obops.parameter.param.QueryClusterLoadTypeRequest;
import com.veldevel.ocp.obops.parameter.param.QueryClusterParameterTemplateParam;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
@RequiredArgsConstructor
public class ClusterParameterTemplateServiceImpl implements ClusterParameterTemplateService {

    /**
     * Map.of makes both levels immutable, and each of the four load types sets the same two
     * parameters. The limits grow from KV through OLTP and HTAP to OLAP; for example,
     * large_query_threshold goes 1s, 5s, 600s, 3600s.
     */
    public static final Map<LoadType, Map<String, String>> LOAD_TYPE_PARAMETERS = Map.of(
            LoadType.OLTP, Map.of("large_query_threshold", "5s", "trace_log_slow_query_watermark", "1s"),
            LoadType.KV, Map.of("large_query_threshold", "1s", "trace_log_slow_query_watermark", "100ms"),
            LoadType.HTAP, Map.of("large_query_threshold", "600s", "trace_log_slow_query_watermark", "10s"),
            LoadType.OLAP, Map.of("large_query_threshold", "3600s", "trace_log_slow_query_watermark", "60s"));

    private final ClusterDaoManager clusterDaoManager;
    private final ObClusterRepository clusterRepository;
    /**
     * Builds the operator that updateLoadType uses to set parameters on the running cluster,
     * looked up by cluster id.
     */
    private final SystemRootObOperatorFactory obOperatorFactory;
    private final ObClusterParameterTemplateRepository templateRepository;
    private final ObjectMapper objectMapper;

    @Override
    public Page<ClusterParameterTemplate> listTemplates(QueryClusterParameterTemplateParam param, Pageable pageable) {
        // The repository applies the name, version and mode filters and the paging. Page.map
        // converts each entity while keeping the page's totals.
        return templateRepository.search(param.getNameLike(), param.getObVersion(), param.getTemplateMode(), pageable)
                .map(this::toModel);
    }

    @Override
    public Page<ClusterLoadTypeParameterTemplate> listTemplates(QueryClusterLoadTypeRequest request) {
        // defaultIfNull makes a null requested load type compare each constant with itself, so
        // every type passes; a request for KV keeps only KV. The request's version and mode are
        // not read. The result is one page in the enum's declaration order, and each TreeMap sorts
        // the two names, so large_query_threshold comes first.
        return new PageImpl<>(Arrays.stream(LoadType.values())
                .filter(loadType -> ObjectUtils.defaultIfNull(request.getLoadType(), loadType) == loadType)
                .map(loadType -> new ClusterLoadTypeParameterTemplate(loadType,
                        new TreeMap<>(LOAD_TYPE_PARAMETERS.get(loadType)))).toList());
    }

    @Override
    public ClusterParameterTemplate findTemplate(Long id) {
        return toModel(find(id));
    }

    @Override
    public ClusterParameterTemplate createTemplate(ClusterParameterTemplateParam param) {
        // A new entity has no id yet, so save's name check sees every existing template as another
        // one.
        return save(new ObClusterParameterTemplateEntity(), param);
    }

    @Override
    public ClusterParameterTemplate updateTemplate(Long id, ClusterParameterTemplateParam param) {
        // The template is loaded first, so an unknown id fails with NotFoundException before the
        // name is checked.
        return save(find(id), param);
    }

    @Override
    public void deleteTemplate(Long id) {
        // Loading through find makes deleting an unknown id throw NotFoundException rather than
        // doing nothing.
        templateRepository.delete(find(id));
    }

    /** The template as a JSON file of the form parseClusterParameterTemplateFile reads. */
    @Override
    public Resource exportClusterParameterTemplate(Long id) {
        return ParameterTemplateFiles.export(objectMapper, toModel(find(id)), new ClusterParameterTemplateParam());
    }

    /** Reads an exported file back; one without a name or parameters is refused. */
    @Override
    public ClusterParameterTemplate parseClusterParameterTemplateFile(MultipartFile file) {
        ClusterParameterTemplate template = ParameterTemplateFiles.parse(objectMapper, file,
                ClusterParameterTemplate.class, t -> StringUtils.isNotBlank(t.getName())
                        && MapUtils.isNotEmpty(t.getParameters()), "not a cluster parameter template file");
        // Clearing the id makes the result read as an unsaved template, whatever id the file
        // carried.
        template.setId(null);
        return template;
    }

    /** The templates whose version is a prefix of this one. */
    @Override
    public ClusterParameterTemplateObVersionRelation getObVersionParameterTemplateRelation(String version) {
        ClusterParameterTemplateObVersionRelation relation = new ClusterParameterTemplateObVersionRelation();
        relation.setObVersion(version);
        // Null name and mode filters, with an unpaged request sorted by id, return every matching
        // template in ascending id order as a plain list.
        relation.setTemplates(templateRepository.search(null, version, null, Pageable.unpaged(Sort.by("id")))
                .map(this::toModel).getContent());
        return relation;
    }

    @Override
    public void updateLoadType(Long id, LoadType loadType) {
        // The cluster row is fetched before anything is set on the live cluster.
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        ClusterOperator operator = obOperatorFactory.createObOperator(id).cluster();
        // Each of the load type's two parameters is set with its own call. If one call throws, any
        // value already set stays on the cluster and the load type below is never saved.
        LOAD_TYPE_PARAMETERS.get(loadType).forEach(operator::setParameter);
        // The load type is recorded only after every parameter was set without an exception.
        cluster.setLoadType(loadType);
        clusterRepository.save(cluster);
        log.info("Cluster {} set for load type {}", cluster.getName(), loadType);
    }

    /** Saves the param into the entity; another template's name is refused. */
    private ClusterParameterTemplate save(ObClusterParameterTemplateEntity entity,
            ClusterParameterTemplateParam param) {
        // Passing 0 when the entity has no id counts any template with this name as a clash. On
        // update the template's own id is excluded, so keeping its current name passes.
        ExceptionUtils.illegalArgs(!templateRepository.existsByNameAndIdNot(param.getName(),
                ObjectUtils.defaultIfNull(entity.getId(), 0L)), "a parameter template named " + param.getName()
                + " exists");
        // Spring copies every matching property, nulls included, so an update replaces the
        // description and other fields wholesale rather than patching them.
        BeanUtils.copyProperties(param, entity);
        // A param without a mode gets DISTRIBUTED_SHARED_NOTHING; the null copied on the line
        // above is overwritten here.
        entity.setTemplateMode(ObjectUtils.defaultIfNull(param.getTemplateMode(),
                TemplateMode.DISTRIBUTED_SHARED_NOTHING));
        // The saved entity is converted, so the returned model carries the id the repository
        // assigned.
        return toModel(templateRepository.save(entity));
    }

    private ObClusterParameterTemplateEntity find(Long id) {
        return templateRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "parameter template " + id));
    }

    private ClusterParameterTemplate toModel(ObClusterParameterTemplateEntity entity) {
        ClusterParameterTemplate template = new ClusterParameterTemplate();
        BeanUtils.copyProperties(entity, template);
        // The parameters are copied into a TreeMap, so the model's map is sorted by parameter name
        // and separate from the entity's map.
        template.setParameters(new TreeMap<>(entity.getParameters()));
        return template;
    }

}
