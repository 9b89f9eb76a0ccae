/*
 * Data holder for an obproxy cluster: version, ports, address, status, lock and SSL flags with the
 * certificate group id, and its tags. Its servers and OB links are the metadb entity objects
 * themselves, so any change to those entities changes this shape too.
 */
package com.veldevel.ocp.core.model.obproxy;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.tag.model.Tag;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class ObproxyCluster {

    private Long id;

    private String name;

    private String version;

    private Integer sqlPort;

    private Integer exportPort;

    private String address;

    private Integer port;

    private ObproxyClusterStatus status;

    private Boolean locked;

    private Boolean sslEnabled;

    private Long certificateGroupId;

    private OffsetDateTime createTime;

    private List<ObproxyServerEntity> obproxyServers;

    private List<ObproxyObLinkEntity> obLinks;

    private List<Tag> tags;
}
