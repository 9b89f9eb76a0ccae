/*
 * Shared support for cluster endpoint tests. It registers each host address once, uploads the
 * observer package, and either creates clusters through the create endpoint or starts
 * ObClusterStub servers and takes them over. Clusters are then found by name. Host ids and started
 * stubs are held in static collections for the whole test class. After all tests, the stubs are
 * closed and every cluster and server row on those addresses is deleted. Before hosts are first
 * started, rows left on the requested addresses are deleted too. analysis() registers a chat model
 * backed by a LargeModelStub for streamed-analysis endpoints.
 */
package com.veldevel.ocp.server.cluster;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelEntity;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelProviderEntity;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelProviderRepository;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.server.compute.ComputeTestBase;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;
import com.veldevel.ocp.storage.object.ObjectStorageServiceProxy;
import com.veldevel.stubs.llm.LargeModelStub;
import com.veldevel.stubs.ob.ObClusterStub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MvcResult;

/** Database clusters on stand-in hosts, through the endpoints as admin. */
public abstract class ClusterTestBase extends ComputeTestBase {

    protected static final String C = "/api/v2/ob/clusters";
    protected static final String RPM = "observer-4.2.1.0-100.el8.x86_64.rpm";
    protected static final String ROOT_PASSWORD = "Root@Pass1";
    /**
     * One mapper, used to write every JSON request body.
     */
    protected static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Maps address to host id. It is static so an address is registered once per class, across
     * test instances; closeClusters clears it.
     */
    private static final Map<String, Long> HOST_IDS = new HashMap<>();
    /**
     * Every stub started through startStub, closed after all tests of the class.
     */
    private static final List<ObClusterStub> STUBS = new ArrayList<>();

    @Autowired
    protected SystemRootObOperatorFactory operators;
    @Autowired
    protected ObTenantRepository tenants;
    @Autowired
    private ObjectStorageServiceProxy objectStorageServiceProxy;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private CredentialService credentials;
    @Autowired
    private LargeModelRepository models;
    @Autowired
    private LargeModelProviderRepository providers;

    /**
     * Static, so it gets its repositories from the context passed in rather than from injected
     * fields. The map is cleared only after forgetClusters has read its keys.
     */
    @AfterAll
    static void closeClusters(ApplicationContext context) {
        STUBS.forEach(ObClusterStub::close);
        STUBS.clear();
        forgetClusters(context, HOST_IDS.keySet());
        HOST_IDS.clear();
    }

    private static void forgetClusters(ApplicationContext context, Collection<String> addresses) {
        ObServerRepository servers = context.getBean(ObServerRepository.class);
        // Finds servers whose IP is among the addresses, deletes each of their clusters once, then
        // deletes the servers. Two servers of one cluster lead to a single cluster delete.
        List<ObServerEntity> stale = servers.findAll().stream().filter(s -> addresses.contains(s.getIp())).toList();
        stale.stream().map(ObServerEntity::getObClusterId).distinct()
                .forEach(context.getBean(ObClusterRepository.class)::deleteById);
        servers.deleteAll(stale);
    }

    protected List<Long> hostIds(String... addresses) throws Exception {
        // Only while the inherited hosts field is still null are earlier rows on these addresses
        // removed.
        if (hosts == null) {
            forgetClusters(applicationContext, List.of(addresses));
        }
        startHosts(addresses);
        List<Long> ids = new ArrayList<>();
        for (String address : addresses) {
            // addHost runs only for unknown addresses. Ids come back in argument order, so
            // hostIds(H1, H2, H3).get(0) is H1's id.
            if (!HOST_IDS.containsKey(address)) {
                HOST_IDS.put(address, addHost(address));
            }
            ids.add(HOST_IDS.get(address));
        }
        return ids;
    }

    protected void uploadPackage() throws Exception {
        uploadPackage(RPM);
    }

    protected void uploadPackage(String rpm) throws Exception {
        // The package content is just the file name's bytes. It is put into the
        // "software-packages" storage first and then posted to the package endpoint.
        MockMultipartFile file = new MockMultipartFile("file", rpm, null, rpm.getBytes());
        objectStorageServiceProxy.putExternalObject("software-packages", rpm, file);
        call(multipart("/api/v2/software-packages").file(file));
    }

    protected long createCluster(String name, int sqlPort, Map<String, List<Long>> zones, Map<String, Object> primary)
            throws Exception {
        uploadPackage();
        // The SQL port also serves as obClusterId, and the RPC port is the next port: 26881 gives
        // 26882. Map.of takes at most ten pairs, which this body already uses, so any further key
        // needs Map.ofEntries.
        Map<String, Object> body = Map.of("name", name, "obClusterId", sqlPort, "password", ROOT_PASSWORD,
                "obproxyUserPassword", ROOT_PASSWORD, "rpmName", RPM, "sqlPort", sqlPort, "rpcPort", sqlPort + 1,
                "zones", zones.entrySet().stream().map(z -> Map.of("name", z.getKey(), "hostIds", z.getValue()))
                        .toList(), "primaryClusterInfo", primary);
        task(post(C), JSON.writeValueAsString(body));
        return clusterId(name);
    }

