/*
 * Exercises the software-package endpoints end to end. It covers uploading files, registering
 * objects that already sit in an object-storage bucket, listing with filters, the filter metadata,
 * the agent-RPM lookup, and single and batch deletion. Type, package name, version, release,
 * operating system and architecture are all expected to come from the file name alone. Most tests
 * prefix their files with a random key() and list with that keyword, so other rows do not change
 * their counts. The agent test cannot be scoped that way, so it first deletes the existing aarch64
 * agent RPMs. Rows that other tests could see are removed in finally blocks.
 */
package com.veldevel.ocp.server.softwarepackage;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.AgentMonitorTargetEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.AgentMonitorTargetRepository;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.server.OcpTestBase;
import com.veldevel.ocp.storage.object.ObjectStorageServiceProxy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Software packages through their endpoints, as admin. */
class SoftwarePackageControllerTest extends OcpTestBase {

    private static final String S = "/api/v2/software-packages";

    @Autowired
    private ObjectStorageServiceProxy objectStorageServiceProxy;
    @Autowired
    private SoftwarePackageRepository packageRepository;
    @Autowired
    private AgentMonitorTargetRepository monitorTargetRepository;
    @Value("${ocp.file.local.dir}")
    private String storeDir;
    /**
     * The agent version the server is configured with; the lookup test builds its RPM versions
     * around it, so the expected match does not depend on a hard-coded version.
     */
    @Value("${ocp.agent.version}")
    private String agentVersion;

    /**
     * The file name doubles as the file content, so the stored size is the name's byte count. The
     * raw result is returned so that callers can expect error statuses as well as 200.
     */
    private ResultActions upload(String fileName) throws Exception {
        return call(multipart(S).file(new MockMultipartFile("file", fileName, null, fileName.getBytes())));
    }

    /**
     * Requires 200, then reads the new id from $.data.id. JsonPath returns an Integer or a Long
     * depending on magnitude, hence the cast through Number.
     */
    private long uploadId(String fileName) throws Exception {
        String json = text(upload(fileName).andExpect(OK));
        return ((Number) JsonPath.read(json, "$.data.id")).longValue();
    }

    /**
     * Eight hex characters from a random UUID after "pkg", so a keyword search on it finds only
     * the packages this test created.
     */
    private static String key() {
        return "pkg" + UUID.randomUUID().toString().substring(0, 8);
    }

    @Test
    void uploadRegisterListAndFilterMetas() throws Exception {
        String key = key();
        // Expected split: package name is the key, version 1.2.0, release 3.el7, OS el7,
        // architecture x86_64, as the list assertions below check.
        long rpm = uploadId(key + "-1.2.0-3.el7.x86_64.rpm");
        String tar = key + "-tool-2.0.1.al8.aarch64.tar.gz";
        // The object must exist in the bucket before it is registered; registering a missing
        // object is a 404, as the last test shows.
        objectStorageServiceProxy.putExternalObject("imports", tar, new MockMultipartFile("f", tar.getBytes()));
        // key-tool-2.0.1.al8.aarch64.tar.gz is expected to split into package key-tool, version
        // 2.0.1 and OS al8. Its size equals tar.length() because the name was also the content.
        call(post(S), "{\"bucketName\":\"imports\",\"objectName\":\"" + tar + "\"}").andExpect(OK)
                .andExpect(data("type", "TAR_GZ")).andExpect(data("packageName", key + "-tool"))
                .andExpect(data("version", "2.0.1")).andExpect(data("operatingSystem", "al8"))
                .andExpect(data("size", tar.length()));
        // A monitor target that points at the RPM's id is what makes the RPM report one entry in
        // installationData, with this service name.
        AgentMonitorTargetEntity target = new AgentMonitorTargetEntity();
        target.setHostId(7L);
        target.setServiceType(HostServiceType.OB_PROXY);
        target.setServiceName("obproxy");
        target.setSoftwarePackageId(rpm);
        target = monitorTargetRepository.save(target);
        try {
            // contents[1] is the RPM and contents[0] is the tar registered after it, so the list
            // is expected in reverse order of creation.
            call(get(S).param("keyword", key)).andExpect(data("contents", hasSize(2)))
                    .andExpect(data("contents[1].type", "RPM")).andExpect(data("contents[1].packageName", key))
                    .andExpect(data("contents[1].version", "1.2.0"))
                    .andExpect(data("contents[1].releaseVersion", "3.el7"))
                    .andExpect(data("contents[1].operatingSystem", "el7"))
                    .andExpect(data("contents[1].architecture", "x86_64"))
                    .andExpect(data("contents[1].installationData[0].serviceName", "obproxy"))
                    .andExpect(data("contents[0].installationData", hasSize(0)));
            // With withInstallationData=false the field is left out of the JSON entirely. It is
            // not sent as the empty list the tar shows above.
            call(get(S).param("keyword", key).param("type", "TAR_GZ").param("withInstallationData", "false"))
                    .andExpect(data("contents", hasSize(1))).andExpect(data("contents[0].bucketName", "imports"))
                    .andExpect(jsonPath("$.data.contents[0].installationData").doesNotExist());
            // filterMetas is not keyword-scoped, so only hasItem checks are stable when other
            // packages exist.
            call(get(S + "/filterMetas")).andExpect(data("fileTypeList", hasItem("TAR_GZ")))
                    .andExpect(data("versionList", hasItem("2.0.1")))
                    .andExpect(data("operatingSystemList", hasItem("al8")))
                    .andExpect(data("architectureList", hasItem("aarch64")));
        } finally {
            // Deleting the target in finally means the row does not outlive a failed assertion.
            monitorTargetRepository.delete(target);
        }
    }

