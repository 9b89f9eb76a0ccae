/*
 * Reads host logs through each host's agent, reached at the host's inner IP. queryLog posts a
 * query and reshapes the JSON answer into a map from file name to lines. downloadLog fetches one
 * zip per host and repacks every entry into a single zip built in memory. Each host is looked up
 * by id first, so an unknown id fails before any agent call for that host.
 */
package com.veldevel.ocp.service.operation;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.compute.log.model.DownloadAllLogRequest;
import com.veldevel.ocp.service.compute.log.model.QueryLogRequest;
import com.veldevel.ocp.service.compute.log.model.QueryLogResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@RequiredArgsConstructor
public class QueryLogServiceImpl implements QueryLogService {

    private final HostService hostService;

    private final HostAgentClient agentClient;

    @Override
    public QueryLogResult queryLog(Long hostId, QueryLogRequest request) {
        HostEntity host = hostService.nullSafeGetHostEntity(hostId);
        // Null filters are sent as empty text and a null line count as 100; the LinkedHashMap
        // keeps the keys in the order put.
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("fileName", request.getFileName() == null ? "" : request.getFileName());
        query.put("keyword", request.getKeyword() == null ? "" : request.getKeyword());
        query.put("lines", request.getLines() == null ? 100 : request.getLines());
        JsonNode answer = agentClient.post(host.getInnerIpAddress(), "logs/query", query);
        Map<String, List<String>> logs = new LinkedHashMap<>();
        // The answer is read as a logs object of file name to an array of lines. Without a logs
        // object, path gives a missing node with no fields and the result's map stays empty.
        answer.path("logs").fields().forEachRemaining(file -> {
            List<String> lines = new ArrayList<>();
            file.getValue().forEach(line -> lines.add(line.asText()));
            logs.put(file.getKey(), lines);
        });
        QueryLogResult result = new QueryLogResult();
        result.setHostId(hostId);
        result.setInnerIpAddress(host.getInnerIpAddress());
        result.setLogs(logs);
        return result;
    }

    @Override
    public Resource downloadLog(List<Long> hostIds, DownloadAllLogRequest request) throws IOException {
        // A null or empty host list is refused before any work.
        ExceptionUtils.illegalArgs(!CollectionUtils.isEmpty(hostIds), "hostIds is empty");
        // The whole archive lives in memory, so its size is the sum of all hosts' log entries.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Long hostId : hostIds) {
                HostEntity host = hostService.nullSafeGetHostEntity(hostId);
                byte[] hostZip = agentClient.download(host.getInnerIpAddress(), "logs/download");
                // Each entry of a host's zip is copied under a folder named by the host's address,
                // so the same file name from two hosts does not clash; an entry app.log becomes
                // address/app.log. A host passed twice gives duplicate entry names, which
                // ZipOutputStream rejects with a ZipException.
                try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(hostZip))) {
                    for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                        zip.putNextEntry(new ZipEntry(host.getInnerIpAddress() + "/" + entry.getName()));
                        // Copies the current entry's bytes up to its end.
                        in.transferTo(zip);
                        zip.closeEntry();
                    }
                }
            }
        }
        // The name carries the local time to the second in the pattern shown, so downloads made at
        // different seconds get different names.
        String name = "host-logs-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                + ".zip";
        // The subclass supplies a file name, which a plain ByteArrayResource does not have.
        return new ByteArrayResource(bytes.toByteArray()) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }
}
