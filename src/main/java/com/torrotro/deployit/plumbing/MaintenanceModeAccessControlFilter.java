package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.deployit.security.Permissions;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextImpl;

public class MaintenanceModeAccessControlFilter implements Filter {

    private final PermissionEnforcer permissionEnforcer;
    private final boolean isApiAccessRestricted;

    /**
     * @param isApiAccessRestricted defines whether authenticated users without a session are restricted as well
     */
    public MaintenanceModeAccessControlFilter(PermissionEnforcer permissionEnforcer, boolean isApiAccessRestricted) {
        this.permissionEnforcer = permissionEnforcer;
        this.isApiAccessRestricted = isApiAccessRestricted;
    }

    /**
     * Session based requests are only let through for admins.
     * <p/>
     * Authenticated, session-less requests are only restricted when API access is restricted.
     */
    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest)request;
        // getSession(false) never creates a session, so a caller without one is judged by the
        // session-less rules below and not the admin-only rule.
        HttpSession session = httpServletRequest.getSession(false);
        Authentication currentUserAuthentication = Permissions.getAuthentication();

        boolean sessionExists = (session != null);
        boolean isAnonymousUser = (currentUserAuthentication instanceof AnonymousAuthenticationToken);
        // Anonymous callers without a session and requests with no authentication match neither
        // branch and pass unchecked.
        boolean isSessionlessAuthenticatedUser = (currentUserAuthentication != null && !isAnonymousUser && !sessionExists);

        if (sessionExists) {
            /**
             * Note: the {@code currentUserAuthentication} for the static resource request can be null.
             */
            boolean isStaticResourceRequest = (currentUserAuthentication == null);
            /**
             * A session exists but holds no security context.
             */
            boolean isUnsecuredResourceRequest = isStaticResourceRequest &&
                                                 session.getAttribute("SPRING_SECURITY_CONTEXT") == null;
            if (isUnsecuredResourceRequest) {
                //Let it proceed
                chain.doFilter(request, response);
                // Returning here keeps the request from also reaching the admin check and running
                // the chain a second time.
                return;
            } else if (isStaticResourceRequest) {
                //Take the authentication from the security context stored in the session.
                SecurityContextImpl sci = (SecurityContextImpl)session.getAttribute("SPRING_SECURITY_CONTEXT");
                // Without this, a static resource request from a logged-in user would reach the
                // admin check with a null authentication instead of the user stored in the
                // session.
                currentUserAuthentication = sci.getAuthentication();
            }
            isAllowedAccessInMaintenanceMode(request, response, chain, currentUserAuthentication);
            // Any request with a session that gets this far is decided by the admin check alone.
            return;
        }

        if (isSessionlessAuthenticatedUser) {
            if(isApiAccessRestricted) {
                isAllowedAccessInMaintenanceMode(request, response, chain, currentUserAuthentication);
                return;
            } else {
                // When API access is unrestricted, session-less authenticated callers pass whether
                // or not they are admins.
                chain.doFilter(request, response);
                return;
            }
        }

        //currentUserAuthentication == null or (isAnonymousUser and !sessionExists)
        //Let it proceed
        chain.doFilter(request, response);
    }

    /*
     * Admins pass through; everyone else gets 503 Service Unavailable.
     */
    private void isAllowedAccessInMaintenanceMode(final ServletRequest request, final ServletResponse response, final FilterChain chain, final Authentication currentUserAuthentication) throws IOException, ServletException {
        if (permissionEnforcer.isAdmin(currentUserAuthentication)) {
            chain.doFilter(request, response);
        } else {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            // A non-admin request ends here with only the 503 status set; the chain is not invoked
            // and no body is written.
            httpResponse.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());
        }
    }
}