    @Test
    void findMatchingOcpAgentRpmOfServerVersionOrLatest() throws Exception {
        // All existing aarch64 ocp-agent RPMs are removed first, because the lookup is not limited
        // to this test's rows and older ones could change which id wins.
        packageRepository.deleteAll(packageRepository.findByTypeAndPackageNameAndArchitecture(FileType.RPM,
                "ocp-agent", "aarch64"));
        // Expected picks: without isLatestVersion, the build of the configured agentVersion with
        // the higher release. Release -10 must beat -9, so the comparison is numeric, not textual.
        // With isLatestVersion, 99.10.0 must beat 99.9.0 by the same numeric comparison of version
        // parts.
        String[] versions = {agentVersion + "-9", agentVersion + "-10", "99.10.0-1", "99.9.0-2"};
        long[] ids = new long[versions.length];
        for (int i = 0; i < versions.length; i++) {
            // For example, ocp-agent-<agentVersion>-10.el7.aarch64.rpm; ids[i] follows the order
            // of versions.
            ids[i] = uploadId("ocp-agent-" + versions[i] + ".el7.aarch64.rpm");
        }
        try {
            call(get(S + "/findMatchingOcpAgentRpm").param("architecture", "aarch64")).andExpect(data("id", ids[1]));
            call(get(S + "/findMatchingOcpAgentRpm").param("architecture", "aarch64")
                    .param("isLatestVersion", "true")).andExpect(data("id", ids[2]));
            // No noarch build was uploaded, so the lookup finds nothing.
            call(get(S + "/findMatchingOcpAgentRpm").param("architecture", "noarch")).andExpect(NOT_FOUND)
                    .andExpect(error("SOFTWARE_PACKAGE_AGENT_NOT_FOUND"));
        } finally {
            // Arrays.toString renders the ids as a JSON array such as [5, 6, 7, 8]. The status is
            // not checked, so cleanup adds no assertion of its own.
            call(post(S + "/batchDelete"), "{\"idList\":" + Arrays.toString(ids) + "}");
        }
    }

    @Test
    void deleteAndBatchDeleteRemoveTheStoredFiles() throws Exception {
        String key = key();
        long[] ids = new long[3];
        Path[] files = new Path[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = uploadId(key + "-" + i + ".0.zip");
            // The stored file keeps the uploaded name under software-packages.
            files[i] = Path.of(storeDir, "software-packages", key + "-" + i + ".0.zip");
            assertTrue(Files.exists(files[i]));
        }
        call(delete(S + "/" + ids[0])).andExpect(OK);
        assertFalse(Files.exists(files[0]));
        // A second delete of the same id is a 404 rather than a silent success.
        call(delete(S + "/" + ids[0])).andExpect(NOT_FOUND).andExpect(error("SOFTWARE_PACKAGE_NOT_FOUND"));
        // The batch names ids[0], which is already gone, so the whole request is a 404. The check
        // below then shows that ids[1]'s file was not removed either.
        call(post(S + "/batchDelete"), "{\"idList\":[" + ids[1] + "," + ids[0] + "]}").andExpect(NOT_FOUND);
        assertTrue(Files.exists(files[1]));
        // An empty idList is rejected with 400 rather than treated as a no-op.
        call(post(S + "/batchDelete"), "{\"idList\":[]}").andExpect(BAD_REQUEST);
        call(post(S + "/batchDelete"), "{\"idList\":[" + ids[1] + "," + ids[2] + "]}").andExpect(OK);
        assertFalse(Files.exists(files[1]) || Files.exists(files[2]));
        // The packages are gone from the listing, not only from disk.
        call(get(S).param("keyword", key)).andExpect(data("contents", hasSize(0)));
    }

