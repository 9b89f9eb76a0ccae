/*
 * Manages binlog cluster parameters at two layers. The first is a catalog of known parameters,
 * read from a classpath JSON file and filtered by the version each parameter appeared in; the
 * second is stored values per cluster or per instance. Cluster values are listed by laying stored
 * rows over catalog defaults. They are modified by validating against the catalog, upserting rows,
 * then sending the new values to running servers. Templates are named parameter maps stored as
 * JSON text; they can be listed, created, updated, deleted, exported and parsed from YAML files,
 * and every template write is validated against the full catalog.
 */
package com.veldevel.ocp.binlog.internal;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.veldevel.ocp.binlog.internal.model.BinlogClusterParameterTemplate;
import com.veldevel.ocp.binlog.model.BinlogClusterParameter;
import com.veldevel.ocp.binlog.model.BinlogClusterParameterInfo;
import com.veldevel.ocp.binlog.request.BinlogClusterParameterTemplateRequest;
import com.veldevel.ocp.binlog.request.ModifyBinlogClusterParameterRequest;
import com.veldevel.ocp.binlog.request.QueryBinlogClusterParameterTemplateRequest;
import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogParameterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogParameterTemplateEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogParameterRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogParameterTemplateRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogServerRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.ParameterTemplateFiles;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageServiceImpl;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/** Binlog cluster parameters (binlog/parameters.json; binlog_parameter rows, pushed to the servers), templates. */
@Service
@RequiredArgsConstructor
public class BinlogClusterParameterService {

    private final BinlogClusterServiceImpl clusterService;
    private final BinlogServerRepository serverRepository;
    private final BinlogParameterRepository parameterRepository;
    private final BinlogParameterTemplateRepository templateRepository;
    private final BinlogServerClient client;
    private final ObjectMapper objectMapper;
    /**
     * A separate YAML mapper handles template files; findAndRegisterModules registers the Jackson
     * modules found on the classpath.
     */
    private final ObjectMapper yaml = new YAMLMapper().findAndRegisterModules();

    /** The parameters servers of the version know (all when it is null). */
    @SneakyThrows
    public List<BinlogClusterParameterInfo> listBinlogClusterParameterInfo(String version) {
        // The catalog file is read and parsed anew on every call, nothing is cached, and each
        // validate call reads it once.
        List<BinlogClusterParameterInfo> all = objectMapper.readValue(new ClassPathResource(
                "binlog/parameters.json").getInputStream(), new TypeReference<>() {});
        // This keeps entries whose sinceVersion is at or below the given version. For example,
        // with version 2.0.0, entries since 1.5.0 or 2.0.0 stay, while an entry since 2.1.0 is
        // dropped.
        return all.stream().filter(p -> version == null
                || SoftwarePackageServiceImpl.compareVersions(p.getSinceVersion(), version) <= 0).toList();
    }

    public List<BinlogClusterParameter> listBinlogClusterParameters(Long clusterId) {
        // Only cluster-level rows, those with a null instance name, count here, so instance-level
        // values never show. values throws on duplicate names, so this level is expected to hold
        // one row per name.
        Map<String, String> set = values(parameterRepository.findByClusterIdAndInstanceNameIsNull(clusterId));
        // The catalog is filtered by the cluster's version, so a stored row for a parameter that
        // version does not know is left out; a known parameter with no row shows its default
        // value.
        return listBinlogClusterParameterInfo(clusterService.nullSafeGet(clusterId).getVersion()).stream()
                .map(info -> {
                    BinlogClusterParameter parameter = new BinlogClusterParameter();
                    BeanUtils.copyProperties(info, parameter);
                    parameter.setValue(set.getOrDefault(info.getName(), info.getDefaultValue()));
                    return parameter;
                }).toList();
    }

    /**
     * Rows are saved first. Then each RUNNING server receives a PUT carrying only the parameters
     * in this request, while servers in any other status receive nothing from this call.
     */
    public void modifyBinlogClusterParameter(Long clusterId, ModifyBinlogClusterParameterRequest request) {
        var cluster = clusterService.nullSafeGet(clusterId);
        save(cluster, null, request.getParameters());
        for (var server : serverRepository.findByClusterIdOrderById(clusterId)) {
            if (server.getStatus() == BinlogServerStatus.RUNNING) {
                // clusterService.password is called again for each running server.
                client.send(server, clusterService.password(cluster), "PUT", "/api/v1/parameters",
                        request.getParameters());
            }
        }
    }

    public Page<BinlogClusterParameterTemplate> listBinlogClusterParameterTemplates(
            QueryBinlogClusterParameterTemplateRequest request, Pageable pageable) {
        // A null nameLike is passed on as an empty string rather than as null.
        return templateRepository.findByNameContaining(StringUtils.defaultString(request.getNameLike()), pageable)
                .map(this::toModel);
    }

    public BinlogClusterParameterTemplate getBinlogClusterParameterTemplate(Long id) {
        return toModel(find(id));
    }

    public BinlogClusterParameterTemplate createBinlogClusterParameterTemplate(
            BinlogClusterParameterTemplateRequest request) {
        // Create and update share the private save method. Update passes the stored entity, so
        // keeping its current name does not trip the uniqueness check.
        return save(new BinlogParameterTemplateEntity(), request);
    }

    public BinlogClusterParameterTemplate updateBinlogClusterParameterTemplate(Long id,
            BinlogClusterParameterTemplateRequest request) {
        return save(find(id), request);
    }

