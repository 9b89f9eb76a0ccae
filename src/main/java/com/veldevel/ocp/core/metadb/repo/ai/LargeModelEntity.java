package com.veldevel.ocp.core.metadb.repo.ai;

import com.veldevel.ocp.core.constant.ai.ModelType;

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

/** A model of a provider, by the name the provider knows it; systemStatus tells whether the assistant uses it. */
@Data
@Entity
@Table(name = "ai_large_model")
public class LargeModelEntity {

    /** A system model being set (its task runs), or the one in effect for its type. */
    public enum SystemStatus {
        SETTING,
        EFFECTIVE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private Long providerId;

    /**
     * The name the provider knows the model by, up to 128 characters.
     */
    @Column(nullable = false, length = 128)
    private String name;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 32)
    private ModelType type;

    /**
     * Null means the model is not a system model; stored by name in 32 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private SystemStatus systemStatus;

    /**
     * Has no default here; it stays null unless set before saving.
     */
    private OffsetDateTime createTime;
}
