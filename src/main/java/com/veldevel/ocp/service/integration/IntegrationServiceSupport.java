package com.veldevel.ocp.service.integration;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.integration.IntegrationEntity;
import com.veldevel.ocp.core.metadb.repo.integration.IntegrationRepository;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.credential.CredentialService;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Keeps the integrations of one type in ocp_integration, the secret encrypted and never answered. A kind maps
 * its param onto the entity's address, username, secret and project, and checks a connection.
 */
@RequiredArgsConstructor
abstract class IntegrationServiceSupport<P, C extends P> {

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    @Autowired
    protected IntegrationRepository repository;
    @Autowired
    protected CredentialService credentialService;

    private final String type;

    private final Supplier<C> newConfig;

    private final Function<P, String> name;

    private final Function<P, String> secret;

    private final BiConsumer<P, String> setSecret;

    /** Copies all but the secret; a kind whose param is named otherwise than the entity maps it itself. */
    void toEntity(P param, IntegrationEntity entity) {
        BeanUtils.copyProperties(param, entity, "id", "secret", "enabled", "createTime");
    }

    void toParam(IntegrationEntity entity, P param) {
        BeanUtils.copyProperties(entity, param, "password");
    }

    /** Reaches the service with the param; why it failed, or null. */
    abstract String check(P param) throws Exception;

    Page<C> list(String keyword, Pageable pageable) {
        return repository.findByTypeAndNameContaining(type, StringUtils.defaultString(keyword), pageable)
                .map(this::toConfig);
    }

    C create(P param) {
        IntegrationEntity entity = new IntegrationEntity();
        entity.setType(type);
        entity.setEnabled(true);
        entity.setCreateTime(OffsetDateTime.now());
        return save(entity, param);
    }

    /** A secret left out keeps the one kept. */
    C update(Long id, P param) {
        return save(get(id), param);
    }

    C delete(Long id) {
        IntegrationEntity entity = get(id);
        repository.delete(entity);
        return toConfig(entity);
    }

    void validateName(P param, Long id) {
        ExceptionUtils.illegalArgs(repository.findByTypeAndName(type, name.apply(param)).filter(e -> !e.getId()
                .equals(id)).isEmpty(), type + " integration " + name.apply(param) + " exists");
    }

    /** A param that does not reach the service is refused with COMMON_ILLEGAL_ARGUMENT naming the reason. */
    ValidationResult validate(P param) {
        String failure;
        try {
            failure = check(param);
        } catch (Exception e) {
            failure = StringUtils.defaultString(e.getMessage(), e.getClass().getName());
        }
        ExceptionUtils.illegalArgs(failure == null, type + " " + name.apply(param) + " is not reachable: " + failure);
        ValidationResult result = new ValidationResult();
        result.setName(name.apply(param));
        result.setSucceeded(true);
        return result;
    }

    ValidationResult validateById(Long id) {
        return validate(stored(id));
    }

    /** The kept param with its secret decrypted. */
    C stored(Long id) {
        IntegrationEntity entity = get(id);
        C config = toConfig(entity);
        setSecret.accept(config, entity.getSecret() == null ? null : credentialService.decrypt(entity.getSecret()));
        return config;
    }

    IntegrationEntity get(Long id) {
        return repository.findByTypeAndId(type, id).orElseThrow(() -> new NotFoundException(
                ErrorCodes.COMMON_NOT_FOUND, type + " integration " + id));
    }

    /** GET with the headers; why it failed (the status), or null for a 2xx answer. */
    static String get(String url, String... headers) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10));
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        int status = HTTP.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
        return status / 100 == 2 ? null : "HTTP " + status;
    }

    static String basic(String username, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((StringUtils.defaultString(username) + ":"
                + StringUtils.defaultString(password)).getBytes(StandardCharsets.UTF_8));
    }

    private C save(IntegrationEntity entity, P param) {
        validateName(param, entity.getId());
        toEntity(param, entity);
        if (secret.apply(param) != null) {
            entity.setSecret(credentialService.encrypt(secret.apply(param)));
        }
        return toConfig(repository.save(entity));
    }

    private C toConfig(IntegrationEntity entity) {
        C config = newConfig.get();
        toParam(entity, config);
        return config;
    }
}
