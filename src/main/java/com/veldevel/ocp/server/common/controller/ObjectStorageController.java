/*
 * Serves REST endpoints under /api/v2 for object-storage buckets and the objects inside them; the
 * controller is hidden from the OpenAPI docs and excluded from auditing. Bucket create, update,
 * read, list and delete go to ObjectBucketService. Upload, metadata lookup, delete and download of
 * objects go through ObjectStorageServiceProxy. Registering an externally held object by size and
 * checksum goes to LocalObjectStorageService. Writes require @Admin and reads @AdminViewer, except
 * file download, which is @PermitAll and streams the resolved resource back as an attachment with
 * a guessed content type.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.Admin;
import com.veldevel.ocp.core.security.authorization.AdminViewer;
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.server.common.controller.openapi.PagingApiOperation;
import com.veldevel.ocp.storage.object.LocalObjectStorageService;
import com.veldevel.ocp.storage.object.ObjectBucketService;
import com.veldevel.ocp.storage.object.ObjectStorageServiceProxy;
import com.veldevel.ocp.storage.object.model.CreateBucketRequest;
import com.veldevel.ocp.storage.object.model.CreateExternalObjectStorageRequest;
import com.veldevel.ocp.storage.object.model.ObjectStorageBucket;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RequestMapping("/api/v2")
@RestController
@Tag(name = "Object Storage Service", description = "对象存储管理模块，包括 bucket 管理、对象管理")
@Slf4j
@Hidden
@AuditIgnore
public class ObjectStorageController {

    /**
     * Handles object upload, metadata, deletion and loading for download.
     */
    @Autowired
    private ObjectStorageServiceProxy objectStorageServiceProxy;

    /**
     * Used only to register external objects from their size and checksums.
     */
    @Autowired
    private LocalObjectStorageService localObjectStorageService;

    /**
     * Owns bucket records: create, update, get, list and delete.
     */
    @Autowired
    private ObjectBucketService objectBucketService;

    /**
     * The validated CreateBucketRequest is handed to createBucket, and the bucket that method
     * returns is echoed back.
     */
    @PagingApiOperation(summary = "创建存储空间",
            description = "访问权限：'BUCKET:*:CREATE'")
    @PostMapping(value = "/object-storage/buckets")
    @Admin
    public SuccessResponse<ObjectStorageBucket> createBucket(@Valid @RequestBody CreateBucketRequest request) {
        return ResponseBuilder.single(objectBucketService.createBucket(request));
    }

    /**
     * Reuses CreateBucketRequest and a fixed /buckets/update path, so the bucket to change is
     * identified by the body, not the URL.
     */
    @PagingApiOperation(summary = "修改存储空间",
            description = "访问权限：'BUCKET:*:UPDATE'")
    @PutMapping(value = "/object-storage/buckets/update")
    @Admin
    public SuccessResponse<ObjectStorageBucket> updateBucket(@Valid @RequestBody CreateBucketRequest request) {
        return ResponseBuilder.single(objectBucketService.updateBucket(request));
    }

    /**
     * type has no binding annotation, so Spring MVC treats it as an optional query parameter; when
     * absent, getBucket receives null for it.
     */
    @PagingApiOperation(summary = "查询指定存储空间",
            description = "访问权限：'BUCKET:*:READ'")
    @GetMapping("/object-storage/buckets/{name}")
    @AdminViewer
    public SuccessResponse<ObjectStorageBucket> getBucket(@PathVariable("name") String bucketName,
            @Parameter(description = "文件服务器类型") String type) {
        return ResponseBuilder.single(objectBucketService.getBucket(bucketName, type));
    }

    /**
     * With no paging parameters in the request, the default asks for one page as large as an int
     * allows, sorted by id descending, so the caller normally gets every bucket, newest id first.
     */
    @PagingApiOperation(summary = "查询存储空间列表",
            description = "访问权限：'BUCKET:*:READ'")
    @GetMapping("/object-storage/buckets")
    @AdminViewer
    public PaginatedResponse<ObjectStorageBucket> listBucket(
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id",
                    direction = Sort.Direction.DESC) Pageable pageable) {
        return ResponseBuilder.paginated(objectBucketService.listBucket(pageable));
    }

    /**
     * Deletes by the bucket name taken from the path and returns no data.
     */
    @PagingApiOperation(summary = "删除指定存储空间",
            description = "访问权限：'BUCKET:*:DELETE'")
    @DeleteMapping("/object-storage/buckets/{name}")
    @Admin
    public NoDataResponse deleteBucket(@PathVariable("name") String name) {
        objectBucketService.deleteBucket(name);
        return ResponseBuilder.noData();
    }

    @Operation(summary = "创建外部存储对象", operationId = "putExternalObject",
            description = "访问权限：'Object:*:CREATE'")
    @PutMapping(value = "/object-storage/external/{bucketName}/{fileName}")
    @Admin
    public SuccessResponse<ObjectStorageMeta> putExternalObject(
            @PathVariable("bucketName") String bucketName, @PathVariable("fileName") String fileName,
            @RequestBody CreateExternalObjectStorageRequest request) {
        // isAllBlank is true when both are null, empty or whitespace; for example sha1 "" with
        // sha256 null is rejected, while a blank sha1 with a set sha256 goes ahead.
        if (StringUtils.isAllBlank(request.getSha1(), request.getSha256())) {
            throw ExceptionUtils.newException(ErrorCodes.FILE_PACKAGE_CHECKSUM_REQUIRED);
        }
        // Both checksums are forwarded as given, so one of them may still be blank.
        ObjectStorageMeta ossMeta = localObjectStorageService.putExternalObject(bucketName, fileName,
                request.getSize(), request.getSha1(), request.getSha256());
        return ResponseBuilder.single(ossMeta);
    }

    @Operation(summary = "上传本地对象", operationId = "putObject", description = "访问权限：'Object:*:CREATE'")
    @PostMapping(value = "/object-storage/{bucketName}/objects", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @Admin
    public SuccessResponse<ObjectStorageMeta> putObject(
            @PathVariable("bucketName") String bucketName,
            @Parameter(description = "文件名称", schema = @Schema(type = "string", description = "name"))
            @RequestParam(value = "name", required = false) String name,
            @Parameter(description = "文件", schema = @Schema(type = "string", format = "binary", description = "file"))
            @RequestPart("file") MultipartFile file) {
        // name is optional and may be null; it is passed on unchanged together with the uploaded
        // multipart file.
        ObjectStorageMeta ossMeta = objectStorageServiceProxy.putExternalObject(bucketName, name, file);
        return ResponseBuilder.single(ossMeta);
    }

    /**
     * The {name:.+} pattern keeps the whole path segment, dots included, so a name such as
     * a.tar.gz is not cut at its extension.
     */
    @Operation(summary = "查询存储对象 meta 信息", operationId = "getObjectMeta",
            description = "访问权限：'Object:*:READ'")
    @GetMapping(value = "/object-storage/{bucketName}/{name:.+}/metas")
    @AdminViewer
    public SuccessResponse<ObjectStorageMeta> getObjectMeta(
            @PathVariable("bucketName") String bucketName,
            @PathVariable("name") String name) {
        ObjectStorageMeta ossMeta = objectStorageServiceProxy.getObjectMeta(bucketName, name);
        return ResponseBuilder.single(ossMeta);
    }

    @Operation(summary = "删除存储对象", operationId = "deleteObjectMeta", description = "访问权限：'Object:*:DELETE'")
    @DeleteMapping("/object-storage/{bucketName}/{name:.+}")
    @Admin
    public NoDataResponse deleteObjectMeta(
            @PathVariable("bucketName") String bucketName,
            @PathVariable("name") String name) {
        // Removes the object named in the path; nothing from the removal is returned to the
        // caller.
        objectStorageServiceProxy.deleteObject(bucketName, name);

        return ResponseBuilder.noData();
    }

    /**
     * Two URL forms map to this handler, and it needs no login; the first overlaps the /metas path
     * above only when the name segment is followed by /metas.
     */
    @Operation(summary = "下载文件", operationId = "downloadFile")
    @GetMapping(value = {"/object-storage/{bucketName}/{name:.+}", "/files/{bucketName}/{name:.+}"})
    @PermitAll
    public ResponseEntity<Resource> downloadFile(HttpServletRequest request,
            @Parameter(description = "文件类型") @PathVariable("bucketName") String bucketName,
            @Parameter(description = "文件名称") @PathVariable("name") String name) {
        Resource resource = objectStorageServiceProxy.loadObjectAsResource(bucketName, name);
        String contentType = null;
        try {
            // getFile throws IOException when the resource is not backed by a file on disk, and
            // getMimeType returns null for unknown extensions; in either case contentType stays
            // null.
            contentType = request.getServletContext().getMimeType(resource.getFile().getAbsolutePath());
        } catch (IOException ex) {
            log.info("Could not determine file type.");
        }
        // Falls back to a generic binary type so parseMediaType below always gets a value.
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        // Content-Disposition attachment makes browsers save the body instead of rendering it,
        // using the resource's own filename placed inside quotes as is.
        return ResponseEntity.ok().contentType(MediaType.parseMediaType(contentType)).header(
                HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + resource.getFilename() + "\"")
                .body(resource);
    }
}
