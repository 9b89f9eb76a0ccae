package com.veldevel.ocp.compute.vpc;

import com.veldevel.ocp.compute.vpc.model.CreateVpcRequest;
import com.veldevel.ocp.compute.vpc.model.UpdateVpcRequest;
import com.veldevel.ocp.compute.vpc.model.Vpc;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** VPCs in the metadb; names are unique and a VPC that hosts are in cannot be deleted. */
public interface VpcService {

    Vpc createVpc(CreateVpcRequest request);

    Page<Vpc> listVpcs(String keyword, Pageable pageable);

    Vpc updateVpc(Long id, UpdateVpcRequest request);

    /**
     * Fails while any host is in the VPC.
     */
    void deleteVpcById(Long id);

    Vpc findVpcById(Long id);

    /**
     * Empty when no VPC has that name.
     */
    Optional<Vpc> getVpcByName(String name);

    /** Whether a connection may go through the VPC with this id: it must be a VPC the program knows. */
    boolean checkLegalVpcMode(Long vpcId);
}
