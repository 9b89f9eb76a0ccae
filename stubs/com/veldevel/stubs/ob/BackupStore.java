// Stand-in for a cluster's backup destinations: a directory (file://dir) or S3.
package com.veldevel.stubs.ob;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.S3Exception;

final class BackupStore {

    private static final Pattern S3 = Pattern.compile("s3://([^/?]+)/?([^?]*)\\?(.*)");

    private BackupStore() {
    }

    /** Writes the text to the file, or without one reads it. */
    static String file(String uri, String name, String text) throws SQLException {
        Matcher m = S3.matcher(uri);
        try {
            if (!m.matches()) {
                Path file = Path.of(uri.replaceFirst("^file://", ""), name);
                if (text != null) {
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, text);
                }
                return Files.exists(file) ? Files.readString(file) : null;
            }
            try (S3Client s3 = s3(m.group(3))) {
                String key = m.group(2) + "/" + name;
                if (text != null) {
                    s3.putObject(b -> b.bucket(m.group(1)).key(key), RequestBody.fromString(text));
                    return text;
                }
                return s3.getObjectAsBytes(b -> b.bucket(m.group(1)).key(key)).asUtf8String();
            }
        } catch (IOException | SdkException e) {
            if (e instanceof S3Exception x && x.statusCode() == 404) {
                return null;
            }
            throw new SQLException("backup destination not usable: " + e.getMessage(), "HY000", 9002);
        }
    }

    /** Deletes the file, and its directory once empty. */
    static void delete(String uri, String name) throws SQLException {
        Matcher m = S3.matcher(uri);
        try {
            if (!m.matches()) {
                Path file = Path.of(uri.replaceFirst("^file://", ""), name);
                Files.deleteIfExists(file);
                try (Stream<Path> rest = Files.list(file.getParent())) {
                    if (rest.findAny().isEmpty()) {
                        Files.delete(file.getParent());
                    }
                }
                return;
            }
            try (S3Client s3 = s3(m.group(3))) {
                s3.deleteObject(b -> b.bucket(m.group(1)).key(m.group(2) + "/" + name));
            }
        } catch (IOException | SdkException e) {
            throw new SQLException("backup destination not usable: " + e.getMessage(), "HY000", 9002);
        }
    }

    private static S3Client s3(String q) {
        return S3Client.builder().endpointOverride(URI.create("http://" + ObCluster.find(q, "host=([^&]*)")))
                .region(Region.US_EAST_1).httpClient(UrlConnectionHttpClient.create())
                .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                .serviceConfiguration(S3Configuration.builder().pathStyleAccessEnabled(true)
                        .chunkedEncodingEnabled(false).build())
                .credentialsProvider(() -> AwsBasicCredentials.create(ObCluster.find(q, "access_id=([^&]*)"),
                        ObCluster.find(q, "access_key=([^&]*)"))).build();
    }
}