    protected long clusterId(String name) throws Exception {
        // Takes the first cluster the name filter returns, so names must be unique across the
        // metadata.
        return id(call(get(C).param("name", name)), "$.data.contents[0].id");
    }

    protected void startStub(String name, long obClusterId, String... servers) throws Exception {
        STUBS.add(ObClusterStub.start(name, obClusterId, ROOT_PASSWORD, List.of(servers)));
    }

    /** A cluster of one server on 127.0.n.1 in zone z1, taken over. */
    protected long takeOver(String name, int n) throws Exception {
        String ip = "127.0." + n + ".1";
        hostIds(ip);
        startStub(name, n * 1000 + 1, ip + ":" + n + "881:" + n + "882:z1");
        return takeOver("takeOver", name, ip, n * 1000 + 881);
    }

    /** takeOver(name, n) with a tenant t1 on a unit u1 of cpu cores and cpu GB, synced. */
    protected long clusterWithT1(String name, int n, int cpu) throws Exception {
        long id = takeOver(name, n);
        var sys = operators.createObOperator(id);
        // cpu serves as both the core count and the memory in GB, so cpu = 2 gives MAX_CPU 2 and
        // '2G'.
        sys.execute("CREATE RESOURCE UNIT u1 MAX_CPU = " + cpu + ", MEMORY_SIZE = '" + cpu + "G'");
        sys.execute("CREATE RESOURCE POOL p1 UNIT = 'u1', UNIT_NUM = 1, ZONE_LIST = ('z1')");
        sys.execute("CREATE TENANT t1 RESOURCE_POOL_LIST = ('p1')");
        call(post(C + "/" + id + "/sync"));
        return id;
    }

    /**
     * Tenants t1 and t2 each get their own pool, pt1 and pt2, built on the shared unit u in z1.
     */
    protected long cluster(String name, int n) throws Exception {
        long id = takeOver(name, n);
        var sys = operators.createObOperator(id);
        sys.execute("CREATE RESOURCE UNIT u MAX_CPU = 1, MEMORY_SIZE = '1G'");
        for (String t : new String[] {"t1", "t2"}) {
            sys.execute("CREATE RESOURCE POOL p" + t + " UNIT = 'u', UNIT_NUM = 1, ZONE_LIST = ('z1')");
            sys.execute("CREATE TENANT " + t + " RESOURCE_POOL_LIST = ('p" + t + "')");
        }
        call(post(C + "/" + id + "/sync"));
        return id;
    }

    protected ObTenantEntity tenant(long clusterId, String name) {
        // Reads synced metadata, so the tenant must have been synced first; a missing name throws
        // NoSuchElementException.
        return tenants.findByObClusterId(clusterId).stream().filter(t -> t.getName().equals(name)).findFirst()
                .orElseThrow();
    }

    protected long takeOver(String endpoint, String name, String address, int sqlPort) throws Exception {
        task(post(C + "/" + endpoint), takeOverBody(address, sqlPort, ROOT_PASSWORD));
        return clusterId(name);
    }

    /**
     * Only the root password varies; the proxyro password is always ROOT_PASSWORD.
     */
    protected static String takeOverBody(String address, int sqlPort, String password) throws Exception {
        return JSON.writeValueAsString(Map.of("address", address, "port", sqlPort, "rootSysPassword", password,
                "proxyroPassword", ROOT_PASSWORD));
    }

    /** What the request streams, once the stream has ended. */
    protected String stream(String url, String body) throws Exception {
        MvcResult result = call(post(url), body).andReturn();
        // For an async response, waits up to 20000 ms for the result before reading the body.
        // Otherwise the body is already complete.
        if (result.getRequest().isAsyncStarted()) {
            result.getAsyncResult(20000);
        }
        return result.getResponse().getContentAsString();
    }

    /** The analysis that the url streams from an effective chat model of a model stand-in, without SSE framing. */
    protected String analysis(String url) throws Exception {
        // The key is stored encrypted through CredentialService. The model is saved as an
        // EFFECTIVE CHAT model under the saved provider's id.
        try (LargeModelStub stub = LargeModelStub.start(0, "sk-analysis")) {
            LargeModelProviderEntity provider = new LargeModelProviderEntity();
            provider.setName("analysis");
            provider.setBaseUrl(stub.getBaseUrl());
            provider.setApiKey(credentials.encrypt("sk-analysis"));
            LargeModelEntity model = new LargeModelEntity();
            model.setProviderId(providers.save(provider).getId());
            model.setName("analysis");
            model.setType(ModelType.CHAT);
            model.setSystemStatus(LargeModelEntity.SystemStatus.EFFECTIVE);
            models.save(model);
            return stream(url, "{}").replace("\n\ndata:", "");
        } finally {
            // Deletes every model and provider in the repositories, not only the ones saved here,
            // whether the stream succeeded or not.
            models.deleteAll();
            providers.deleteAll();
        }
    }
}
