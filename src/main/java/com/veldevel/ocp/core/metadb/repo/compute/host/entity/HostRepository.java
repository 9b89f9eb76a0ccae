/*
 * Finds hosts by VPC, IP and SSH port or by IP list, tells whether any host refers to an IDC, host
 * type or VPC, and accepts Specification filters.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface HostRepository extends JpaRepository<HostEntity, Long>, JpaSpecificationExecutor<HostEntity> {

    Optional<HostEntity> findByVpcIdAndInnerIpAddressAndSshPort(Long vpcId, String innerIpAddress, Integer sshPort);

    /**
     * Matches IP only, so hosts with the same IP in different VPCs all come back.
     */
    List<HostEntity> findByInnerIpAddressIn(Collection<String> innerIpAddresses);

    boolean existsByIdcId(Long idcId);

    boolean existsByTypeId(Long typeId);

    boolean existsByVpcId(Long vpcId);

    /**
     * Only hosts that have a VPC set; rows with a null vpcId are skipped.
     */
    List<HostEntity> findByVpcIdNotNull();
}
