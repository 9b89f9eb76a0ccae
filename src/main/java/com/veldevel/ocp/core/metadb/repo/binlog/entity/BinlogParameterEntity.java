/*
 * JPA mapping of a binlog parameter as a name and a string value. A null instanceName makes it a
 * cluster-level parameter; otherwise it belongs to that instance.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "binlog_parameter")
public class BinlogParameterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long clusterId;

    private String instanceName;

    private String name;

    private String value;
}