    /**
     * An unknown id fails in find with NotFoundException before anything is deleted.
     */
    public void deleteBinlogClusterParameterTemplate(Long id) {
        templateRepository.delete(find(id));
    }

    public Resource exportBinlogClusterParameterTemplate(Long id) {
        // The template is converted to its model and written as YAML through
        // ParameterTemplateFiles, together with an empty request object.
        return ParameterTemplateFiles.export(yaml, toModel(find(id)), new BinlogClusterParameterTemplateRequest());
    }

    public BinlogClusterParameterTemplate parseBinlogClusterParameterTemplateFile(MultipartFile file) {
        // The predicate accepts a parsed file only if it has a non-blank name and a non-null
        // parameters map; the message accompanies a rejected file.
        BinlogClusterParameterTemplate template = ParameterTemplateFiles.parse(yaml, file,
                BinlogClusterParameterTemplate.class, t -> StringUtils.isNotBlank(t.getName())
                        && t.getParameters() != null, "not a binlog parameter template file");
        // Validation runs against the whole catalog, because no cluster version is known at this
        // point.
        validate(null, template.getParameters());
        // The id from the file is dropped, so the returned template refers to no stored row.
        template.setId(null);
        return template;
    }

    /** Saves the values at the level (an instance name, null: the cluster). */
    void save(BinlogClusterEntity cluster, String instanceName, Map<String, String> parameters) {
        // Validation uses the cluster's version, so a parameter introduced after that version is
        // refused.
        validate(cluster.getVersion(), parameters);
        // Every row of the cluster, at both levels, is loaded once. Each name then reuses the row
        // with the same name and level, or gets a new entity, so repeated saves update rows
        // instead of adding duplicates.
        List<BinlogParameterEntity> rows = parameterRepository.findByClusterId(cluster.getId());
        parameters.forEach((name, value) -> {
            BinlogParameterEntity row = rows.stream().filter(r -> r.getName().equals(name)
                    && Objects.equals(r.getInstanceName(), instanceName)).findFirst()
                    .orElseGet(BinlogParameterEntity::new);
            // All four fields are set even on a found row; on such a row only the value can
            // actually change.
            row.setClusterId(cluster.getId());
            row.setInstanceName(instanceName);
            row.setName(name);
            row.setValue(value);
            parameterRepository.save(row);
        });
    }

    /**
     * Duplicate names make Collectors.toMap throw IllegalStateException, so callers pass rows from
     * a single level.
     */
    static Map<String, String> values(List<BinlogParameterEntity> rows) {
        return rows.stream().collect(Collectors.toMap(BinlogParameterEntity::getName, BinlogParameterEntity::getValue));
    }

    /**
     * Every name must be in the catalog for the version, and entries are checked in map order
     * until the first failure. An INT parameter needs an all-digit value, so "42" passes while
     * "-1", "4.2" and an empty string fail.
     */
    private void validate(String version, Map<String, String> parameters) {
        Map<String, BinlogClusterParameterInfo> known = listBinlogClusterParameterInfo(version).stream()
                .collect(Collectors.toMap(BinlogClusterParameterInfo::getName, info -> info));
        parameters.forEach((name, value) -> {
            ExceptionUtils.illegalArgs(known.containsKey(name), "unknown binlog parameter " + name);
            ExceptionUtils.illegalArgs(!"INT".equals(known.get(name).getValueType())
                    || NumberUtils.isDigits(value), name + " takes an integer");
        });
    }

    @SneakyThrows
    private BinlogClusterParameterTemplate save(BinlogParameterTemplateEntity entity,
            BinlogClusterParameterTemplateRequest request) {
        // The name check passes when the request keeps the entity's current name or uses a name no
        // template has. Renaming template a to an existing b fails, while saving a as a passes. A
        // new entity has a null name, so its name must be unused.
        ExceptionUtils.illegalArgs(request.getName().equals(entity.getName())
                || !templateRepository.existsByName(request.getName()), request.getName() + " exists");
        validate(null, request.getParameters());
        // Every same-named property is copied except parameters, which is a map on the request but
        // JSON text on the entity.
        BeanUtils.copyProperties(request, entity, "parameters");
        entity.setParameters(objectMapper.writeValueAsString(request.getParameters()));
        // The create time is set only on the first save, while the update time is set on every
        // save.
        entity.setCreateTime(Objects.requireNonNullElseGet(entity.getCreateTime(), OffsetDateTime::now));
        entity.setUpdateTime(OffsetDateTime.now());
        return toModel(templateRepository.save(entity));
    }

    private BinlogParameterTemplateEntity find(Long id) {
        // Every template read, update, delete and export goes through this lookup, so an unknown
        // id always fails with NotFoundException.
        return templateRepository.findById(id).orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                "template " + id));
    }

    @SneakyThrows
    private BinlogClusterParameterTemplate toModel(BinlogParameterTemplateEntity entity) {
        BinlogClusterParameterTemplate template = new BinlogClusterParameterTemplate();
        // Same-named properties are copied except parameters, which is JSON text on the entity.
        BeanUtils.copyProperties(entity, template, "parameters");
        // The stored JSON text is parsed back into the parameter map on every conversion.
        template.setParameters(objectMapper.readValue(entity.getParameters(), new TypeReference<>() {}));
        return template;
    }
}
