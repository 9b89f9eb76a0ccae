/*
 * JPA entity for a named parameter template tied to a version string and a TemplateMode, holding a
 * map of parameter names to values. The map lives in ob_cluster_parameter_template_item, one row
 * per entry keyed by parameter_name, and is loaded eagerly with the template.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.parameter.TemplateMode;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;

import java.util.Map;

import lombok.Data;

@Data
@Entity
@Table(name = "ob_cluster_parameter_template")
public class ObClusterParameterTemplateEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(unique = true)
    private String name;

    private String obVersion;

    @Enumerated(EnumType.STRING)
    private TemplateMode templateMode;

    private String description;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "ob_cluster_parameter_template_item")
    @MapKeyColumn(name = "parameter_name")
    @Column(name = "parameter_value", length = 1024)
    private Map<String, String> parameters;
}
