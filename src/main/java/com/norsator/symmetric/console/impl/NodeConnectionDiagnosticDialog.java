/*
 * Runs a connection test from the local node to one remote node inside a dialog, and shows the
 * outcome as a grid of checks plus the response headers and any stack trace. The constructor
 * resolves both nodes and shows a placeholder grid. Clicking Run Diagnostic hands runDiagnostics
 * to a one-thread executor. That worker decides from the group links whether upload and download
 * apply, pings the remote sync URL and runs bandwidth tests, then swaps in the finished layout
 * under the session lock. The ping outcome lives in shared fields that performPing writes and the
 * grid and details builders read later, so the ping must run before either builder.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.service.impl.BandwidthService.BandwidthResults;
import org.norsator.symmetric.transport.IIncomingTransport;
import org.norsator.symmetric.util.SymmetricUtils;
import org.norsator.util.CustomizableThreadFactory;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.slf4j.MDC;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;

/**
 * Diagnosis strings in this class follow one convention: null means passed, "N/A" means not
 * applicable, and any other string is the failure text shown in the Details column.
 */
public class NodeConnectionDiagnosticDialog extends ResizableDialog {

    private static final long serialVersionUID = 1L;

    private Scroller contentScroller;
    private ISymmetricEngine engine;
    private Node localNode;
    private Node remoteNode;

    private static final String ipv4Pattern = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";
    /**
     * Dot-separated labels of letters, digits and hyphens, where no label starts or ends with a
     * hyphen; "db-1.example.org" matches, while "-db.example" and "db_1" do not.
     */
    private static final String hostnamePattern = "^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$";

    /**
     * Ping state is written by performPing on the worker thread and read afterwards by
     * getPingDiagnosis and buildDetailsLayout; failure holds the exception the ping threw, or
     * null.
     */
    private IIncomingTransport pingTransport;
    private String pingResponse;
    private Exception failure;

    private CustomizableThreadFactory threadFactory;
    /**
     * Replaced on every Run Diagnostic click, so the Close button reaches only the most recent
     * executor.
     */
    private ExecutorService executor;

    /**
     * Results from the last run. They become grid rows after the four fixed checks, and the name
     * column labels a row Download or Upload by which list contains it.
     */
    private List<BandwidthResults> downloadResults = new ArrayList<>();
    private List<BandwidthResults> uploadResults = new ArrayList<>();

    /**
     * Elapsed ping time in milliseconds; null until the first performPing, which resets it to 0.
     */
    private Integer pingTimeMillis;

    private ConsoleController controller;

    /**
     * Set by runDiagnostics from the group links; they gate the ping, the bandwidth tests and the
     * no-headers notice.
     */
    private boolean downloadEnabled;
    private boolean uploadEnabled;

