/*
 * Keeps object content as files under root/bucket/name on the local disk, and keeps each object's
 * meta as a record in the metadb. Every path is built by resolve, which rejects names that would
 * leave their bucket directory. An upload writes the file first, then reads size and SHA-256 back
 * from disk into the record. Meta is read from the record, content from the file, and deletion
 * removes both.
 */
package com.veldevel.ocp.storage.object;

import com.google.common.hash.Hashing;
import com.google.common.io.MoreFiles;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.objectstorage.ObjectStorageObjectEntity;
import com.veldevel.ocp.core.metadb.repo.objectstorage.ObjectStorageObjectRepository;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/** The server's object store, kept on the local disk. */
@Slf4j
@Service
public class ObjectStorageServiceProxy {

    private final Path root;
    private final ObjectStorageObjectRepository objectRepository;

    public ObjectStorageServiceProxy(@Value("${ocp.file.local.dir}") String dir,
            ObjectStorageObjectRepository objectRepository) {
        // Made absolute and normalized once, so the paths resolve builds from it can be compared
        // part by part.
        this.root = Paths.get(dir).toAbsolutePath().normalize();
        this.objectRepository = objectRepository;
    }

    /** Stores the uploaded file as the object, replacing an object of that name, and records it. */
    @Transactional
    public ObjectStorageMeta putExternalObject(String bucketName, String name, MultipartFile file) {
        // An empty or null name falls back to the upload's original file name.
        name = StringUtils.defaultIfEmpty(name, file.getOriginalFilename());
        Path path = resolve(bucketName, name);
        try (InputStream in = file.getInputStream()) {
            Files.createDirectories(path.getParent());
            // A file already at that path is overwritten.
            Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UnexpectedException(e, ErrorCodes.COMMON_UNEXPECTED, "cannot store " + bucketName + "/" + name);
        }
        // An existing record is reused, so uploading the same name again updates that row instead
        // of adding one.
        ObjectStorageObjectEntity entity = objectRepository.findByBucketNameAndName(bucketName, name)
                .orElseGet(ObjectStorageObjectEntity::new);
        entity.setBucketName(bucketName);
        entity.setName(name);
        entity.setContentType(file.getContentType());
        entity.setExternal(false);
        entity.setSha1(null);
        entity.setCreateTime(OffsetDateTime.now());
        try {
            // Size and hash are taken from the written file, not from what the upload reports.
            entity.setSize(Files.size(path));
            entity.setSha256(MoreFiles.asByteSource(path).hash(Hashing.sha256()).toString());
        } catch (IOException e) {
            throw new UnexpectedException(e, ErrorCodes.COMMON_UNEXPECTED, "cannot read " + bucketName + "/" + name);
        }
        log.info("Stored object {}/{}", bucketName, name);
        return toMeta(objectRepository.save(entity));
    }

    /** Returns the object's meta from its record; 404 when there is none. */
    public ObjectStorageMeta getObjectMeta(String bucketName, String name) {
        // Called only so that bad names fail with the same error as in the other methods; the path
        // is not used.
        resolve(bucketName, name);
        return toMeta(objectRepository.findByBucketNameAndName(bucketName, name).orElseThrow(
                () -> new NotFoundException(ErrorCodes.OBJECT_STORAGE_OBJECT_NOT_FOUND, bucketName, name)));
    }

    /** The meta that a record shows. */
    static ObjectStorageMeta toMeta(ObjectStorageObjectEntity entity) {
        ObjectStorageMeta meta = new ObjectStorageMeta();
        BeanUtils.copyProperties(entity, meta);
        return meta;
    }

    /** The object's content; 404 when there is no such file. */
    public Resource loadObjectAsResource(String bucketName, String name) {
        Path path = resolve(bucketName, name);
        // Checks the disk, not the record: an object with a record but no file gives not found,
        // and a file without a record is still served.
        if (!Files.isRegularFile(path)) {
            throw new NotFoundException(ErrorCodes.OBJECT_STORAGE_OBJECT_NOT_FOUND, bucketName, name);
        }
        return new FileSystemResource(path);
    }

    /** Removes the object and its record. */
    @Transactional
    public void deleteObject(String bucketName, String name) {
        // The record goes first; a failed file deletion throws an unchecked exception, which rolls
        // this transaction back and restores the record.
        objectRepository.findByBucketNameAndName(bucketName, name).ifPresent(objectRepository::delete);
        try {
            // A file that is already gone is not an error; only an actual deletion is logged.
            if (Files.deleteIfExists(resolve(bucketName, name))) {
                log.info("Deleted object {}/{}", bucketName, name);
            }
        } catch (IOException e) {
            throw new UnexpectedException(e, ErrorCodes.COMMON_UNEXPECTED, "cannot delete " + bucketName + "/" + name);
        }
    }

    /** The object's file. */
    private Path resolve(String bucketName, String name) {
        // Empty or null names are refused before any path is built.
        if (StringUtils.isAnyEmpty(bucketName, name)) {
            throw new IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "bucket and object name required");
        }
        Path bucket = root.resolve(bucketName).normalize();
        Path path = bucket.resolve(name).normalize();
        // Each part must survive normalization unchanged, and the object must sit directly in its
        // bucket. Bucket 'a/b' ends in 'b', name 'sub/x' has parent bucket/sub, and name '../x'
        // normalizes to root/x, whose parent is not the bucket, so all three throw.
        if (!bucketName.equals(String.valueOf(bucket.getFileName())) || !bucket.equals(path.getParent())
                || !name.equals(String.valueOf(path.getFileName()))) {
            throw new IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, bucketName + "/" + name);
        }
        return path;
    }
}
