/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import java.util.List;

import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.impl.BandwidthService.BandwidthResults;

public interface IBandwidthService {

    List<BandwidthResults> diagnoseDownloadBandwidth(Node localNode, Node remoteNode);

    List<BandwidthResults> diagnoseUploadBandwidth(Node localNode, Node remoteNode);
}