    /**
     * Resolves the local and remote nodes before buildInitialContent, because buildUrlLayout and
     * the grid builder read remoteNode.
     */
    public NodeConnectionDiagnosticDialog(ConsoleController controller, final String history, 
        final String remoteNodeId) {
        // Title is of the form "Node $(local-node-id) to Node $(remote-node-id)
        // Connection Test"
        super(controller.getMessage("Node %s to Node %s Connection Test",
                controller.getSymmetricEngine().getNodeService().findIdentity().getNodeId(),
                remoteNodeId));
        
        this.controller = controller;
        engine = controller.getSymmetricEngine();
        localNode = engine.getNodeService().getCachedIdentity();

        // Later steps read remoteNode's sync URL and node group without null checks.
        remoteNode = engine.getNodeService().findNode(remoteNodeId, false);

        setWidth("1024px");
        setHeight("700px");

        contentScroller = new Scroller();
        contentScroller.setSizeFull();

        Scroller treePanel = new Scroller();
        treePanel.setHeight("250px");

        // Builds the placeholder grid synchronously, on the thread that creates the dialog.
        buildInitialContent();

        Button refreshNow = new Button("Run Diagnostic");
        // The click only schedules work, so the dialog stays responsive while the worker runs.
        refreshNow.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
            startDiagnostics();
        });

        // When no link lets this node push to or wait for the remote group, the run button is
        // disabled and a notice is placed above the results.
        if (!canConnectToRemote()) {
            refreshNow.setEnabled(false);

            VerticalLayout messageLayout = new VerticalLayout();
            messageLayout.setPadding(false);
            Span message = new Span(controller.getMessage("The current node is unable to initiate "
                    + "communication with the remote node."));
            message.addClassName("v-label-marked");
            messageLayout.add(message);

            add(messageLayout);
        }

        add(contentScroller, 1);
        buildButtonFooter(refreshNow, buildCloseButton());
    }

    @Override
    protected Button buildCloseButton() {
        Button closeButton = new Button("Close");
        closeButton.getElement().setAttribute("theme", "primary");
        closeButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
            // The worker is interrupted and the dialog closed only when onClose() allows it.
            if (onClose()) {
                if (executor != null) {
                    // Interrupts the worker thread if a diagnostic is still running.
                    executor.shutdownNow();
                }
                close();
            }
        });
        closeButton.focus();
        return closeButton;
    }

    /**
     * Runs on the executor thread, so every change to attached components is wrapped in the
     * session lock.
     */
    private void runDiagnostics() {
        // Tags log output from this worker thread with the engine name; MDC values are held per
        // thread.
        MDC.put("engineName", engine.getParameterService().getEngineName());

        // If the dialog is not attached there is no UI to update, and the whole run is skipped.
        UI ui = contentScroller.getUI().orElse(null);
        if (ui != null) {
            // Show a spinner while the diagnostics run
            ui.getSession().lock();

            VerticalLayout loadDiagLayout = new VerticalLayout();
            contentScroller.setContent(loadDiagLayout);

            loadDiagLayout.add(ButtonFactory.getSpinnerIcon("24px", "inherit"));
            loadDiagLayout.add(buildUrlLayout());
            // The placeholder grid uses generateResults false, so it shows the check names with
            // empty Result and Details cells beneath the spinner.
            loadDiagLayout.add(buildDiagnosticGrid(false));

            loadDiagLayout.setSpacing(true);
            loadDiagLayout.setMargin(false);

            // Released before the slow work so the session can serve other requests meanwhile.
            ui.getSession().unlock();

            // The ping and the bandwidth tests in buildDiagnosticGrid(true) run without the session
            // lock. The lock is taken only to attach the finished layout.
            VerticalLayout diagLayout = new VerticalLayout();

            List<NodeGroupLink> groupLinks = engine.getConfigurationService()
                    .getNodeGroupLinks(false);

            // Reset on every run so that only the links read now count.
            downloadEnabled = false;
            uploadEnabled = false;
            for (NodeGroupLink link : groupLinks) {
                // Upload applies when a link from the local group to the remote group has action
                // P.
                if (link.getSourceNodeGroupId().equals(localNode.getNodeGroupId())
                        && link.getTargetNodeGroupId().equals(remoteNode.getNodeGroupId())
                        && link.getDataEventAction() == NodeGroupLinkAction.P) {
                    uploadEnabled = true;
                }
                // Download applies when a link from the remote group to the local group has action
                // W; both flags can be true at once.
                if (link.getTargetNodeGroupId().equals(localNode.getNodeGroupId())
                        && link.getSourceNodeGroupId().equals(remoteNode.getNodeGroupId())
                        && link.getDataEventAction() == NodeGroupLinkAction.W) {
                    downloadEnabled = true;
                }
            }

            // Must follow the flag setup, since performPing does nothing when both flags are
            // false. It must also precede the grid and details, since they read what it stores.
            performPing();

            diagLayout.add(buildUrlLayout());
            // This call runs the bandwidth tests itself, which is why it stays outside the lock.
            diagLayout.add(buildDiagnosticGrid(true));
            diagLayout.add(buildDetailsLayout());

            diagLayout.setSpacing(true);
            diagLayout.setMargin(false);

            // The try/finally releases the lock even if attaching the layout throws.
            ui.getSession().lock();
            try {
                contentScroller.setContent(diagLayout);
            } finally {
                ui.getSession().unlock();
            }
        }
    }

    /**
     * Uses the same link rules as runDiagnostics but looks up each direction directly; returns
     * true when either direction qualifies.
     */
    private boolean canConnectToRemote() {
        NodeGroupLink localToRemote = engine.getConfigurationService()
                .getNodeGroupLinkFor(localNode.getNodeGroupId(), remoteNode.getNodeGroupId(), false);
        NodeGroupLink remoteToLocal = engine.getConfigurationService()
                .getNodeGroupLinkFor(remoteNode.getNodeGroupId(), localNode.getNodeGroupId(), false);
        return (localToRemote != null
                && localToRemote.getDataEventAction().equals(NodeGroupLinkAction.P))
                || (remoteToLocal != null
                        && remoteToLocal.getDataEventAction().equals(NodeGroupLinkAction.W));
    }

    private HorizontalLayout buildUrlLayout() {
        Span urlSpan = new Span(controller.getMessage("URL:"));
        urlSpan.setClassName("bold");

        return new HorizontalLayout(urlSpan, new Span(remoteNode.getSyncUrl()));
    }

    /**
     * Builds a fresh single-thread executor for each run. Calling shutdown right after execute
     * lets the queued run finish while refusing further tasks, so the thread ends when
     * runDiagnostics returns.
     */
    private void startDiagnostics() {
        // Created once and reused; its name is built from the lower-cased engine name, so an
        // engine called "Store" gives "store-diagnostic".
        if (threadFactory == null) {
            threadFactory = new CustomizableThreadFactory(
                    String.format("%s-diagnostic", engine.getEngineName().toLowerCase()));
        }
        executor = Executors.newFixedThreadPool(1, threadFactory);
        executor.execute(this::runDiagnostics);
        executor.shutdown();
    }

    /**
     * Clears the results of any previous run first, so a run with neither flag set leaves an empty
     * response, no transport, no failure and a time of 0.
     */
    private void performPing() {
        pingResponse = "";
        pingTransport = null;
        failure = null;
        pingTimeMillis = 0;

        InputStream stream = null;

        try {
            if (uploadEnabled || downloadEnabled) {
                // Timing covers creating the transport, opening the stream and reading the whole
                // body. For example, start 1000 and stop 1250 give 250, shown as "250 ms".
                long start = System.currentTimeMillis();
                pingTransport = engine.getTransportManager().getPingTransport(remoteNode, localNode,
                        remoteNode.getSyncUrl());

                stream = pingTransport.openStream();
                // The body is read with the platform default charset and later compared against
                // "pong".
                pingResponse = IOUtils.toString(stream, Charset.defaultCharset());
                long stop = System.currentTimeMillis();

                pingTimeMillis = (int) (stop - start);
            }
        } catch (Exception e) {
            // The exception is kept rather than thrown, so getPingDiagnosis can map it to advice
            // and buildDetailsLayout can print its stack trace.
            failure = e;
        } finally {
            // The stream is closed whether or not the read succeeded; an exception from closing it
            // is ignored.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Shown before the first run, with a grid built without results.
     */
    private void buildInitialContent() {
        VerticalLayout diagLayout = new VerticalLayout();

        diagLayout.add(buildUrlLayout());
        diagLayout.add(buildDiagnosticGrid(false));

        diagLayout.setSpacing(true);
        diagLayout.setMargin(false);

        contentScroller.setContent(diagLayout);
    }

    /**
     * The headers section is added above the stack trace, although the stack trace layout is
     * prepared first.
     */
    private VerticalLayout buildDetailsLayout() {
        VerticalLayout layout = new VerticalLayout();
        layout.setWidth("100%");
        layout.setPadding(false);

        VerticalLayout stLayout = new VerticalLayout();
        stLayout.setSpacing(true);
        stLayout.setPadding(false);
        // The full stack trace of the ping failure is rendered as one label of fixed width.
        if (failure != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            failure.printStackTrace(pw);

            Label stLabel = new Label(sw.toString());
            stLabel.setWidth("512px");
            stLayout.add(stLabel);
        }
        VerticalLayout heLayout = new VerticalLayout();
        heLayout.setSpacing(true);
        heLayout.setPadding(false);
        // Headers come from the ping transport, one "key: value" line each under a **HEADERS**
        // title.
        if ((pingTransport != null) && (!pingTransport.getHeaders().isEmpty())) {
            Map<String, String> headers = pingTransport.getHeaders();
            Set<String> keySet = headers.keySet();
            StringBuilder builder = new StringBuilder();
            builder.append("**HEADERS**\n");
            for (String key : keySet) {
                builder.append(key + ": " + headers.get(key) + "\n");
            }
            heLayout.add(new Label(builder.toString()));
        } else if (uploadEnabled || downloadEnabled) {
            heLayout.add(new Span("No Headers Returned"));
        }

        layout.add(heLayout);
        layout.add(stLayout);

        return layout;
    }

    /**
     * Fixed rows, shown first in the grid in declaration order.
     */
    private enum DiagnosticCheck {
        URL_VALID, HOST_VALID, CERT_TRUSTED, PING
    }

    /**
     * With generateResults false the grid shows only names; with true it first runs the bandwidth
     * tests and then fills Result and Details. Rows are the four checks, followed by the download
     * and then the upload results.
     */
    private Grid<Object> buildDiagnosticGrid(boolean generateResults) {
        if (generateResults) {
            runBandwidthTests();
        }

        Grid<Object> grid = new Grid<Object>();
        grid.setWidthFull();
        grid.setHeight("391px");

        grid.addClassNames("errors-table", "compact-header");
        grid.addThemeVariants(GridVariant.LUMO_WRAP_CELL_CONTENT, GridVariant.LUMO_COLUMN_BORDERS);
        grid.setSelectionMode(Grid.SelectionMode.NONE);

        // Items mix DiagnosticCheck and BandwidthResults, so each column dispatches on the item's
        // type.
        Column<Object> nameColumn = grid.addComponentColumn(item -> {
            if (item instanceof DiagnosticCheck) {
                DiagnosticCheck check = (DiagnosticCheck) item;
                switch (check) {
                case URL_VALID:
                    return new Span(controller.getMessage("URL Valid:"));
                case HOST_VALID:
                    return new Span(controller.getMessage("Host Valid:"));
                case CERT_TRUSTED:
                    return new Span(controller.getMessage("Certificate Trusted:"));
                case PING:
                    return new Span(controller.getMessage("Connect to Ping URL:"));
                default:
                    break;
                }
            } else if (generateResults && item instanceof BandwidthResults) {
                BandwidthResults result = (BandwidthResults) item;
                // Payload size uses the default locale's grouping, so 1048576 becomes "
                // (1,048,576)" in an English locale.
                String size = " (" + NumberFormat.getInstance().format(result.getPayloadSize())
                        + ")";
                // A result is labelled by which list holds it; one found in neither list gets an
                // empty cell.
                if (downloadResults.contains(result)) {
                    return new Span(controller.getMessage("Download") + size);
                } else if (uploadResults.contains(result)) {
                    return new Span(controller.getMessage("Upload") + size);
                }
            }
            return new Span();
        }).setHeader(controller.getMessage("Test"))
                .setPartNameGenerator(item -> "align-center");

        // Computed once per grid rather than per row, and whatever the value of generateResults,
        // so the certificate fetch in getCertificateDiagnosis also happens for the placeholder
        // grid.
        final String urlDiagnosis = getUrlDiagnosis();
        final String hostDiagnosis = getHostDiagnosis();
        final String pingDiagnosis = getPingDiagnosis();
        final String certDiagnosis = getCertificateDiagnosis();

        Column<Object> resultColumn = grid.addComponentColumn(item -> {
            if (generateResults) {
                if (item instanceof DiagnosticCheck) {
                    DiagnosticCheck check = (DiagnosticCheck) item;
                    switch (check) {
                    case URL_VALID:
                        return createStatusSpan(urlDiagnosis);
                    case HOST_VALID:
                        return createStatusSpan(hostDiagnosis);
                    case CERT_TRUSTED:
                        return createStatusSpan(certDiagnosis);
                    case PING:
                        return createStatusSpan(pingDiagnosis);
                    default:
                        break;
                    }
                } else if (item instanceof BandwidthResults) {
                    BandwidthResults result = (BandwidthResults) item;
                    Span status = new Span();
                    // A bandwidth row passes or fails on the result's own failure flag, not on a
                    // diagnosis string.
                    if (result.isFailure()) {
                        status.setText("Failed");
                        status.getStyle().setColor("var(--lumo-error-text-color)");
                    } else {
                        status.setText("Passed");
                        status.getStyle().setColor("var(--lumo-success-text-color)");
                    }
                    return status;
                }
            }
            return new Span();
        }).setHeader(controller.getMessage("Result"))
                .setPartNameGenerator(item -> "align-center");

        Column<Object> detailsColumn = grid.addComponentColumn(item -> {
            if (generateResults) {
                if (item instanceof DiagnosticCheck) {
                    DiagnosticCheck check = (DiagnosticCheck) item;
                    switch (check) {
                    case URL_VALID:
                        return createDetailSpan(urlDiagnosis);
                    case HOST_VALID:
                        return createDetailSpan(hostDiagnosis);
                    case CERT_TRUSTED:
                        return createDetailSpan(certDiagnosis);
                    case PING:
                        // A passed ping shows its timing instead of a message; performPing sets
                        // pingTimeMillis before any grid with results is built.
                        if (pingDiagnosis != null) {
                            return createDetailSpan(pingDiagnosis);
                        } else {
                            return new Span(
                                    controller.getMessage("%s ms", pingTimeMillis.toString()));
                        }
                    default:
                        break;
                    }
                } else if (item instanceof BandwidthResults) {
                    BandwidthResults result = (BandwidthResults) item;
                    if (result.isFailure()) {
                        return new Span(controller.getMessage("%s", result.getFailureMessage()));
                    } else {
                        // Rounds Kbps to a whole number, so 1234.6 becomes "1,235" in an English
                        // locale.
                        NumberFormat numberFormat = NumberFormat.getInstance();
                        numberFormat.setMinimumFractionDigits(0);
                        numberFormat.setMaximumFractionDigits(0);
                        return new Span(
                                controller.getMessage("%s Kbps", numberFormat.format(result.getKbps())));

                    }
                }
            }
            return new Span();
        }).setHeader(controller.getMessage("Details")).setPartNameGenerator(item -> "align-center");


        for (Grid.Column<Object> column : grid.getColumns()) {
            column.setResizable(true);
        }

        // Copied into a mutable list so both result lists can be appended after the checks; two
        // download results and no upload results give six rows.
        List<Object> itemList = new ArrayList<>(Arrays.asList(DiagnosticCheck.values()));
        itemList.addAll(downloadResults);
        itemList.addAll(uploadResults);
        grid.setItems(itemList);

        return grid;
    }

    /**
     * Clears both lists first so the rows reflect only this run; a direction whose flag is false
     * contributes nothing.
     */
    protected void runBandwidthTests() {
        downloadResults.clear();
        uploadResults.clear();
        if (downloadEnabled) {
            downloadResults
                    .addAll(engine.getBandwidthService().diagnoseDownloadBandwidth(localNode, remoteNode));
        }
        if (uploadEnabled) {
            uploadResults
                    .addAll(engine.getBandwidthService().diagnoseUploadBandwidth(localNode, remoteNode));
        }
    }

    /**
     * Exception types are tested from most specific to most general. ConnectException,
     * PortUnreachableException and NoRouteToHostException extend SocketException, and all of these
     * extend IOException, so moving a broader check up would hide the narrower advice.
     */
    private String getPingDiagnosis() {
        if (failure != null){
            if (failure instanceof UnknownHostException) {
                return "The host specified could not be found. Are you sure you typed it correctly?";
            } else if (failure instanceof ClosedChannelException) {
                return "The channel is/has closed before the ping could be completed. "
                        + "Ensure you do not close necessary channels and all operations are available.";
            } else if (failure instanceof InterruptedIOException) {
                return "The ping was interrupted. Please do not close or terminate andy relevant processes while the ping is running.";
            } else if (failure instanceof NoRouteToHostException) {
                return "Could not reach the Sync URL. This is typically due to a firewall "
                        + "or a downed internet router.";
            } else if (failure instanceof PortUnreachableException) {
                return "Port could not be reached. Please ensure the port is typed correctly if applicable "
                        + "and port-forwarded";
            } else if (failure instanceof ConnectException) {
                // Connect failures are told apart by the text of the exception message.
                if (failure.getMessage().contains("Connection timed out")) {
                    return "Connection has timed out. Please ensure the Sync URL is correct "
                            + "and you are connected to the network.";
                } else if (failure.getMessage().contains("Connection refused")) {
                    return "Connection has been refused. Ensure the Sync URL port is not blocked "
                            + "and both nodes are running and connected to the network.";
                } else {
                    return "Could not connect to Sync URL. Ensure the Sync URL hostname and port are correct.";
                }
            } else if (failure instanceof ProtocolException) {
                return "There was a problem with your protocol. Are you sure it is correct in your sync URL?";
            } else if (failure instanceof SocketException) {
                if (failure.getMessage().contains("Unexpected end of file from server")) {
                    return "The connection closed unexpectedly. Please ensure the port is forwarded "
                            + "in your router and no external services are configured to interrupt or block "
                            + "the port or host.";
                } else {
                    return "There was a problem with the socket. See the details below for more information.";
                }
            } else if (failure instanceof IOException) {
                return "Received an unexpected IOException. "
                        + "See the details below for more information.";
            }
           
        }
        // When no I/O exception type matched, the result depends on the flags and the response:
        // neither flag gives "N/A", and a body of "pong" gives null, which means passed.
        if (!uploadEnabled && !downloadEnabled) {
            return "N/A";
        } else if ((pingResponse != null && pingResponse.equals("pong")) || (!uploadEnabled && !downloadEnabled)) {
            return null;
        } else if (pingResponse == null || pingResponse.isEmpty()) {
            return "No response received on ping. There is probably another network issue causing this, "
                    + "or you're not trying to connect to a Symmetric Node.";
        } else {
            // Any other body is quoted back, so a body of "ok" yields a message naming "ok".
            return controller.getMessage("The code \"%s\" was received instead of pong", pingResponse);
        }
    }

    /**
     * Only checks that the sync URL parses as a java.net.URL; the object itself is discarded.
     */
    private String getUrlDiagnosis() {
        try {
        	@SuppressWarnings("unused")
			URL url = new URL(remoteNode.getSyncUrl());
        } catch (MalformedURLException e) {
            return "Malformed URL. Ensure your Sync URL is entered correctly.";
        }

        return null;
    }

    /**
     * Passes when the URL's host matches either the hostname pattern or the IPv4 pattern; a URL
     * that does not parse gets the same message as getUrlDiagnosis.
     */
    private String getHostDiagnosis() {
        try {
            URL url = new URL(remoteNode.getSyncUrl());
            if (url.getHost().matches(hostnamePattern) || url.getHost().matches(ipv4Pattern)) {
                return null;
            } else {
                return controller.getMessage("Malformed Hostname (\"%s\")."
                        + " Please ensure your hostname is spelled correctly.", url.getHost());
            }

        } catch (MalformedURLException e) {
            return "Malformed URL. Ensure your Sync URL is entered correctly.";
        }
    }

    /**
     * Fetches the remote certificate chain from the sync URL and requires each X.509 certificate
     * in it to have a subject that also appears in the local trust store; certificates of other
     * types are not checked.
     */
    private String getCertificateDiagnosis() {
        try {
            Certificate[] remoteCerts = SymmetricUtils.getCertificates(remoteNode.getSyncUrl());
            // A null chain is reported as not applicable rather than failed.
            if (remoteCerts == null) {
                return controller.getMessage("N/A");
            }

            KeyStore trustStore = engine.getSecurityService().getTrustStore();

            for (Certificate cert : remoteCerts) {
                if (cert instanceof X509Certificate) {
                    X509Certificate x509Cert = (X509Certificate) cert;
                    X500Principal subjectPrincipal = x509Cert.getSubjectX500Principal();

                    // Self-signed default certificates are not checked against the trust store
                    if (subjectPrincipal.equals(x509Cert.getIssuerX500Principal()) && Strings.CI
                            .contains(subjectPrincipal.getName(), "O=NorsaTor")) {
                        continue;
                    }

                    boolean trusted = false;
                    // Both certificate entries and key entries count, and matching is on the
                    // subject principal alone; the first certificate with no match ends the check
                    // as untrusted.
                    for (Enumeration<String> aliases = trustStore.aliases(); aliases
                            .hasMoreElements();) {
                        String alias = aliases.nextElement();
                        if ((trustStore.isCertificateEntry(alias) || trustStore.isKeyEntry(alias))
                                && (trustStore.getCertificate(
                                        alias) instanceof X509Certificate)) {
                            X509Certificate trustedCert = (X509Certificate) trustStore
                                    .getCertificate(alias);
                            if (subjectPrincipal.equals(trustedCert.getSubjectX500Principal())) {
                                trusted = true;
                                break;
                            }
                        }
                    }
                    if (!trusted) {
                        return controller.getMessage("Untrusted Certificate. Go to the Manage Security screen's "
                                + "Authorities tab and import the remote node's certificate chain into "
                                + "the current node's trusted keystore using the Import File or Import URL button.");
                    }
                }
            }
        } catch (MalformedURLException e) {
            // Each exception maps to a short message, which createStatusSpan then shows as Failed.
            return controller.getMessage("Malformed URL. Ensure your Sync URL is entered correctly.");
        } catch (IOException e) {
            return controller.getMessage("Failed to connect");
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            return controller.getMessage("Failed to initialize SSL");
        } catch (KeyStoreException e) {
            return controller.getMessage("Failed to access trusted keystore");
        }

        return null;
    }

    /**
     * null shows a green Passed, "N/A" shows as plain text, and any other string shows a red
     * Failed, with the text itself going to the Details column.
     */
    private Span createStatusSpan(String diagnosis) {
        if (diagnosis != null) {
            if (diagnosis.equals("N/A")) {
                return new Span(diagnosis);
            } else {
                Span status = new Span("Failed");
                status.getStyle().setColor("var(--lumo-error-text-color)");
                return status;
            }
        } else {
            Span status = new Span("Passed");
            status.getStyle().setColor("var(--lumo-success-text-color)");
            return status;
        }
    }

    /**
     * Details stay blank for passed and not-applicable checks.
     */
    private Span createDetailSpan(String diagnosis) {
        if (diagnosis == null || diagnosis.equals("N/A")) {
            return new Span();
        } else {
            return new Span(diagnosis);
        }
    }
}
