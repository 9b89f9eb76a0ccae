package com.veldevel.ocp.server.backup;

import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.server.cluster.ClusterTestBase;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import org.springframework.beans.factory.annotation.Autowired;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** Backup tests on a stand-in cluster taken over with user tenants t1 and t2. */
abstract class BackupTestBase extends ClusterTestBase {

    @Autowired
    protected SystemRootObOperatorFactory operators;
    @Autowired
    protected ObTenantRepository tenants;

    /** Takes over stand-in cluster name on 127.0.n.1 (ports n001, n881, n882) with tenants t1 and t2; its id. */
    protected long cluster(String name, int n) throws Exception {
        String ip = "127.0." + n + ".1";
        hostIds(ip);
        startStub(name, n * 1000 + 1, ip + ":" + n + "881:" + n + "882:z1");
        long id = takeOver("takeOver", name, ip, n * 1000 + 881);
        var sys = operators.createObOperator(id);
        sys.execute("CREATE RESOURCE UNIT u MAX_CPU = 1, MEMORY_SIZE = '1G'");
        for (String t : new String[] {"t1", "t2"}) {
            sys.execute("CREATE RESOURCE POOL p" + t + " UNIT = 'u', UNIT_NUM = 1, ZONE_LIST = ('z1')");
            sys.execute("CREATE TENANT " + t + " RESOURCE_POOL_LIST = ('p" + t + "')");
        }
        call(post(C + "/" + id + "/sync"), null);
        return id;
    }
}
