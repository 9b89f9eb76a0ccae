/*
 * Queries software packages by type, name, architecture or version, checks whether a name is
 * taken, and lists the distinct types, versions, operating systems and architectures on record;
 * JpaSpecificationExecutor adds queries built at runtime.
 */
package com.veldevel.ocp.core.metadb.repo.softwarepackage;

import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface SoftwarePackageRepository extends JpaRepository<SoftwarePackageEntity, Long>,
        JpaSpecificationExecutor<SoftwarePackageEntity> {

    boolean existsByName(String name);

    /**
     * Every version of one package for one architecture, in no set order.
     */
    List<SoftwarePackageEntity> findByTypeAndPackageNameAndArchitecture(FileType type, String packageName,
            String architecture);

    /**
     * May return several rows, for example one per architecture or operating system.
     */
    List<SoftwarePackageEntity> findByTypeAndPackageNameAndVersion(FileType type, String packageName, String version);

    /** The uploaded RPM of the package and version; COMMON_NOT_FOUND when there is none. */
    default SoftwarePackageEntity nullSafeGetRpm(String packageName, String version) {
        // Takes the first row in an unsorted result, so with several matches the pick is not
        // fixed; with no match, packageName pkg and version 1.0 give a NotFoundException whose
        // detail is pkg-1.0.
        return findByTypeAndPackageNameAndVersion(FileType.RPM, packageName, version).stream().findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, packageName + "-" + version));
    }

    /**
     * Sorted by the stored constant name text, not by declaration order.
     */
    @Query("select distinct p.type from SoftwarePackageEntity p order by p.type")
    List<FileType> findDistinctTypes();

    /**
     * Nulls dropped; sorted as text, so 10.0 comes before 9.0.
     */
    @Query("select distinct p.version from SoftwarePackageEntity p where p.version is not null order by p.version")
    List<String> findDistinctVersions();

    /**
     * Nulls dropped; sorted as text.
     */
    @Query("select distinct p.operatingSystem from SoftwarePackageEntity p where p.operatingSystem is not null"
            + " order by p.operatingSystem")
    List<String> findDistinctOperatingSystems();

    /**
     * Nulls dropped; sorted as text.
     */
    @Query("select distinct p.architecture from SoftwarePackageEntity p where p.architecture is not null"
            + " order by p.architecture")
    List<String> findDistinctArchitectures();
}
