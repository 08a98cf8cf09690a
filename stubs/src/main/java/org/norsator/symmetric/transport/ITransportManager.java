/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.transport;

import java.io.IOException;
import java.util.Map;

import org.norsator.symmetric.model.Node;

/**
 * Opens the connections one node makes to another.
 */
public interface ITransportManager {

    IIncomingTransport getPullTransport(Node remote, Node local, String securityToken, Map<String, String> requestProperties,
            String registrationUrl) throws IOException;

    IIncomingTransport getFilePullTransport(Node remote, Node local, String securityToken, Map<String, String> requestProperties,
            String registrationUrl) throws IOException;

    IIncomingTransport getPingTransport(Node remote, Node local, String registrationUrl) throws IOException;

    IOutgoingWithResponseTransport getPushTransport(Node remote, Node local, String securityToken, Map<String, String> requestProperties,
            String registrationUrl) throws IOException;

    IOutgoingWithResponseTransport getPushTransport(Node remote, Node local, String securityToken, String registrationUrl)
            throws IOException;

    IOutgoingWithResponseTransport getFilePushTransport(Node remote, Node local, String securityToken, String registrationUrl)
            throws IOException;

    IIncomingTransport getComparePullTransport(Node remote, Node local, String securityToken, String registrationUrl,
            Map<String, String> params) throws IOException;

    IOutgoingWithResponseTransport getComparePushTransport(Node remote, Node local, String securityToken, String registrationUrl,
            Map<String, String> params) throws IOException;
}
