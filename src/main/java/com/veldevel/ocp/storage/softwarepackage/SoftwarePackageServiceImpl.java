/*
 * Manages software packages as a file in the object store plus a package row in the metadb. Both
 * uploads and registrations pass checkNameFree, then go to record, which copies the object's meta
 * and parses the file name into package name, version, release, operating system and architecture.
 * Listing turns the filters into a JPA Specification and can attach installations per package. The
 * agent lookup ranks RPMs with compareVersions. Deletion removes the row, then the object's record
 * and file through the proxy.
 */
package com.veldevel.ocp.storage.softwarepackage;

import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.AgentMonitorTargetEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.AgentMonitorTargetRepository;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.storage.object.ObjectStorageServiceProxy;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageInstallation;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;
import com.veldevel.ocp.storage.softwarepackage.param.CreatePackageRequest;
import com.veldevel.ocp.storage.softwarepackage.param.DeletePackageParam;
import com.veldevel.ocp.storage.softwarepackage.param.QueryPackageParam;
import com.veldevel.ocp.storage.softwarepackage.param.SoftwarePackageFilterMeta;

import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;

import java.math.BigInteger;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/** Packages as files in the object store and rows in the metadb, with the metadata their file names tell. */
@Slf4j
@Service
@RequiredArgsConstructor
public class SoftwarePackageServiceImpl implements SoftwarePackageService {

    private static final String PACKAGE_BUCKET = "software-packages";
    private static final String OCP_AGENT = "ocp-agent";
    /**
     * Matches a trailing architecture such as .x86_64, which is stripped before the name is split.
     */
    private static final Pattern ARCHITECTURE = Pattern.compile("\\.(x86_64|aarch64|noarch)$");
    /**
     * The name group is lazy, so it takes the fewest characters that still leave a digit-led
     * version and at most one hyphenated release; 'a-1-2-3' gives name 'a-1', version '2', release
     * '3'.
     */
    private static final Pattern NAME_VERSION_RELEASE = Pattern.compile("(.+?)-(\\d[^-]*)(?:-([^-]+))?");
    /**
     * A trailing OS tag such as .el7, looked for in the release, or in the version when there is
     * no release.
     */
    private static final Pattern OPERATING_SYSTEM = Pattern.compile("\\.((?:el|al|an)\\d+)$");
    private static final Comparator<String> VERSION_ORDER = SoftwarePackageServiceImpl::compareVersions;

    private final SoftwarePackageRepository packageRepository;
    private final AgentMonitorTargetRepository monitorTargetRepository;
    private final ObjectStorageServiceProxy objectStorageServiceProxy;

    /**
     * Read from the ocp.agent.version property; only the fixed-version agent lookup uses it.
     */
    @Value("${ocp.agent.version}")
    private String agentVersion;

    @Override
    @Transactional
    public SoftwarePackageMeta storePackage(MultipartFile file) {
        String name = file.getOriginalFilename();
        // Checked before the upload is written, because the store overwrites a file of the same
        // name.
        checkNameFree(name);
        return record(objectStorageServiceProxy.putExternalObject(PACKAGE_BUCKET, name, file));
    }

    @Override
    @Transactional
    public SoftwarePackageMeta createPackage(CreatePackageRequest request) {
        // Throws not found when the object has no record, so nothing is registered for a missing
        // object.
        ObjectStorageMeta object = objectStorageServiceProxy.getObjectMeta(request.getBucketName(),
                request.getObjectName());
        checkNameFree(object.getName());
        return record(object);
    }

    @Override
    public Page<SoftwarePackageMeta> listPackages(QueryPackageParam param, Pageable pageable) {
        Page<SoftwarePackageMeta> page = packageRepository.findAll(toSpecification(param), pageable)
                .map(SoftwarePackageServiceImpl::toModel);
        // Installations are fetched only on request and only for a non-empty page, in one query
        // covering every id on the page.
        if (param.isWithInstallationData() && page.hasContent()) {
            List<Long> ids = page.map(SoftwarePackageMeta::getId).getContent();
            Map<Long, List<SoftwarePackageInstallation>> installations = monitorTargetRepository
                    .findBySoftwarePackageIdIn(ids).stream()
                    .collect(Collectors.groupingBy(AgentMonitorTargetEntity::getSoftwarePackageId,
                            Collectors.mapping(SoftwarePackageServiceImpl::toInstallation, Collectors.toList())));
            // Sets each meta in place; a package with no monitor targets gets an empty list, not
            // null.
            page.forEach(meta -> meta.setInstallationData(installations.getOrDefault(meta.getId(), List.of())));
        }
        return page;
    }

