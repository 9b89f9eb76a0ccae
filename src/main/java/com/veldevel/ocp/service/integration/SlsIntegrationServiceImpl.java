package com.veldevel.ocp.service.integration;

import com.veldevel.ocp.core.metadb.repo.integration.IntegrationEntity;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.service.integration.model.SlsIntegrationConfig;
import com.veldevel.ocp.service.integration.param.SlsIntegrationParam;

import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Checks a project by listing its logstores (GET /logstores, the project in x-log-project), the request signed
 * with the access key: Authorization "LOG id:base64(HMAC-SHA1(secret, GET, Date, the x-log-* headers, path))".
 */
@Service
public class SlsIntegrationServiceImpl extends IntegrationServiceSupport<SlsIntegrationParam, SlsIntegrationConfig>
        implements SlsIntegrationService {

    public SlsIntegrationServiceImpl() {
        super("sls", SlsIntegrationConfig::new, SlsIntegrationParam::getName, SlsIntegrationParam::getAccessSecret,
                SlsIntegrationParam::setAccessSecret);
    }

    @Override
    public Page<SlsIntegrationConfig> listSlsIntegrations(String keyword, Pageable pageable) {
        return list(keyword, pageable);
    }

    @Override
    public SlsIntegrationConfig createSlsIntegration(SlsIntegrationParam param) {
        return create(param);
    }

    @Override
    public SlsIntegrationConfig updateSlsIntegration(Long id, SlsIntegrationParam param) {
        return update(id, param);
    }

    @Override
    public void deleteSlsIntegration(Long id) {
        delete(id);
    }

    @Override
    public ValidationResult validateSlsConfig(SlsIntegrationParam param) {
        return validate(param);
    }

    @Override
    public ValidationResult validateSlsById(Long id) {
        return validateById(id);
    }

    @Override
    void toEntity(SlsIntegrationParam param, IntegrationEntity entity) {
        entity.setName(param.getName());
        entity.setAddress(param.getEndpoint());
        entity.setProject(param.getProject());
        entity.setUsername(param.getAccessKeyId());
        entity.setDescription(param.getDescription());
    }

    @Override
    void toParam(IntegrationEntity entity, SlsIntegrationParam param) {
        param.setName(entity.getName());
        param.setEndpoint(entity.getAddress());
        param.setProject(entity.getProject());
        param.setAccessKeyId(entity.getUsername());
        param.setDescription(entity.getDescription());
        if (param instanceof SlsIntegrationConfig config) {
            config.setId(entity.getId());
            config.setCreateTime(entity.getCreateTime());
        }
    }

    @Override
    String check(SlsIntegrationParam param) throws Exception {
        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        return get(StringUtils.removeEnd(param.getEndpoint(), "/") + "/logstores", "Date", date, "x-log-apiversion",
                "0.6.0", "x-log-project", param.getProject(), "x-log-signaturemethod", "hmac-sha1", "Authorization",
                "LOG " + param.getAccessKeyId() + ":" + sign(StringUtils.defaultString(param.getAccessSecret()),
                        "GET\n\n\n" + date + "\nx-log-apiversion:0.6.0\nx-log-project:" + param.getProject()
                                + "\nx-log-signaturemethod:hmac-sha1\n/logstores"));
    }

    static String sign(String secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
