package com.veldevel.ocp.service.integration;

import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.service.integration.model.EsIntegrationConfig;
import com.veldevel.ocp.service.integration.param.EsIntegrationParam;

import org.apache.http.HttpHost;
import org.apache.http.message.BasicHeader;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/** Checks a cluster by asking its info (GET /) with its REST client. */
@Service
public class EsIntegrationServiceImpl extends IntegrationServiceSupport<EsIntegrationParam, EsIntegrationConfig>
        implements EsIntegrationService {

    public EsIntegrationServiceImpl() {
        super("es", EsIntegrationConfig::new, EsIntegrationParam::getName, EsIntegrationParam::getPassword,
                EsIntegrationParam::setPassword);
    }

    @Override
    public Page<EsIntegrationConfig> listEsIntegrations(String keyword, Pageable pageable) {
        return list(keyword, pageable);
    }

    @Override
    public EsIntegrationConfig createEsIntegration(EsIntegrationParam param) {
        return create(param);
    }

    @Override
    public EsIntegrationConfig updateEsIntegration(Long id, EsIntegrationParam param) {
        return update(id, param);
    }

    @Override
    public void deleteEsIntegration(Long id) {
        delete(id);
    }

    @Override
    public ValidationResult validateEsConfig(EsIntegrationParam param) {
        return validate(param);
    }

    @Override
    public ValidationResult validateEsById(Long id) {
        return validateById(id);
    }

    @Override
    String check(EsIntegrationParam param) throws Exception {
        try (RestClient client = RestClient.builder(HttpHost.create(param.getAddress())).setDefaultHeaders(
                new BasicHeader[] {new BasicHeader("Authorization", basic(param.getUsername(), param.getPassword()))})
                .build()) {
            client.performRequest(new Request("GET", "/"));
            return null;
        } catch (ResponseException e) {
            return "HTTP " + e.getResponse().getStatusLine().getStatusCode();
        }
    }
}
