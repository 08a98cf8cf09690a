/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.ext;

import java.util.Collection;
import java.util.List;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.ExtractRequest;
import org.norsator.symmetric.model.NodeCommunication.CommunicationType;

public interface IReloadQueueThreadAssigner extends IExtensionPoint {

    Collection<ExtractRequest> assignThreadsToExtractRequests(List<ExtractRequest> extractRequests, Channel reloadChannel);

    void addDynamicQueues(Collection<String> queues, CommunicationType communicationType);
}