    @Test
    void filtersCombineAndWhatAFileNameCannotTellStaysEmpty() throws Exception {
        String key = key();
        // Five files: two RPMs that differ in OS and architecture, a tar.gz with OS and
        // architecture but no release, a zip with only a version, and a .txt that should come out
        // as UNKNOWN with no package name.
        long a = uploadId(key + "-1.0.0-1.el7.x86_64.rpm");
        uploadId(key + "-1.0.0-1.el8.aarch64.rpm");
        long c = uploadId(key + "-2.0.0.el8.x86_64.tar.gz");
        uploadId(key + "-2.0.0.zip");
        uploadId(key + "_notes.txt");
        // Different filter fields combine as AND: type RPM and OS el8 leave only the aarch64 RPM.
        call(get(S).param("keyword", key).param("type", "RPM").param("operatingSystem", "el8"))
                .andExpect(data("contents", hasSize(1))).andExpect(data("contents[0].architecture", "aarch64"));
        // Repeated values of one parameter combine as OR. Version 1.0.0 or 2.0.0, together with
        // x86_64, leaves the tar.gz c and the el7 RPM a, newest first. The int casts match the
        // Integers that JsonPath reads for small numbers.
        call(get(S).param("keyword", key).param("version", "1.0.0", "2.0.0").param("architecture", "x86_64"))
                .andExpect(data("contents[*].id", contains((int) c, (int) a)));
        // size=1 is the page size. totalElements still counts both the zip and the txt, while the
        // one row shown is the newer txt, which has no packageName field at all.
        call(get(S).param("keyword", key).param("type", "ZIP", "UNKNOWN").param("size", "1"))
                .andExpect(data("page.totalElements", 2)).andExpect(data("contents[0].type", "UNKNOWN"))
                .andExpect(jsonPath("$.data.contents[0].packageName").doesNotExist());
        // An empty operatingSystem value does not filter: both 2.0.0 packages come back, and the
        // newest one, the zip, has no operatingSystem field.
        call(get(S).param("keyword", key).param("version", "2.0.0").param("operatingSystem", ""))
                .andExpect(data("contents", hasSize(2)))
                .andExpect(jsonPath("$.data.contents[0].operatingSystem").doesNotExist());
    }

    @Test
    void aFileNameOrObjectIsRecordedOnceAndMustExistInItsBucket() throws Exception {
        String name = key() + "-1.0.zip";
        uploadId(name);
        // The same file name uploaded twice gives 409 SOFTWARE_PACKAGE_ALREADY_EXISTS.
        upload(name).andExpect(CONFLICT).andExpect(error("SOFTWARE_PACKAGE_ALREADY_EXISTS"));
        objectStorageServiceProxy.putExternalObject("imports", name, new MockMultipartFile("f", new byte[1]));
        // A bucket object with a name that is already recorded conflicts too, so names are unique
        // across uploads and registered objects.
        call(post(S), "{\"bucketName\":\"imports\",\"objectName\":\"" + name + "\"}").andExpect(CONFLICT);
        // The object is looked up in the bucket, and a name with no object behind it gives 404
        // OBJECT_STORAGE_OBJECT_NOT_FOUND.
        call(post(S), "{\"bucketName\":\"imports\",\"objectName\":\"missing-" + name + "\"}")
                .andExpect(NOT_FOUND).andExpect(error("OBJECT_STORAGE_OBJECT_NOT_FOUND"));
        // An object name that climbs out with ../ toward the package store is refused with 400.
        call(post(S), "{\"bucketName\":\"imports\",\"objectName\":\"../software-packages/" + name + "\"}")
                .andExpect(BAD_REQUEST);
    }
}
