/*
 * Maps the current value of one named parameter of an obproxy cluster.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "obproxy_parameter")
public class ObproxyParameterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long clusterId;

    private String name;

    /**
     * Held as text whatever the parameter's type; parsing is left to the reader.
     */
    private String value;
}
