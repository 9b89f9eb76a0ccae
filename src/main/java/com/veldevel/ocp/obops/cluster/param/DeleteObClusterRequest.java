/*
 * Options for deleting a cluster: the servers whose host work is skipped, and a client token; made
 * by the builder or either constructor.
 */
package com.veldevel.ocp.obops.cluster.param;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeleteObClusterRequest {

    private List<Long> skipHostOperationServerIds;

    private String clientToken;
}
