/*
 * Supplies the service beans that the performance modules need when ocp.env is oas. The
 * OnCloudImpl classes provide tenant and cluster DAO access, credentials and user details. Empty
 * implementations are registered for the alarm, parameter, rate-limit, metric, system-event,
 * error-code, exporter, organization and exporter-status services. The class annotations also bind
 * the perf MyBatis mappers and JPA repositories to the monitor database. Each bean method builds
 * its object with a no-argument constructor, so no bean here depends on another bean from this
 * class.
 */
package com.veldevel.ocp.server.common.config;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.OcpObErrorCodeService;
import com.veldevel.ocp.core.distributed.service.DistributedServiceManager;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.security.organization.OrganizationService;
import com.veldevel.ocp.monitor.EmptyInnerExporterServiceImpl;
import com.veldevel.ocp.monitor.InnerExporterService;
import com.veldevel.ocp.monitor.OcpExporterService;
import com.veldevel.ocp.monitor.OcpMetricCollectService;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterSystemEventService;
import com.veldevel.ocp.obops.parameter.ObParameterService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.perf.platform.internal.ClusterDaoManagerOnCloudImpl;
import com.veldevel.ocp.perf.platform.internal.CredentialServiceOnCloudImpl;
import com.veldevel.ocp.perf.platform.internal.JdbcUserDetailsServiceOnCloudImpl;
import com.veldevel.ocp.perf.platform.internal.TenantDaoManagerOnCloudImpl;
import com.veldevel.ocp.perf.platform.internal.empty.EmptyClusterSystemEventServiceImpl;
import com.veldevel.ocp.perf.platform.internal.empty.EmptyObParameterServiceImpl;
import com.veldevel.ocp.perf.platform.internal.empty.EmptyOcpAlarmServiceImpl;
import com.veldevel.ocp.perf.platform.internal.empty.EmptyOcpExporterServiceImpl;
import com.veldevel.ocp.perf.platform.internal.empty.EmptyOcpExporterStatusCheckService;
import com.veldevel.ocp.perf.platform.internal.empty.EmptyOcpMetricCollectServiceImpl;
import com.veldevel.ocp.perf.platform.internal.empty.EmptyOcpObErrorCodeServiceImpl;
import com.veldevel.ocp.perf.platform.internal.empty.EmptyOrganizationServiceImpl;
import com.veldevel.ocp.perf.platform.internal.empty.EmptyRateLimitFacadeServiceImpl;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.facade.OcpExporterStatusCheckService;
import com.veldevel.ocp.service.facade.RateLimitFacadeService;
import com.veldevel.ocp.service.iam.ratelimit.service.RateLimitService;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Spring registers this class, its beans and its scans only when the resolved ocp.env value equals
 * oas, ignoring case. Mappers in the listed packages are bound to the SqlSessionFactory named
 * mybatisMonitorSqlSessionFactory. The four repository packages use monitorEntityManagerFactory
 * and monitorTransactionManager, so beans with those names must exist in the context. The
 * parallel, transaction and oas dao packages get MyBatis mappers but no JPA repository scan.
 */
@Configuration
@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
@MapperScan(basePackages = {"com.veldevel.ocp.perf.sql.monitordb.dao",
        "com.veldevel.ocp.perf.sql.diag.monitordb.dao", "com.veldevel.ocp.perf.awr.monitordb.dao",
        "com.veldevel.ocp.perf.ash.monitordb.dao", "com.veldevel.ocp.perf.parallel.sql.monitordb.dao",
        "com.veldevel.ocp.perf.transaction.monitordb.dao",
        "com.veldevel.ocp.perf.oas.monitordb.dao"},
        sqlSessionFactoryRef = "mybatisMonitorSqlSessionFactory")
@EnableJpaRepositories(basePackages = {"com.veldevel.ocp.perf.sql.monitordb.repository",
        "com.veldevel.ocp.perf.sql.diag.monitordb.repository", "com.veldevel.ocp.perf.awr.monitordb.repository",
        "com.veldevel.ocp.perf.ash.monitordb.repository"},
        entityManagerFactoryRef = "monitorEntityManagerFactory",
        transactionManagerRef = "monitorTransactionManager")
public class PerfConfigurationOfOas {

    // An explicit bean name lets injection by name, such as a qualifier of tenantDaoManager,
    // select this instance. With the default singleton scope Spring keeps one object even though
    // the method constructs a new one.
    @Bean("tenantDaoManager")
    TenantDaoManager getTenantDaoManager() {
        return new TenantDaoManagerOnCloudImpl();
    }

    @Bean("clusterDaoManager")
    ClusterDaoManager getClusterDaoManager() {
        return new ClusterDaoManagerOnCloudImpl();
    }

    @Bean("credentialService")
    CredentialService getCredentialService() {
        return new CredentialServiceOnCloudImpl();
    }

    // From here through the innerExporterService bean, each method registers an Empty
    // implementation under a fixed bean name, the same way the named beans above do.
    @Bean("ocpAlarmService")
    OcpAlarmService getAlarmService() {
        return new EmptyOcpAlarmServiceImpl();
    }

    @Bean("obParameterService")
    ObParameterService getObParameterService() {
        return new EmptyObParameterServiceImpl();
    }

    // Spring must resolve RateLimitService, DistributedServiceManager and PropertyManager from the
    // context before this method runs, so a missing bean of any of those types fails startup at
    // this point.
    @Bean("rateLimitFacadeService")
    public RateLimitFacadeService rateLimitFacadeService(RateLimitService rateLimitService,
            DistributedServiceManager serviceManager,
            PropertyManager propertyManager) {
        return new EmptyRateLimitFacadeServiceImpl();
    }

    @Bean("ocpMetricCollectService")
    OcpMetricCollectService getOcpMetricCollectService() {
        return new EmptyOcpMetricCollectServiceImpl();
    }

    @Bean("clusterSystemEventService")
    ClusterSystemEventService getClusterSystemEventService() {
        return new EmptyClusterSystemEventServiceImpl();
    }

    @Bean("ocpObErrorCodeService")
    OcpObErrorCodeService getOcpObErrorCodeService() {
        return new EmptyOcpObErrorCodeServiceImpl();
    }

    @Bean("innerExporterService")
    InnerExporterService getInnerExporterService() {
        return new EmptyInnerExporterServiceImpl();
    }

    // Without a name in the annotation, these last four beans take their method names:
    // userDetailsService, getOrganizationService, getOcpExporterService and
    // getOcpExporterStatusCheckService.
    @Bean
    public UserDetailsService userDetailsService() {
        return new JdbcUserDetailsServiceOnCloudImpl();
    }

    @Bean
    public OrganizationService getOrganizationService() {
        return new EmptyOrganizationServiceImpl();
    }

    @Bean
    public OcpExporterService getOcpExporterService() {
        return new EmptyOcpExporterServiceImpl();
    }

    @Bean
    public OcpExporterStatusCheckService getOcpExporterStatusCheckService() {
        return new EmptyOcpExporterStatusCheckService();
    }
}
