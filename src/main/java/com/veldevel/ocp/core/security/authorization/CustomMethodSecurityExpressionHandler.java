/*
 * Makes @PreAuthorize expressions run against PermitExpressionRoot, which adds hasPermit to the
 * standard checks such as hasAuthority. Both entry points, the Supplier-based context creation and
 * the root factory, build the root through createRoot, which copies the handler's permission
 * evaluator, trust resolver, role hierarchy and role prefix onto it. hasPermit calls go to
 * ResourceSupplierManager, which asks the metadb for role grants.
 */
package com.veldevel.ocp.core.security.authorization;

import com.veldevel.ocp.core.security.acl.resourcesupplier.ResourceSupplierManager;

import java.util.function.Supplier;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.security.access.expression.SecurityExpressionRoot;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.core.Authentication;

/** Backs {@code @PreAuthorize} with the standard expressions plus {@code hasPermit(...)}. */
@RequiredArgsConstructor
public class CustomMethodSecurityExpressionHandler extends DefaultMethodSecurityExpressionHandler {

    private final ResourceSupplierManager resourceSupplierManager;

    /** Swaps in a root that knows hasPermit; the parent builds its root privately, so overriding alone can't. */
    @Override
    public EvaluationContext createEvaluationContext(Supplier<Authentication> authentication, MethodInvocation mi) {
        // The context from the parent keeps its variables and method argument bindings; only the
        // root object is replaced.
        StandardEvaluationContext context =
                (StandardEvaluationContext) super.createEvaluationContext(authentication, mi);
        context.setRootObject(createRoot(authentication, mi));
        return context;
    }

    @Override
    protected MethodSecurityExpressionOperations createSecurityExpressionRoot(Authentication authentication,
            MethodInvocation invocation) {
        // Wraps the already resolved authentication in a supplier so both paths share createRoot.
        return createRoot(() -> authentication, invocation);
    }

    private MethodSecurityExpressionOperations createRoot(Supplier<Authentication> authentication,
            MethodInvocation invocation) {
        PermitExpressionRoot root = new PermitExpressionRoot(authentication, resourceSupplierManager);
        root.setThis(invocation.getThis());
        // Without these four setters the standard expressions would run with the root's own
        // defaults instead of the handler's configuration.
        root.setPermissionEvaluator(getPermissionEvaluator());
        root.setTrustResolver(getTrustResolver());
        root.setRoleHierarchy(getRoleHierarchy());
        root.setDefaultRolePrefix(getDefaultRolePrefix());
        return root;
    }

    /**
     * Root object of each expression: inherits the standard checks and carries the filter and
     * return objects used by pre- and post-filtering.
     */
    public static class PermitExpressionRoot extends SecurityExpressionRoot
            implements MethodSecurityExpressionOperations {

        private final ResourceSupplierManager resourceSupplierManager;
        @Getter
        @Setter
        private Object filterObject;
        @Getter
        @Setter
        private Object returnObject;
        /**
         * Bean the secured method is invoked on, handed out by getThis.
         */
        private Object target;

        PermitExpressionRoot(Supplier<Authentication> authentication, ResourceSupplierManager manager) {
            super(authentication);
            this.resourceSupplierManager = manager;
        }

        /** True when a role of the user grants the action on the resource type. */
        public boolean hasPermit(String permit) {
            return resourceSupplierManager.isPermitted(getAuthentication(), permit, null);
        }

        /** True when a role of the user grants the action on all resources of the type or on this one. */
        public boolean hasPermit(String permit, Object resourceId) {
            // The id is parsed from its string form, so 42 and "42" both give 42L; a non-numeric
            // value throws NumberFormatException and the expression fails.
            Long id = resourceId == null ? null : Long.valueOf(resourceId.toString());
            return resourceSupplierManager.isPermitted(getAuthentication(), permit, id);
        }

        void setThis(Object target) {
            this.target = target;
        }

        @Override
        public Object getThis() {
            return target;
        }
    }
}
