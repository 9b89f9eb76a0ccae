package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.obops.common.model.Charset;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * The character sets a cluster offers to tenants of a mode.
 */
@Slf4j
@Service
public class ClusterCharsetServiceImpl {

    public List<Charset> listCharsets(Long id, TenantMode tenantMode) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }
}
