/*
 * Runs MaintenanceModeAccessControlFilter on mock requests with a chosen current authentication,
 * session and API-restriction flag, and records whether the request reached the chain. With a
 * session only the admin passes. A session request without a current authentication is judged by
 * the context the session holds. Without a session, the authenticated non-admin is stopped only
 * when API access is restricted.
 */
package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.security.PermissionEnforcer;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class MaintenanceModeAccessControlFilterTest {

    /**
     * The three callers differ in their single authority, and ADMIN is the one expected to pass
     * wherever a check applies.
     */
    private static final Authentication ADMIN = new UsernamePasswordAuthenticationToken("admin", "", List.of(new SimpleGrantedAuthority("ROLE_ADMIN")));
    private static final Authentication USER = new UsernamePasswordAuthenticationToken("user", "", List.of(new SimpleGrantedAuthority("ROLE_USER")));
    private static final Authentication ANONYMOUS = new AnonymousAuthenticationToken("key", "anonymous", List.of(new SimpleGrantedAuthority("ROLE_ANONYMOUS")));

    @AfterEach
    void clearContext() {
        // The security context is bound to the thread, so it is cleared after each test to keep
        // one case's authentication out of the next.
        SecurityContextHolder.clearContext();
    }

    /** Returns whether the request got through the filter; a stopped one gets a bare 503. */
    private boolean passes(boolean apiAccessRestricted, Authentication current, MockHttpSession session) throws Exception {
        // A null authentication leaves the request with no current user, which the session cases
        // below rely on.
        SecurityContextHolder.getContext().setAuthentication(current);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(session);
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        new MaintenanceModeAccessControlFilter(new PermissionEnforcer(), apiAccessRestricted).doFilter(request, response, chain);
        // MockFilterChain records a request only when doFilter passes it on, so a null request
        // means the filter stopped it, and a 503 status is then required.
        if (chain.getRequest() == null) {
            assertEquals(503, response.getStatus());
            return false;
        }
        assertNotNull(chain.getRequest());
        return true;
    }

    private static MockHttpSession sessionWith(Authentication stored) {
        MockHttpSession session = new MockHttpSession();
        if (stored != null) {
            // The context is stored under the attribute name Spring Security's HTTP session
            // repository uses, and a null argument gives an empty session.
            session.setAttribute("SPRING_SECURITY_CONTEXT", new SecurityContextImpl(stored));
        }
        return session;
    }

    @Test
    void withASessionOnlyAdminsPass() throws Exception {
        assertEquals(true, passes(false, ADMIN, sessionWith(ADMIN)));
        assertEquals(false, passes(false, USER, sessionWith(USER)));
        // An anonymous user whose session holds no context is stopped, just like the plain user.
        assertEquals(false, passes(false, ANONYMOUS, sessionWith(null)));
    }

    @Test
    void aSessionRequestWithoutAuthenticationIsJudgedByTheUserItsSessionHolds() throws Exception {
        // With no current user, an empty session passes, a session holding ADMIN passes and one
        // holding USER is stopped, so the stored context decides.
        assertEquals(true, passes(false, null, sessionWith(null)));
        assertEquals(true, passes(false, null, sessionWith(ADMIN)));
        assertEquals(false, passes(false, null, sessionWith(USER)));
    }

    @Test
    void withoutASessionOnlyRestrictedApiAccessStopsNonAdmins() throws Exception {
        assertEquals(true, passes(false, USER, null));
        assertEquals(false, passes(true, USER, null));
        assertEquals(true, passes(true, ADMIN, null));
        // Anonymous and unauthenticated requests without a session pass even under restricted API
        // access, and only the authenticated non-admin is stopped.
        assertEquals(true, passes(true, ANONYMOUS, null));
        assertEquals(true, passes(true, null, null));
    }
}
