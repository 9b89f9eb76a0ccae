/*
 * Data holder for one host as listed: its address and SSH port, kind and status, and facts about
 * the machine, agent state, services and tags. The IDC, region, type and VPC it belongs to each
 * appear as an id and name pair, so a name can be shown without a further lookup.
 */
package com.veldevel.ocp.core.model.host;

import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.tag.model.Tag;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class Host {

    private Long id;
    private String name;
    private String innerIpAddress;
    private Integer sshPort;
    private String alias;
    private String description;
    private HostKind kind;
    private HostStatus status;
    private Long idcId;
    private String idcName;
    private Long regionId;
    private String regionName;
    private Long typeId;
    private String typeName;
    private Long vpcId;
    private String vpcName;
    private Long credentialId;
    private String hostname;
    private String operatingSystem;
    private String kernel;
    private Integer cpuCount;
    private Long memoryBytes;
    private String agentVersion;
    private String agentStatus;
    private Long clockDiffMillis;
    private String systemCheckStatus;
    private List<String> services;
    private List<Tag> tags;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
}
