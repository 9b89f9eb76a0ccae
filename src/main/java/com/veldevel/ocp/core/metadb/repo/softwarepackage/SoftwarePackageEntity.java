/*
 * Maps one uploaded software package.
 */
package com.veldevel.ocp.core.metadb.repo.softwarepackage;

import com.veldevel.ocp.core.constant.file.FileType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** A software package: its file in the object store and what its file name tells. */
@Data
@Entity
@Table(name = "software_package")
public class SoftwarePackageEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, which lets existsByName in SoftwarePackageRepository check for a taken name.
     */
    @Column(nullable = false, unique = true)
    private String name;

    /**
     * Names the bucket that holds the file, by name, as ObjectStorageObjectEntity.bucketName does.
     */
    private String bucketName;

    private String packageName;

    /**
     * Saved as the constant's name text; nullSafeGetRpm filters this column on RPM.
     */
    @Enumerated(EnumType.STRING)
    private FileType type;

    private String version;

    private String releaseVersion;

    private String operatingSystem;

    private String architecture;

    private Long size;

    private String sha256;

    private OffsetDateTime createTime;
}
