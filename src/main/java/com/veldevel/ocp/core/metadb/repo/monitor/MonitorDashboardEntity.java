package com.veldevel.ocp.core.metadb.repo.monitor;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/** A user's monitor dashboard: its panels (JSON list of title and metric keys) and its place in the list. */
@Data
@Entity
@Table(name = "monitor_dashboard")
public class MonitorDashboardEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique and looked up by findByUid; separate from the generated id.
     */
    @Column(nullable = false, unique = true)
    private String uid;

    @Column(nullable = false)
    private String name;

    private String description;

    /** 0-based position in the list; ORDER is reserved in SQL, hence the column name. */
    @Column(name = "display_order", nullable = false)
    private Integer order;

    /**
     * JSON text, not a relation, so the panels are read and written as a whole.
     */
    @Column(columnDefinition = "text")
    private String panels;
}
