package com.veldevel.ocp.storage.softwarepackage;

import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;
import com.veldevel.ocp.storage.softwarepackage.param.CreatePackageRequest;
import com.veldevel.ocp.storage.softwarepackage.param.DeletePackageParam;
import com.veldevel.ocp.storage.softwarepackage.param.QueryPackageParam;
import com.veldevel.ocp.storage.softwarepackage.param.SoftwarePackageFilterMeta;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.multipart.MultipartFile;

/** The software packages the server installs on hosts. */
public interface SoftwarePackageService {

    /** Stores the uploaded file in the package bucket and records it as a package. */
    SoftwarePackageMeta storePackage(MultipartFile file);

    /** Records as a package an object that is already in the object store. */
    SoftwarePackageMeta createPackage(CreatePackageRequest request);

    /**
     * All filters are ANDed; installations are added only when the param asks for them.
     */
    Page<SoftwarePackageMeta> listPackages(QueryPackageParam param, Pageable pageable);

    /**
     * The distinct values that the stored packages have.
     */
    SoftwarePackageFilterMeta getFilterMetas();

    /** The ocp-agent RPM of the architecture. */
    SoftwarePackageMeta findMatchingOcpAgentRpm(String architecture, boolean isLatestVersion);

    /** Deletes the package's row and its file. */
    void deletePackageById(long id);

    /** Deletes the packages, none when one of them does not exist. */
    void batchDeletePackages(DeletePackageParam param);
}
