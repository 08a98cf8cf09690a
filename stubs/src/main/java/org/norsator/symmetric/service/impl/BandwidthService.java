/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IBandwidthService;
import org.norsator.symmetric.transport.IIncomingTransport;
import org.norsator.symmetric.transport.IOutgoingWithResponseTransport;

/**
 * Measures the bandwidth to another node by sending and fetching a payload through its bandwidth
 * URL; a node that does not answer gives a failed result.
 */
public class BandwidthService extends AbstractService implements IBandwidthService {

    /**
     * One measurement.
     */
    public static class BandwidthResults {

        protected long payloadSize;

        protected long elapsedMillis;

        protected boolean failure;

        protected String failureMessage;

        public BandwidthResults(long payloadSize) {
            this.payloadSize = payloadSize;
        }

        public long getPayloadSize() {
            return payloadSize;
        }

        public boolean isFailure() {
            return failure;
        }

        public String getFailureMessage() {
            return failureMessage;
        }

        public double getKbps() {
            return elapsedMillis <= 0 ? 0 : (payloadSize / 1024d) / (elapsedMillis / 1000d);
        }
    }

    protected static final long[] PAYLOAD_SIZES = { 64 * 1024, 1024 * 1024 };

    public BandwidthService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public List<BandwidthResults> diagnoseDownloadBandwidth(Node localNode, Node remoteNode) {
        List<BandwidthResults> list = new ArrayList<>();
        for (long size : PAYLOAD_SIZES) {
            BandwidthResults result = new BandwidthResults(size);
            long start = System.currentTimeMillis();
            IIncomingTransport transport = null;
            try {
                transport = engine.getTransportManager().getPingTransport(remoteNode, localNode, parameterService.getRegistrationUrl());
                try (InputStream in = transport.openStream()) {
                    byte[] buffer = new byte[8192];
                    long read = 0;
                    int n;
                    while (read < size && (n = in.read(buffer)) >= 0) {
                        read += n;
                    }
                    result.payloadSize = read;
                }
                result.elapsedMillis = System.currentTimeMillis() - start;
            } catch (Exception e) {
                result.failure = true;
                result.failureMessage = e.getMessage();
            } finally {
                if (transport != null) {
                    transport.close();
                }
            }
            list.add(result);
        }
        return list;
    }

    @Override
    public List<BandwidthResults> diagnoseUploadBandwidth(Node localNode, Node remoteNode) {
        List<BandwidthResults> list = new ArrayList<>();
        for (long size : PAYLOAD_SIZES) {
            BandwidthResults result = new BandwidthResults(size);
            long start = System.currentTimeMillis();
            IOutgoingWithResponseTransport transport = null;
            try {
                transport = engine.getTransportManager().getPushTransport(remoteNode, localNode, null, parameterService.getRegistrationUrl());
                byte[] buffer = new byte[8192];
                java.io.OutputStream out = transport.openStream();
                for (long written = 0; written < size; written += buffer.length) {
                    out.write(buffer);
                }
                transport.readResponse().close();
                result.elapsedMillis = System.currentTimeMillis() - start;
            } catch (Exception e) {
                result.failure = true;
                result.failureMessage = e.getMessage();
            } finally {
                if (transport != null) {
                    transport.close();
                }
            }
            list.add(result);
        }
        return list;
    }
}
