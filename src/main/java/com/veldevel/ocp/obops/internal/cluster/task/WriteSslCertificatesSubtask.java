/*
 * Pushes one SSL certificate group to each server of the task's cluster by calling the host
 * agent's files/write once per file kind. Contents come from CertificateService as raw bytes and
 * are sent Base64-encoded. With no group id, each file is sent with null content. servers(context)
 * and agentClient are inherited from ClusterSubtask.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.model.ob.CertificateGroup.FileKind;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obops.certificate.CertificateService;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Writes the group's certificates and key into each server's wallet folder, or deletes them without one. */
@Component
public class WriteSslCertificatesSubtask extends ClusterSubtask {

    /**
     * The three files written for each server, with paths relative to the server's home path.
     * Map.of promises no iteration order, so the order of the three writes is not fixed.
     */
    private static final Map<FileKind, String> FILES = Map.of(FileKind.CA_CERTIFICATE, "wallet/ca.pem",
            FileKind.CERTIFICATE, "wallet/server-cert.pem", FileKind.PRIVATE_KEY, "wallet/server-key.pem");

    @Autowired
    private CertificateService certificateService;

    @Override
    public void run(TaskContext context) {
        Long groupId = context.getLong("certificateGroupId");
        // With no certificateGroupId the map is empty, so every lookup below gives null and each
        // file is posted with null content. That is the case the log line reports as deleted.
        Map<FileKind, byte[]> contents = groupId == null ? Map.of() : certificateService.getFileContents(groupId);
        for (ObServerEntity server : servers(context)) {
            for (Map.Entry<FileKind, String> file : FILES.entrySet()) {
                byte[] content = contents.get(file.getKey());
                Map<String, Object> body = new HashMap<>();
                // For example, home path /data/ob with CA_CERTIFICATE gives
                // /data/ob/wallet/ca.pem.
                body.put("path", server.getHomePath() + "/" + file.getValue());
                // A kind missing from the group is also sent as null, even when a group id is set.
                body.put("content", content == null ? null : Base64.getEncoder().encodeToString(content));
                // One request per file per server, so three per server.
                agentClient.post(server.getIp(), "files/write", body);
            }
            // The verb depends only on whether a group id was given, not on which files had
            // content.
            context.log("{} the SSL files of server {}:{}", groupId == null ? "deleted" : "wrote", server.getIp(),
                    server.getPort());
        }
    }
}
