/*
 * Carries the hashes of the transactions to close; at least one is required.
 */
package com.veldevel.ocp.perf.transaction.request;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
public class BatchCloseTransactionRequest {

    @NotEmpty
    private List<String> transHashes;
}