    @Override
    public SoftwarePackageFilterMeta getFilterMetas() {
        SoftwarePackageFilterMeta meta = new SoftwarePackageFilterMeta();
        // None of these distinct-value queries take the caller's filters.
        meta.setFileTypeList(packageRepository.findDistinctTypes());
        meta.setVersionList(packageRepository.findDistinctVersions());
        meta.setOperatingSystemList(packageRepository.findDistinctOperatingSystems());
        meta.setArchitectureList(packageRepository.findDistinctArchitectures());
        return meta;
    }

    /** The architecture's ocp-agent RPM: the latest, or the newest release of ocp.agent.version. */
    @Override
    public SoftwarePackageMeta findMatchingOcpAgentRpm(String architecture, boolean isLatestVersion) {
        // Release order breaks ties for the latest lookup and is the whole order for a fixed
        // version; a null release compares as an empty string.
        Comparator<SoftwarePackageEntity> byRelease =
                Comparator.comparing(SoftwarePackageEntity::getReleaseVersion, VERSION_ORDER);
        Comparator<SoftwarePackageEntity> order = isLatestVersion
                ? Comparator.comparing(SoftwarePackageEntity::getVersion, VERSION_ORDER).thenComparing(byRelease)
                : byRelease;
        // With isLatestVersion false, only rows whose version equals agentVersion exactly survive.
        // max then takes the highest by order: releases '2' and '10' of one version give '10', by
        // number and not by text. No candidate throws not found naming the architecture and the
        // version asked for.
        return packageRepository.findByTypeAndPackageNameAndArchitecture(FileType.RPM, OCP_AGENT, architecture)
                .stream()
                .filter(rpm -> isLatestVersion || agentVersion.equals(rpm.getVersion()))
                .max(order)
                .map(SoftwarePackageServiceImpl::toModel)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.SOFTWARE_PACKAGE_AGENT_NOT_FOUND, architecture,
                        isLatestVersion ? "any version" : "version " + agentVersion));
    }

    @Override
    @Transactional
    public void deletePackageById(long id) {
        delete(getEntity(id));
    }

    @Override
    @Transactional
    public void batchDeletePackages(DeletePackageParam param) {
        // toList finishes every lookup before the first delete, so one unknown id throws before
        // anything is removed.
        param.getIdList().stream().map(this::getEntity).toList().forEach(this::delete);
    }

    private SoftwarePackageEntity getEntity(long id) {
        return packageRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.SOFTWARE_PACKAGE_NOT_FOUND, id));
    }

    private void delete(SoftwarePackageEntity entity) {
        // Row first, then the object's record and file. A failure in deleteObject throws inside
        // this transaction and rolls the row deletion back.
        packageRepository.delete(entity);
        objectStorageServiceProxy.deleteObject(entity.getBucketName(), entity.getName());
        log.info("Deleted software package {}", entity.getName());
    }

    /** Refuses a file name that a package has already. */
    private void checkNameFree(String name) {
        // Only the file name is checked, not the bucket.
        if (packageRepository.existsByName(name)) {
            throw new OcpException(ErrorCodes.SOFTWARE_PACKAGE_ALREADY_EXISTS, name);
        }
    }

    /** Saves the object as a package, parsed from name-version[-release][.os][.arch] plus the type's suffix. */
    private SoftwarePackageMeta record(ObjectStorageMeta object) {
        SoftwarePackageEntity entity = new SoftwarePackageEntity();
        // Copies the object's matching properties; the create time is then reset to now, the
        // package's own time.
        BeanUtils.copyProperties(object, entity);
        entity.setCreateTime(OffsetDateTime.now());
        // The type comes from the file name, and the type's suffix is removed before parsing.
        FileType type = FileType.fromFileName(object.getName());
        entity.setType(type);
        String rest = StringUtils.removeEnd(object.getName(), type.getSuffix());
        Matcher architecture = ARCHITECTURE.matcher(rest);
        // Example, with the suffix removed: 'ocp-agent-4.2.1-1.el7.x86_64' gives architecture
        // x86_64 and leaves 'ocp-agent-4.2.1-1.el7'.
        if (architecture.find()) {
            entity.setArchitecture(architecture.group(1));
            rest = rest.substring(0, architecture.start());
        }
        Matcher nameVersionRelease = NAME_VERSION_RELEASE.matcher(rest);
        // Continuing the example: name 'ocp-agent', version '4.2.1', release '1.el7'. When the
        // rest does not match, none of the name-derived fields are set here, and the row is saved
        // anyway.
        if (nameVersionRelease.matches()) {
            entity.setPackageName(nameVersionRelease.group(1));
            entity.setVersion(nameVersionRelease.group(2));
            entity.setReleaseVersion(nameVersionRelease.group(3));
            // The tag is searched in the release when there is one, else in the version: '1.el7'
            // yields el7, and the release keeps its tag.
            Matcher os = OPERATING_SYSTEM.matcher(StringUtils.defaultString(entity.getReleaseVersion(),
                    entity.getVersion()));
            if (os.find()) {
                entity.setOperatingSystem(os.group(1));
                // Without a release, the tag is cut from the version: 'tool-2.0.el8' gives version
                // '2.0' and OS el8.
                if (entity.getReleaseVersion() == null) {
                    entity.setVersion(entity.getVersion().substring(0, os.start()));
                }
            }
        }
        SoftwarePackageMeta meta = toModel(packageRepository.save(entity));
        log.info("Recorded software package {}", meta.getName());
        return meta;
    }

    private static Specification<SoftwarePackageEntity> toSpecification(QueryPackageParam param) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (StringUtils.isNotEmpty(param.getKeyword())) {
                // Escapes LIKE wildcards with '!' so the keyword matches literally. '!' is doubled
                // first, so escapes added afterwards are not doubled again; '50%_off' becomes the
                // pattern '%50!%!_off%'.
                String keyword = param.getKeyword().replace("!", "!!").replace("%", "!%").replace("_", "!_");
                predicates.add(cb.like(root.get("name"), "%" + keyword + "%", '!'));
            }
            addIn(predicates, root.get("type"), param.getFileTypeList());
            addIn(predicates, root.get("version"), param.getVersionList());
            addIn(predicates, root.get("operatingSystem"), param.getOperatingSystemList());
            addIn(predicates, root.get("architecture"), param.getArchitectureList());
            // With no filters the conjunction is empty, which JPA treats as true, so every package
            // matches.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    private static void addIn(List<Predicate> predicates, Path<?> field, Collection<?> values) {
        // A null or empty list adds no condition, so an IN with no values is never built.
        if (CollectionUtils.isNotEmpty(values)) {
            predicates.add(field.in(values));
        }
    }

    /** Compares versions split at '.', '-' and '_': numbers by value, other parts as text. */
    public static int compareVersions(String left, String right) {
        String[] a = StringUtils.defaultString(left).split("[.\\-_]");
        String[] b = StringUtils.defaultString(right).split("[.\\-_]");
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            // When both parts are all digits they compare as BigInteger, so '10' > '9' and long
            // runs cannot overflow. Otherwise they compare as text, where '10' < '9' and 'rc1' <
            // 'rc2'. An empty part is not digits, so it compares as text.
            int result = NumberUtils.isDigits(a[i]) && NumberUtils.isDigits(b[i])
                    ? new BigInteger(a[i]).compareTo(new BigInteger(b[i])) : a[i].compareTo(b[i]);
            if (result != 0) {
                return result;
            }
        }
        // When the common parts are equal, the version with more parts is greater: '4.2' < '4.2.0'
        // < '4.2.0-beta'.
        return Integer.compare(a.length, b.length);
    }

    private static SoftwarePackageMeta toModel(SoftwarePackageEntity entity) {
        SoftwarePackageMeta meta = new SoftwarePackageMeta();
        // installationData stays null here until listPackages fills it.
        BeanUtils.copyProperties(entity, meta);
        return meta;
    }

    private static SoftwarePackageInstallation toInstallation(AgentMonitorTargetEntity target) {
        SoftwarePackageInstallation installation = new SoftwarePackageInstallation();
        BeanUtils.copyProperties(target, installation);
        return installation;
    }
}
