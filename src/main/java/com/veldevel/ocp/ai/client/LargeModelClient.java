/*
 * Resolves stored models to targets, made of the provider's base URL, its decrypted key and the
 * model's name. It calls the provider's HTTP API with JSON POST requests: chat asks for a streamed
 * completion and turns its server-sent lines into text pieces, and embed returns one vector per
 * input text. Every request goes through send, which adds a bearer header and turns transport
 * errors and non-200 statuses into the OcpException of requestFailed. systemModel finds the model
 * in effect for a type, which the knowledge and session services look up before each call.
 */
package com.veldevel.ocp.ai.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.common.CommonCheckResult;
import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelEntity;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelEntity.SystemStatus;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelProviderEntity;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelProviderRepository;
import com.veldevel.ocp.core.metadb.repo.ai.LargeModelRepository;
import com.veldevel.ocp.service.credential.CredentialService;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandler;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

/** The client of the model providers' HTTP API (streamed chat completions and embeddings). */
@Component
@RequiredArgsConstructor
public class LargeModelClient {

    /**
     * One client is shared by all calls, and only connecting is limited to 10 seconds, so a long
     * streamed answer is read for as long as it runs.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final LargeModelRepository modelRepository;
    private final LargeModelProviderRepository providerRepository;
    private final CredentialService credentialService;
    private final ObjectMapper objectMapper;

    /** Where a model is reached: its provider's base URL and key, and the model's name there. */
    public record Target(String baseUrl, String apiKey, String model) {}

    /** The target of a stored model, with its provider's key decrypted. */
    public Target target(LargeModelEntity model) {
        LargeModelProviderEntity provider = providerRepository.findById(model.getProviderId())
                .orElseThrow(() -> new NotFoundException(ErrorCodes.AI_MODEL_NOT_FOUND, model.getProviderId()));
        String apiKey = provider.getApiKey() == null ? null : credentialService.decrypt(provider.getApiKey());
        return new Target(provider.getBaseUrl(), apiKey, model.getName());
    }

    /** The system model in effect for the type, if one is set. */
    public Optional<LargeModelEntity> systemModel(ModelType type) {
        // Empty when no model of the type is EFFECTIVE; a model still SETTING is not returned.
        return modelRepository.findFirstByTypeAndSystemStatus(type, SystemStatus.EFFECTIVE);
    }

    /** Streams the chat model's answer to the messages (each a role and a content), piece by piece. */
    public Flux<String> chat(Target target, List<Map<String, String>> messages) {
        // Flux.defer sends the request only on subscription, and boundedElastic keeps the blocking
        // send and line reading off the caller's thread. A line data:
        // {"choices":[{"delta":{"content":"Hi"}}]} yields "Hi", and data: [DONE] ends the stream.
        // Lines without data:, and chunks with no delta content, give nothing.
        return Flux.defer(() -> Flux.fromStream(send(target, "/chat/completions",
                Map.of("model", target.model(), "messages", messages, "stream", true), BodyHandlers.ofLines()).body()))
                .map(String::trim).filter(line -> line.startsWith("data:")).map(line -> line.substring(5).trim())
                .takeWhile(data -> !"[DONE]".equals(data)).map(this::deltaContent).filter(StringUtils::isNotEmpty)
                .subscribeOn(Schedulers.boundedElastic());
    }

    /** The embedding vectors of the texts, in their order. */
    @SneakyThrows(IOException.class)
    public List<double[]> embed(Target target, List<String> texts) {
        // All the texts go in one request.
        String body = send(target, "/embeddings", Map.of("model", target.model(), "input", texts),
                BodyHandlers.ofString()).body();
        List<double[]> vectors = new ArrayList<>();
        // Vectors follow the order of the answer's data array; an answer without data gives an
        // empty list.
        for (JsonNode item : objectMapper.readTree(body).path("data")) {
            vectors.add(objectMapper.treeToValue(item.path("embedding"), double[].class));
        }
        return vectors;
    }

    /** Tells whether the model answers with the key: a one-word chat, or one embedding. */
    public CommonCheckResult check(Target target, ModelType type) {
        CommonCheckResult result = new CommonCheckResult();
        try {
            if (type == ModelType.EMBEDDING) {
                embed(target, List.of("ping"));
            } else {
                // blockLast waits for the whole streamed answer, so a failure midway also fails
                // the check.
                chat(target, List.of(Map.of("role", "user", "content", "ping"))).blockLast();
            }
            result.setPassed(true);
        } catch (RuntimeException e) {
            // A runtime failure caught here becomes passed=false with its message, or with the
            // exception's text when the message is null.
            result.setPassed(false);
            result.setFailedReasons(List.of(StringUtils.defaultString(e.getMessage(), e.toString())));
        }
        return result;
    }

    /** Streams the system chat model's answer to the question as server-sent events. */
    public Flux<ServerSentEvent<String>> analyze(ErrorCodes notConfigured, Object argument, String question,
            String context) {
        // Without a chat model, the result is an error Flux with the caller's error code and
        // argument, raised on subscription rather than thrown here.
        return systemModel(ModelType.CHAT).map(model -> chat(target(model), List.of(
                Map.of("role", "system", "content", context), Map.of("role", "user", "content", question)))
                .map(piece -> ServerSentEvent.builder(piece).build()))
                .orElseGet(() -> Flux.error(new OcpException(notConfigured, argument)));
    }

    @SneakyThrows(IOException.class)
    private String deltaContent(String data) {
        return objectMapper.readTree(data).path("choices").path(0).path("delta").path("content").asText();
    }

    @SneakyThrows(InterruptedException.class)
    private <T> HttpResponse<T> send(Target target, String path, Map<String, Object> body, BodyHandler<T> handler) {
        String url = StringUtils.removeEnd(target.baseUrl(), "/") + path;
        HttpResponse<T> response;
        try {
            response = HTTP.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + target.apiKey())
                    .POST(BodyPublishers.ofString(objectMapper.writeValueAsString(body))).build(), handler);
        } catch (IOException | IllegalArgumentException e) {
            // URI.create throws IllegalArgumentException for a malformed base URL, so a bad URL
            // fails like a lost connection; String.valueOf covers a null message.
            throw requestFailed(url, String.valueOf(e.getMessage()));
        }
        if (response.statusCode() != 200) {
            // With the streaming handler the body is a Stream of lines, read whole here so the
            // provider's error text goes into the message.
            String answer = response.body() instanceof Stream<?> lines
                    ? lines.map(String::valueOf).collect(Collectors.joining("\n")) : String.valueOf(response.body());
            throw requestFailed(url, response.statusCode() + " " + answer);
        }
        return response;
    }

    /** The failure of a request to the model, whose message carries the reason (task errors and checks show it). */
    public static OcpException requestFailed(String target, String reason) {
        // Wraps the reason in an IOException as the cause and passes the target and reason as
        // arguments of AI_MODEL_REQUEST_FAILED.
        return new OcpException(new IOException(reason), ErrorCodes.AI_MODEL_REQUEST_FAILED, target, reason);
    }
}
