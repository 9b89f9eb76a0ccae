/*
 * Answers a proxy's configuration request with one root-service-info URL per registered cluster,
 * or with a single URL template. Each answer is paired with a version string derived from the
 * content's hash, and version-only requests get the version alone.
 */
package com.veldevel.ocp.configurl;

import com.veldevel.ocp.configurl.model.GetObProxyConfigParam;
import com.veldevel.ocp.configurl.model.ObProxyConfig;
import com.veldevel.ocp.configurl.model.ObProxyConfigWithTemplate;
import com.veldevel.ocp.core.configurl.dao.ObRootServiceInfoMapper;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/** Builds proxies' configuration from the registered clusters and tenants. */
@Service
@RequiredArgsConstructor
public class ConfigUrlObProxyServiceImpl implements ConfigUrlObProxyService {

    private final ObRootServiceInfoMapper rootServiceInfoMapper;

    private final Environment environment;

    @Override
    public ObProxyConfig getObProxyConfig(GetObProxyConfigParam param) {
        // A blank proxy cluster name is trimmed to null before it reaches the mapper.
        List<ObProxyConfig.ObRootServiceInfoUrl> urls = rootServiceInfoMapper
                .findClusterNames(StringUtils.trimToNull(param.getObproxyClusterName())).stream()
                .map(cluster -> new ObProxyConfig.ObRootServiceInfoUrl(cluster, rootServiceInfoUrl(cluster))).toList();
        // The version is computed from the full list even when the list itself is left out.
        return new ObProxyConfig(param.isVersionOnly() ? null : urls, version(urls));
    }

    @Override
    public ObProxyConfigWithTemplate getObProxyConfigWithTemplate(GetObProxyConfigParam param) {
        // The literal ${ObRegion} stands where a cluster name would go.
        String template = rootServiceInfoUrl("${ObRegion}");
        return new ObProxyConfigWithTemplate(param.isVersionOnly() ? null : template, version(template));
    }

    /** This server's address is the setting ocp.site.url, or else the one the caller reached it by. */
    private String rootServiceInfoUrl(String cluster) {
        // Both arguments are evaluated first, so a current request must be bound to the thread
        // even when ocp.site.url is set.
        String site = StringUtils.defaultIfBlank(environment.getProperty("ocp.site.url"),
                ServletUriComponentsBuilder.fromCurrentContextPath().toUriString());
        return StringUtils.removeEnd(site, "/") + "/services?Action=ObRootServiceInfo&ObRegion=" + cluster;
    }

    /** Changes whenever the content does, so that proxies poll the version alone. */
    private static String version(Object content) {
        // Integer.toHexString shows the 32-bit hash unsigned, so a hash of -1 becomes ffffffff.
        return Integer.toHexString(content.hashCode());
    }
}
