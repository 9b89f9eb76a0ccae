/*
 * A servlet filter that authenticates KMS access-key requests by recomputing an HMAC signature
 * over the HTTP method and request parameters, and passes all other requests straight on.
 * doFilterInternal first generates a request id, then parseKmsAuthenticationParam splits the
 * algorithm, access key id and signature out of the parameters, and validateKmsAuthenticationParam
 * derives the per-key secret from the configured base secret and compares signatures. On success
 * the internal user is put into the Spring Security context and the chain continues. On a failed
 * check or any exception, buildErrorResponse writes a 400 JSON body and the chain is not called.
 */
package com.veldevel.ocp.server.common.config.security.accesskey;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.security.AuthorizationHelper;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.security.util.WebRequestUtils;
import com.veldevel.ocp.core.util.KmsKeyUtils;
import com.veldevel.ocp.service.kms.model.KmsErrorResponse;
import com.veldevel.ocp.service.kms.util.KmsRequestCheckHelper;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.util.Assert;
import org.springframework.web.filter.OncePerRequestFilter;

@Slf4j
public class ObKmsAccessKeyAuthenticationFilter extends OncePerRequestFilter {

    /**
     * The parser turns every SignatureMethod value into one of these two names, so the algorithm
     * check in validateKmsAuthenticationParam only rejects values built some other way.
     */
    private static final String HMAC_SHA1 = "HMAC-SHA1";
    private static final String HMAC_SHA256 = "HMAC-SHA256";
    /**
     * Property key for the base secret; each access key's secret is derived from it and the access
     * key id, not looked up per key.
     */
    private static final String ACCESS_KEY_KMS_TDE_SECRET_KEY = "ocp.kms.tde.encrypt.secret-key";

    private final PropertyService propertyService;

