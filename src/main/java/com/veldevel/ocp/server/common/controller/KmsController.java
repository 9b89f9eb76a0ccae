/*
 * Exposes three key-management actions on one POST path, /kms/v1/api, and picks the handler by the
 * Action request parameter: DescribeKey, GenerateDataKey or Decrypt. Every other parameter is
 * handed unchanged to ObKmsTdeService, and its result is returned as JSON. Each action carries the
 * same OBKMS:* permission check, the class carries AuditIgnore, and no state is kept between
 * calls.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.service.kms.ObKmsTdeService;
import com.veldevel.ocp.service.kms.model.DecryptDataKeyInfo;
import com.veldevel.ocp.service.kms.model.DescribeKeyInfo;
import com.veldevel.ocp.service.kms.model.GenerateDataKeyInfo;

import io.swagger.v3.oas.annotations.tags.Tag;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
@RequestMapping(value = "/kms/v1/api", produces = MediaType.APPLICATION_JSON_VALUE)
@Tag(name = "OCP KMS Secret Management", description = "OCP KMS 密钥管理")
@AuditIgnore
@Slf4j
public class KmsController {

    /**
     * The only dependency; each handler is a single delegating call that adds no logic around the
     * service result.
     */
    @Resource
    private ObKmsTdeService obKmsTdeService;

    @ApiOperation(summary = "kms校验云厂商生成主密钥的有效性", description = "kms校验云厂商生成主密钥的有效性，访问权限：'OBKMS:*'")
    @RequestMapping(params = "Action=DescribeKey", method = RequestMethod.POST)
    @PreAuthorize("hasPermit('OBKMS:*')")
    public DescribeKeyInfo describeKey(@RequestParam("KeyId") String keyId,
            @RequestParam("RequestId") String requestId,
            @RequestParam("ObSignatureKey") String obSignatureKey) {
        return obKmsTdeService.describeKey(keyId, requestId, obSignatureKey);
    }

    /**
     * NumberOfBytes binds to a primitive int, so a missing or non-numeric value fails binding
     * rather than arriving as null. Nothing here checks its range, so 0 or negative numbers pass
     * straight to the service.
     */
    @ApiOperation(summary = "kms根据云厂商生成的主密钥生成数据密钥", description = "kms校验云厂商生成主密钥的有效性，访问权限：'OBKMS:*'")
    @RequestMapping(params = "Action=GenerateDataKey", method = RequestMethod.POST)
    @PreAuthorize("hasPermit('OBKMS:*')")
    public GenerateDataKeyInfo generateDataKey(@RequestParam("KeyId") String keyId,
            @RequestParam("RequestId") String requestId,
            @RequestParam("NumberOfBytes") int numberOfBytes,
            @RequestParam("ObSignatureKey") String obSignatureKey) {
        return obKmsTdeService.generateDataKey(keyId, requestId, numberOfBytes, obSignatureKey);
    }

    /**
     * Matched only for Action=Decrypt. CiphertextBlob is forwarded as the raw request string with
     * no decoding here, and it goes second in the service call, ahead of RequestId.
     */
    @ApiOperation(summary = "kms解密云厂商生成主密钥对应的数据密钥", description = "kms解密云厂商生成主密钥对应的数据密钥，访问权限：'OBKMS:*'")
    @RequestMapping(params = "Action=Decrypt", method = RequestMethod.POST)
    @PreAuthorize("hasPermit('OBKMS:*')")
    public DecryptDataKeyInfo decrypt(@RequestParam("KeyId") String keyId,
            @RequestParam("CiphertextBlob") String ciphertextBlob,
            @RequestParam("RequestId") String requestId,
            @RequestParam("ObSignatureKey") String obSignatureKey) {
        return obKmsTdeService.decryptDataKey(keyId, ciphertextBlob, requestId, obSignatureKey);
    }
}
