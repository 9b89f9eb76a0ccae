package com.veldevel.ocp.core.metadb.repo.iam;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** An access key of a user; the secret is kept as is, since the server recomputes each signature with it. */
@Data
@Entity
@Table(name = "iam_user_access_key")
public class UserAccessKeyEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private Long userId;

    /**
     * The public half of the key. Because it is unique, findByAccessKeyId finds at most one key.
     */
    @Column(nullable = false, unique = true, length = 64)
    private String accessKeyId;

    @Column(nullable = false, length = 128)
    private String accessKeySecret;

    /**
     * A key may stay stored while it is disabled, so checking that the row exists is not enough.
     */
    private boolean enabled;

    /**
     * Set by the caller; it is not generated.
     */
    private OffsetDateTime createTime;
}
