/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.web;

import java.io.IOException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.INodeService.AuthenticationStatus;

/**
 * Lets a request through only when its nodeId and securityToken parameters name a node and its
 * password.
 */
public class AuthenticationInterceptor implements IInterceptor {

    protected INodeService nodeService;

    public AuthenticationInterceptor(INodeService nodeService) {
        this.nodeService = nodeService;
    }

    @Override
    public boolean before(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        String nodeId = ServletUtils.getParameter(req, "nodeId");
        String securityToken = ServletUtils.getParameter(req, "securityToken");
        AuthenticationStatus status = nodeId == null || securityToken == null ? AuthenticationStatus.FORBIDDEN
                : nodeService.getAuthenticationStatus(nodeId, securityToken);
        if (status == AuthenticationStatus.ACCEPTED) {
            return true;
        }
        res.sendError(status == AuthenticationStatus.REGISTRATION_REQUIRED ? HttpServletResponse.SC_CONFLICT
                : status == AuthenticationStatus.SYNC_DISABLED ? HttpServletResponse.SC_GONE : HttpServletResponse.SC_FORBIDDEN);
        return false;
    }

    @Override
    public void after(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
    }
}