    public ObKmsAccessKeyAuthenticationFilter(AuthenticationEntryPoint authenticationEntryPoint,
                                              PropertyService propertyService) {
        Assert.notNull(authenticationEntryPoint, "authenticationEntryPoint cannot be null");
        Assert.notNull(propertyService, "propertyService cannot be null");
        this.propertyService = propertyService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {

        // Empty default, so an error response written because id generation itself threw still has
        // a requestId field, just an empty one.
        String kmsRequestId = "";
        // Requests not recognised as KMS access-key auth skip every check and go straight to the
        // filter chain.
        if (WebRequestUtils.isKmsAccessKeyAuth(request)) {
            try {
                // If this throws, the catch block answers with the empty request id set above.
                kmsRequestId = KmsRequestCheckHelper.validateAndGenerateKmsRequestId(request);
                KmsAuthenticationParam kmsParam = parseKmsAuthenticationParam(request);
                String errorMsg = validateKmsAuthenticationParam(kmsParam);
                // Validation returns null on success and a message otherwise; isNotBlank treats
                // null as success.
                if (StringUtils.isNotBlank(errorMsg)) {
                    log.info("[ObKmsAccessKeyAuthenticationFilter] KMS authorization validation failed: {}", errorMsg);
                    buildErrorResponse(response, kmsRequestId, errorMsg);
                    // Returning without calling filterChain ends the request with the error body
                    // already written.
                    return;
                }
                // KMS authentication success
                AuthenticatedUser obKmsUser = AuthorizationHelper.getInternalUser();
                // The three-argument constructor marks the token as authenticated, so later
                // filters accept the internal user without another check.
                UsernamePasswordAuthenticationToken authenticationToken =
                        new UsernamePasswordAuthenticationToken(obKmsUser, obKmsUser.getPassword(),
                                obKmsUser.getAuthorities());
                // Attaches the caller's remote address and session id to the authentication.
                authenticationToken.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
                SecurityContextHolder.getContext().setAuthentication(authenticationToken);
                log.info("[ObKmsAccessKeyAuthenticationFilter] KMS authentication successful for request: {}", kmsRequestId);
            } catch (Exception e) {
                // Any exception from parsing, validation or key derivation ends up here, and its
                // message becomes the response message.
                log.error("[ObKmsAccessKeyAuthenticationFilter] KMS authentication failed, error:{}", e.getMessage(), e);
                buildErrorResponse(response, kmsRequestId, e.getMessage());
                return;
            }
        }
        // Reached for non-KMS requests and for KMS requests that passed the signature check.
        filterChain.doFilter(request, response);
    }

    /**
     * Collects the request parameters, turning spaces back into '+', and splits off the
     * algorithm, access key id and signature from the remaining parameters.
     *
     * @param request client HTTP request
     * @return parsed from client HTTP request
     */
    private KmsAuthenticationParam parseKmsAuthenticationParam(HttpServletRequest request) {
        // Only the first value of each parameter is kept, with spaces turned into '+'; for example
        // "a b" is stored as "a+b". A name with no values maps to "".
        Map<String, String> queryParams = new HashMap<>();
        Enumeration<String> parameterNames = request.getParameterNames();
        if (Objects.nonNull(parameterNames)) {
            while (parameterNames.hasMoreElements()) {
                String name = parameterNames.nextElement();
                String[] parameterValues = request.getParameterValues(name);
                queryParams.put(name, Objects.nonNull(parameterValues) ?
                        parameterValues[0].replaceAll(" ", "+") : "");
            }
        }
        log.info("[ObKmsAccessKeyAuthenticationFilter] Original KMS authentication params: {}", queryParams);
        String algorithm = queryParams.get("SignatureMethod");
        // A missing SignatureMethod defaults to HMAC-SHA1.
        if (StringUtils.isBlank(algorithm)) {
            algorithm = HMAC_SHA1;
        }
        // "HMACSHA256" and "HMAC-SHA256" in any case become HMAC-SHA256; any other value, for
        // example "HmacMD5", quietly becomes HMAC-SHA1. SignatureMethod itself stays in the map
        // and is part of the signed message.
        if (StringUtils.equalsIgnoreCase(algorithm, "HMACSHA256")
                || StringUtils.equalsIgnoreCase(algorithm, HMAC_SHA256)) {
            algorithm = HMAC_SHA256;
        } else {
            algorithm = HMAC_SHA1;
        }

        // ObSignatureKey wins and is always removed. AccessKeyId is read and removed only when
        // ObSignatureKey is blank, so if both are sent, AccessKeyId stays among the signed
        // parameters.
        String accessKeyId = queryParams.get("ObSignatureKey");
        queryParams.remove("ObSignatureKey");
        if (StringUtils.isBlank(accessKeyId)) {
            accessKeyId = queryParams.get("AccessKeyId");
            queryParams.remove("AccessKeyId");
        }

        // Same precedence for the signature: Signature is used, and removed, only when ObSignature
        // is empty.
        String signature = queryParams.get("ObSignature");
        queryParams.remove("ObSignature");
        if (StringUtils.isEmpty(signature)) {
            signature = queryParams.get("Signature");
            queryParams.remove("Signature");
        }
        /**
         * When the signature is base64 encoded and passed in as a parameter in the request,
         * the plus sign may be converted into a space, so it must be converted back here.
         */
        if (StringUtils.isNotEmpty(signature)) {
            signature = signature.replaceAll(" ", "+");
        }

        // The signed message is the HTTP method plus the remaining parameters, so the client must
        // sign exactly the same set.
        KmsRequestMessage kmsRequestMessage = KmsRequestMessage.builder()
                .method(request.getMethod())
                .queryParams(queryParams /* At this point, the access key id and signature params are removed.*/)
                .build();
        return KmsAuthenticationParam.builder()
                .algorithm(algorithm)
                .accessKeyId(accessKeyId)
                .signature(signature)
                .kmsRequestMessage(kmsRequestMessage)
                .build();
    }

    /**
     * Runs the checks in order and returns the first failure's message, or null when the
     * signatures match.
     */
    private String validateKmsAuthenticationParam(KmsAuthenticationParam kmsParam) {
        String signatureAlgorithm = kmsParam.getAlgorithm();
        if (!(StringUtils.equals(HMAC_SHA1, signatureAlgorithm)
                || StringUtils.equals(HMAC_SHA256, signatureAlgorithm))) {
            return "The specified Algorithm is not support";
        }
        // extract KMS parameters from request and validate
        String accessKeyId = kmsParam.getAccessKeyId();
        if (StringUtils.isEmpty(accessKeyId)) {
            return "The specified Access Key ID is empty";
        }
        String secretKey = propertyService.nullSafeGetProperty(ACCESS_KEY_KMS_TDE_SECRET_KEY);
        // A null or empty base secret is reported as an internal error, not as a client error.
        if (StringUtils.isEmpty(secretKey)) {
            return "OCP internal error: Failed to retrieve KMS secretKey";
        }
        // The secret is derived from the access key id, so any non-empty id yields a secret here;
        // an empty result is reported as an unknown key.
        String accessKeySecret = KmsKeyUtils.generateKmsSK(accessKeyId, secretKey);
        if (StringUtils.isEmpty(accessKeySecret)) {
            return "The specified Access Key Secret does not exist.";
        }
        String clientSignature = kmsParam.getSignature();
        if (StringUtils.isEmpty(clientSignature)) {
            return "The specified Signature is empty";
        }
        // Recomputes the digest with the same algorithm the client named; the comparison is exact
        // and case-sensitive, so even a different Base64 padding fails.
        String serverSignature = KmsDigestUtils.generate(accessKeySecret,
                kmsParam.getKmsRequestMessage(), signatureAlgorithm);
        if (!StringUtils.equals(clientSignature, serverSignature)) {
            return "The request signature we calculated does not match the signature you provided. "
                    + "client signature: " + clientSignature;
        }
        log.info("[ObKmsAccessKeyAuthenticationFilter] KMS Access signature authentication success.");
        return null;
    }

    private void buildErrorResponse(HttpServletResponse response, String kmsRequestId,
                                    String errorMsg) throws IOException {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        // Every failure, including the missing-secret internal error, is sent as 400 both in the
        // HTTP status and in the JSON body.
        response.setStatus(HttpStatus.BAD_REQUEST.value());
        KmsErrorResponse errorResponse = KmsErrorResponse.builder()
                .successful(false)
                .status(HttpStatus.BAD_REQUEST.value())
                .message(errorMsg)
                .requestId(kmsRequestId)
                .build();
        response.getWriter().write(JsonUtils.toJsonString(errorResponse));
        // Closing the writer flushes and commits the response, so nothing later can add to it.
        response.getWriter().close();
    }
}
