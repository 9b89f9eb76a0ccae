/*
 * Self-service endpoints for the signed-in user: read the authenticated identity, change the
 * password or profile fields, and manage the user's own access keys. No handler takes a user id,
 * so which user is affected is decided inside ProfileService. The password change is the one place
 * with extra control flow: it ends the session right after the change. The access-key endpoints
 * are plain create, list, enable, disable and delete delegations.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.service.iam.user.model.User;
import com.veldevel.ocp.service.iam.user.model.UserAccessKey;
import com.veldevel.ocp.service.profile.ProfileService;
import com.veldevel.ocp.service.profile.request.ChangePasswordRequest;
import com.veldevel.ocp.service.profile.request.UpdateProfileRequest;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.Collections;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户个人中心
 */
@RestController
@RequestMapping("/api/v2")
@Tag(name = "User Profile", description = "用户个人中心")
@AuditResource(eventType = EventType.PROFILE_MANAGEMENT)
@Slf4j
public class ProfileController {

    @Autowired
    private ProfileService profileService;


    @ApiOperation(summary = "获取当前登陆用户的详细信息", description = "访问权限：登录成功")
    @GetMapping("/profiles/me")
    @PermitAll
    public SuccessResponse<AuthenticatedUser> userInfo() {
        return ResponseBuilder.single(profileService.getCurrentAuthenticatedUser());
    }

    @ApiOperation(summary = "修改用户的密码", description = "访问权限：'PROFILE:*:UPDATE'")
    @PutMapping("/profiles/me/changePassword")
    @PermitAll
    public SuccessResponse<Map<String, String>> changePassword(@Valid @RequestBody ChangePasswordRequest changePasswordRequest,
                                                               HttpServletRequest request) {
        // Runs first; if the change throws, the logout below never runs and the user stays signed
        // in.
        profileService.changePassword(changePasswordRequest);
        // logout
        try {
            // Ends the servlet-level login; the two following lines also wipe the Spring Security
            // context held for this thread, so the rest of the request runs unauthenticated.
            request.logout();
            SecurityContextHolder.getContext().setAuthentication(null);
            // clearContext alone would only drop the thread's reference, so nulling the
            // authentication first also empties the SecurityContext object itself for anything
            // still holding it.
            SecurityContextHolder.clearContext();
        } catch (ServletException e) {
            // A failed logout is only logged; the password change has already happened by then,
            // and the response is still sent.
            log.warn("An error occurred while logging out the current user {}", e.getMessage());
        }
        // Tells the client where to go next, e.g. {"location": "/login"}, since the session was
        // just ended.
        return ResponseBuilder.single(Collections.singletonMap("location", "/login"));
    }

    @ApiOperation(summary = "修改用户的个人信息", description = "访问权限：'PROFILE:*:UPDATE'")
    @PutMapping("/profiles/me")
    @PermitAll
    public SuccessResponse<User> updateProfile(@Valid @RequestBody UpdateProfileRequest request) {
        // @Valid rejects a body that fails its constraints before the service is called; the
        // returned User is the service's result.
        return ResponseBuilder.single(profileService.updateProfile(request));
    }

    @ApiOperation(summary = "新增accessKey", description = "访问权限: PROFILE:*:UPDATE")
    @PostMapping("/profiles/me/accessKeys")
    @PermitAll
    public SuccessResponse<UserAccessKey> createAccessKey() {
        // Takes no input; the key is created by the service and returned to the caller.
        return ResponseBuilder.single(profileService.createAccessKey());
    }

    @ApiOperation(summary = "查询accessKey列表", description = "访问权限: 无")
    @GetMapping("/profiles/me/accessKeys")
    @PermitAll
    public IterableResponse<UserAccessKey> queryAccessKeys() {
        // Wrapped with ResponseBuilder.iterable rather than single, so the response carries a
        // collection.
        return ResponseBuilder.iterable(profileService.findCurrentUserAccessKeys());
    }

    /**
     * The {id:[\\d]+} pattern lets only all-digit ids match, so a path like /accessKeys/abc/enable
     * reaches none of these handlers.
     */
    @ApiOperation(summary = "启用accessKey", description = "访问权限: PROFILE:*:UPDATE")
    @PutMapping("/profiles/me/accessKeys/{id:[\\d]+}/enable")
    @PermitAll
    public NoDataResponse enableAccessKey(
            @Parameter(description = "accessKey ID", required = true) @PathVariable("id") Long accessKeyId) {
        profileService.enableAccessKey(accessKeyId);
        return ResponseBuilder.noData();
    }

    @ApiOperation(summary = "禁用accessKey", description = "访问权限: PROFILE:*:UPDATE")
    @PutMapping("/profiles/me/accessKeys/{id:[\\d]+}/disable")
    @PermitAll
    public NoDataResponse disableAccessKey(
            @Parameter(description = "accessKey ID", required = true) @PathVariable("id") Long accessKeyId) {
        // Delegates to disabledAccessKey, the service's counterpart of enableAccessKey.
        profileService.disabledAccessKey(accessKeyId);
        return ResponseBuilder.noData();
    }

    @ApiOperation(summary = "删除accessKey", description = "访问权限: PROFILE:*:UPDATE")
    @DeleteMapping("/profiles/me/accessKeys/{id:[\\d]+}")
    @PermitAll
    public NoDataResponse deleteAccessKey(
            @Parameter(description = "accessKey ID", required = true) @PathVariable("id") Long accessKeyId) {
        // Like enable and disable, responds with no data once the service call returns.
        profileService.deleteAccessKey(accessKeyId);
        return ResponseBuilder.noData();
    }

}
