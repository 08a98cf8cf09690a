/*
 * Drives a certificate import as a dialog of WizardScreen2 steps that all share one
 * ImportCertModel. Each public constructor fills the model from its source through the private
 * constructor, then starts on the first step, or shows an error and never opens. Next asks the
 * current step to advance, nextScreen maps each step class to the one after it, and Back walks the
 * history kept in screens. Static helpers turn certificates into PEM bytes and back.
 */
package com.norsator.symmetric.console.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.CertificateInfoLayout;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TitledDialog;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.CheckboxGroup;
import com.vaadin.flow.component.checkbox.CheckboxGroupVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.server.Command;

/**
 * Dialog that installs a certificate and then offers to send it to the other nodes. A certificate
 * comes from an uploaded file (a server certificate with its key, or trusted certificates), from
 * the chain an HTTPS URL presents, or is generated as a self-signed server certificate. The
 * screens are: URL, choice of certificate, password, import into the private or trusted keystore,
 * and sending. The wizard opens itself; onImported runs after a certificate is installed.
 */
public class ImportCertWizard extends TitledDialog {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(ImportCertWizard.class);

    /**
     * Lowercase file types read as keystores by getKeyAliases: "jks" loads as JKS and the rest as
     * PKCS12. Any other type yields no key aliases.
     */
    private static final List<String> KEYSTORE_FILE_TYPES = List.of("p12", "pfx", "pkcs12", "jks");

    private final ConsoleController controller;

    private final Command onImported;

    private final ImportCertModel model;

    /**
     * History of the steps shown; the last one is the current step.
     */
    private final LinkedList<WizardScreen2> screens = new LinkedList<>();

    private final Button backButton;

    private final Button nextButton;

    /**
     * Generates a self-signed server certificate, then offers to send it.
     */
    public ImportCertWizard(ConsoleController controller, Command onImported) {
        this(controller, onImported, new ImportCertModel(controller));
        // Only start opens the dialog, so when generation fails the user sees just the error
        // notification.
        try {
            ISecurityService securityService = controller.getSymmetricEngine().getSecurityService();
            // The certificate is made for the host part of the sync URL, without scheme, port or
            // path.
            securityService.installDefaultSslCert(new URL(controller.getSymmetricEngine().getParameterService()
                    .getSyncUrl()).getHost());
            // The certificate is flagged as a server certificate before the send step. onImported
            // runs here because no import step follows.
            model.serverCertificate = true;
            imported();
            start(new SendCertificatesScreen(this, controller));
        } catch (Exception e) {
            log.error("Failed to generate a self-signed certificate", e);
            CommonUiUtils.notifyError(controller.getMessage("Failed to generate a self-signed certificate: %s",
                    ExceptionUtils.getRootCauseMessage(e)));
        }
    }

    /**
     * Imports an uploaded file: with isPrivate a server certificate and key, else trusted
     * certificates.
     */
    public ImportCertWizard(ConsoleController controller, byte[] data, String fileType, boolean isPrivate,
            Command onImported) {
        this(controller, onImported, new ImportCertModel(controller));
        model.data = data;
        // A blank or missing type defaults to "pem", and lowercasing lets "P12" match
        // KEYSTORE_FILE_TYPES.
        model.fileType = StringUtils.defaultIfBlank(fileType, "pem").toLowerCase();
        model.serverCertificate = isPrivate;
        // A private import asks for the password first, because getKeyAliases and createSslCert
        // both use it.
        if (isPrivate) {
            start(new PasswordScreen(this, controller));
        } else {
            try {
                // Several parsed certificates lead to the checkbox choice, and one leads straight
                // to the import step. A file that fails to parse is reported, and the dialog stays
                // closed.
                model.setCertificates(parseCertificates(data));
                start(model.certificates.size() > 1 ? new AliasScreen() : new ImportScreen());
            } catch (GeneralSecurityException | RuntimeException e) {
                notifyImportFailed(e);
            }
        }
    }

    /**
     * Imports the certificate chain of an HTTPS URL. Without a URL, or when its chain can't be
     * read, the URL screen asks for one.
     */
    public ImportCertWizard(ConsoleController controller, String url, Command onImported) {
        this(controller, onImported, new ImportCertModel(controller));
        // A null URL skips loading. An empty result, from no URL or from a failed load that
        // loadCertificates already reported, opens on the URL step.
        List<byte[]> certificates = url != null ? model.loadCertificates(url) : Collections.emptyList();
        if (certificates.isEmpty()) {
            start(new UrlScreen(this, controller));
        } else {
            model.setCertificates(certificates);
            start(certificates.size() > 1 ? new AliasScreen() : new ImportScreen());
        }
    }

    /**
     * Builds only the dialog frame and its Back and Next buttons; choosing the first step and
     * opening are left to start.
     */
    private ImportCertWizard(ConsoleController controller, Command onImported, ImportCertModel model) {
        super(controller.getMessage("Import Certificate Wizard"), controller.getContextPath());
        this.controller = controller;
        this.onImported = onImported;
        this.model = model;
        setWidth("800px");
        setCloseOnOutsideClick(false);
        backButton = new Button(controller.getMessage("Back"), event -> back());
        nextButton = ButtonFactory.createPrimaryButton(controller.getMessage("Next"), event -> next(), false);
        getFooter().add(backButton, nextButton);
    }

    public ImportCertModel getModel() {
        return model;
    }

    public void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    private void start(WizardScreen2 firstScreen) {
        show(firstScreen);
        open();
    }

    /**
     * Replaces the content with the step and pushes it onto the history. Back is enabled only when
     * a previous step exists, and the button reads Finish on a finish step. onShow runs last,
     * after the step is attached and the buttons are set.
     */
    private void show(WizardScreen2 screen) {
        mainLayout.removeAll();
        screens.add(screen);
        mainLayout.add(screen);
        backButton.setEnabled(screens.size() > 1);
        nextButton.setText(controller.getMessage(screen.isFinishStep() ? "Finish" : "Next"));
        nextButton.setEnabled(screen.isNextEnabled());
        screen.onShow();
    }

    /**
     * A null from advance keeps the current step, as ImportScreen returns after a failed install.
     */
    private void next() {
        WizardScreen2 next = screens.getLast().advance();
        if (next != null) {
            show(next);
        }
    }

    private void back() {
        // The current step is popped and dropped, then the previous one is popped too, because
        // show pushes it again. For the history [Url, Alias, Import] this leaves [Url, Alias],
        // with the same Alias instance shown again and its choices intact.
        if (screens.size() > 1 && screens.getLast().canGoBack()) {
            screens.removeLast();
            show(screens.removeLast());
        }
    }

    /**
     * The screen that follows the given one.
     */
    WizardScreen2 nextScreen(WizardScreen2 current) {
        // Steps are told apart by class. Building the next step can also throw, since
        // ImportScreen's constructor creates the key entry, and that is caught below.
        try {
            if (current instanceof UrlScreen) {
                // The URL step leads on the way the URL constructor does: several certificates go
                // to the checkbox choice, and one goes to import.
                return model.certificates.size() > 1 ? new AliasScreen() : new ImportScreen();
            } else if (current instanceof PasswordScreen) {
                List<String> aliases = model.getKeyAliases();
                // Several key entries need the radio choice. A single entry becomes the alias, and
                // none, as with a PEM file, leaves the alias null.
                if (aliases.size() > 1) {
                    return new AliasScreen(aliases);
                }
                model.alias = aliases.isEmpty() ? null : aliases.get(0);
                return new ImportScreen();
            } else if (current instanceof AliasScreen) {
                return new ImportScreen();
            } else if (current instanceof ImportScreen) {
                return new SendCertificatesScreen(this, controller);
            }
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            // A wrong password or an unreadable file keeps the wizard on the current screen.
            notifyImportFailed(e);
        }
        // SendCertificatesScreen has no successor, and a failure also ends up here.
        return null;
    }

    private void imported() {
        if (onImported != null) {
            onImported.execute();
        }
    }

    private void addEvent(String eventCode, String value) {
        // The user id is null when no console user is logged in, and this node's id fills both
        // node positions of the event.
        String userId = controller.getConsoleUser() != null ? controller.getConsoleUser().getUserId() : null;
        String nodeId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, eventCode, nodeId, nodeId, null, value));
    }

    private void notifyImportFailed(Exception e) {
        log.warn("Certificate import failed", e);
        CommonUiUtils.notify(controller.getMessage("Import Failed"), ExceptionUtils.getRootCauseMessage(e));
    }

    /**
     * CertificateFactory reads every certificate in the bytes, and each one is stored re-encoded
     * as PEM. Finding none is an error, so callers treat an empty file like an unreadable one.
     */
    static List<byte[]> parseCertificates(byte[] data) throws GeneralSecurityException {
        List<byte[]> certificates = new ArrayList<>();
        for (Certificate certificate : CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(data))) {
            certificates.add(toPem(certificate));
        }
        if (certificates.isEmpty()) {
            throw new GeneralSecurityException("No certificate was found");
        }
        return certificates;
    }

    /**
     * The checked exception is wrapped as unchecked, so label generators and loops can call this.
     */
    static X509Certificate toX509(byte[] pem) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pem));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] toPem(Certificate certificate) throws GeneralSecurityException {
        // The MIME encoder breaks the Base64 into 64-character lines with no trailing break. For
        // example, a 1000-byte encoding becomes 1336 characters: twenty full lines and one of 56,
        // which the header and footer lines then enclose.
        String base64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(certificate.getEncoded());
        return ("-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----\n")
                .getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * What the wizard imports and where it sends it.
     */
    public static class ImportCertModel implements Serializable {

        private static final long serialVersionUID = 1L;

        private final ConsoleController controller;

        /**
         * Raw bytes of an uploaded file; null for URL and generated imports.
         */
        private byte[] data;

        /**
         * Lowercased type of the upload, such as "pem" or "p12"; it picks the keystore format in
         * getKeyAliases.
         */
        private String fileType;

        /**
         * True for a certificate with its private key, false for trusted certificates;
         * ImportScreen uses it to pick the target keystore.
         */
        private boolean serverCertificate;

        /**
         * Passed both to the keystore load and to createSslCert.
         */
        private String password;

        /**
         * The key entry to use from an uploaded keystore; null when the file has none to choose
         * from.
         */
        private String alias;

        /**
         * Certificates offered for a trusted import, as PEM.
         */
        private List<byte[]> certificates = new ArrayList<>();

        /**
         * Certificates chosen for a trusted import; once installed, the ones that were.
         */
        private List<byte[]> caCertificates = new ArrayList<>();

        ImportCertModel(ConsoleController controller) {
            this.controller = controller;
        }

        public boolean isServerCertificate() {
            return serverCertificate;
        }

        public List<byte[]> getCaCertificates() {
            return caCertificates;
        }

        /**
         * Both lists are copies, so every offered certificate starts out chosen, and later choices
         * leave the offered list unchanged.
         */
        public void setCertificates(List<byte[]> certificates) {
            this.certificates = new ArrayList<>(certificates);
            this.caCertificates = new ArrayList<>(certificates);
        }

        public void setPassword(String password) {
            this.password = password;
        }

        /**
         * Every node this node knows, except itself.
         */
        public Collection<Node> getSelectedNodes() {
            // Without an identity, no node is left out.
            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            List<Node> nodes = new ArrayList<>();
            for (Node node : controller.getSymmetricEngine().getNodeService().findAllNodes()) {
                if (identity == null || !node.getNodeId().equals(identity.getNodeId())) {
                    nodes.add(node);
                }
            }
            return nodes;
        }

        /**
         * The parent of a node in the registration tree: the node it was created at. Null for a
         * node created at itself or at no known node.
         */
        public Object getCertificate(Object child) {
            if (child instanceof Node) {
                Node node = (Node) child;
                String parentId = node.getCreatedAtNodeId();
                if (parentId != null && !parentId.equals(node.getNodeId())) {
                    return controller.getSymmetricEngine().getNodeService().findNode(parentId);
                }
            }
            return null;
        }

        /**
         * Nodes that aren't one or two tiers below this node, which can't be sent the certificate.
         */
        public int getTooFarAwayNodeCount() {
            int count = 0;
            for (Node node : getSelectedNodes()) {
                // A node counts here whenever its distance isn't 1 or 2, which includes the -1
                // returned when this node has no identity.
                int tiers = countTiersAway(node);
                if (tiers != 1 && tiers != 2) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Nodes one or two tiers below this node that run a version older than 3.12.2.
         */
        public int getTooOldNodeCount() {
            int count = 0;
            for (Node node : getSelectedNodes()) {
                int tiers = countTiersAway(node);
                // Only nodes one or two tiers away are checked, so no node is counted both here
                // and as too far away.
                if ((tiers == 1 || tiers == 2) && Version.isOlderThanVersion(node.getSymmetricVersion(), "3.12.2")) {
                    count++;
                }
            }
            return count;
        }

        private int countTiersAway(Node node) {
            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            // Without an identity the distance is -1, which both counts treat as out of reach.
            return identity == null ? -1 : CaCertificateSender.countTiersAway(identity, node, this::getCertificate);
        }

        public void reset() {
            data = null;
            fileType = null;
            serverCertificate = false;
            password = null;
            alias = null;
            certificates = new ArrayList<>();
            caCertificates = new ArrayList<>();
        }

        /**
         * The chain the HTTPS server at the URL presents, as PEM. The chain is read without
         * trusting it, so that the user can decide; failures are shown and give an empty list.
         */
        public List<byte[]> loadCertificates(String url) {
            List<byte[]> chain = new ArrayList<>();
            SSLContext sslContext;
            try {
                // A failure to set up the context is reported and returns the empty list before
                // any connection is made.
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[] { new ChainReadingTrustManager() }, null);
            } catch (GeneralSecurityException e) {
                log.warn("Failed to initialize SSL context", e);
                CommonUiUtils.notify(controller.getMessage("Failed to initialize SSL context"),
                        ExceptionUtils.getRootCauseMessage(e));
                return chain;
            }
            HttpsURLConnection connection = null;
            try {
                // A URL whose connection isn't HTTPS, such as an http one, fails this cast. The
                // ClassCastException is caught below and reported like a failed connection.
                connection = (HttpsURLConnection) new URL(url).openConnection();
                connection.setSSLSocketFactory(sslContext.getSocketFactory());
                // The host name check accepts any host, so the chain is read even when its names
                // don't match the URL.
                connection.setHostnameVerifier((host, session) -> true);
                // Connecting and reading each give up after ten seconds, so the wizard doesn't
                // wait long on an unresponsive host.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.connect();
                // getServerCertificates lists the server's own certificate first, then any
                // authorities it sent.
                for (Certificate certificate : connection.getServerCertificates()) {
                    chain.add(toPem(certificate));
                }
            } catch (IOException | ClassCastException e) {
                log.warn("Failed to connect to " + url, e);
                CommonUiUtils.notify(controller.getMessage("Failed to connect to URL"),
                        ExceptionUtils.getRootCauseMessage(e));
                // Returning early here shows only the connection notice, not the empty-chain
                // notice below as well.
                return chain;
            } catch (GeneralSecurityException e) {
                // A certificate that can't be encoded stops the loop, and the ones read so far are
                // kept.
                log.warn("Failed to read the certificate chain of " + url, e);
            } finally {
                if (connection != null) {
                    // The connection is released on every path, including the early return above.
                    connection.disconnect();
                }
            }
            if (chain.isEmpty()) {
                CommonUiUtils.notify(controller.getMessage("Couldn't retrieve the certificate chain from the URL"));
            }
            return chain;
        }

        /**
         * Aliases of the key entries in an uploaded keystore file; empty for other file types.
         */
        List<String> getKeyAliases() throws GeneralSecurityException, IOException {
            // Trusted-certificate entries are skipped, because only a key entry can become the
            // server certificate. A wrong password makes load throw, and nextScreen reports that.
            List<String> aliases = new ArrayList<>();
            if (KEYSTORE_FILE_TYPES.contains(fileType)) {
                KeyStore keyStore = KeyStore.getInstance("jks".equals(fileType) ? "JKS" : "PKCS12");
                keyStore.load(new ByteArrayInputStream(data), password != null ? password.toCharArray() : null);
                for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
                    String alias = e.nextElement();
                    if (keyStore.isKeyEntry(alias)) {
                        aliases.add(alias);
                    }
                }
            }
            return aliases;
        }
    }

    /**
     * Accepts any server so that its chain can be read and shown; nothing is sent over the
     * connection.
     */
    static class ChainReadingTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        /**
         * Returning without an exception is how an X509TrustManager accepts a chain, so every
         * chain passes both checks.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Chooses which certificates of a chain or file to trust, or which key entry of a keystore to
     * use.
     */
    class AliasScreen extends WizardScreen2 {

        private static final long serialVersionUID = 1L;

        /**
         * Set only by the checkbox constructor. advance checks which field is non-null to tell a
         * trusted choice from a key-entry choice.
         */
        private CheckboxGroup<byte[]> certificateGroup;

        private RadioButtonGroup<String> aliasGroup;

        AliasScreen() {
            super(ImportCertWizard.this, ImportCertWizard.this.controller, "Select which certificate to import");
            certificateGroup = new CheckboxGroup<>();
            certificateGroup.setItems(model.certificates);
            // Each item is labelled by its subject name with spaces after commas, so "CN=a,O=b"
            // reads "CN=a, O=b".
            certificateGroup.setItemLabelGenerator(
                    pem -> toX509(pem).getSubjectX500Principal().getName().replace(",", ", "));
            certificateGroup.addThemeVariants(CheckboxGroupVariant.LUMO_VERTICAL);
            // All certificates start checked, and Next stays enabled only while at least one
            // remains checked.
            certificateGroup.setValue(new LinkedHashSet<>(model.certificates));
            certificateGroup.addValueChangeListener(event -> setNextEnabled(!event.getValue().isEmpty()));
            add(certificateGroup);
        }

        AliasScreen(List<String> aliases) {
            super(ImportCertWizard.this, ImportCertWizard.this.controller, "Select which certificate to import");
            aliasGroup = new RadioButtonGroup<>();
            aliasGroup.setItems(aliases);
            aliasGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            // The first alias is preselected; nextScreen builds this screen only for more than one
            // alias, so the list isn't empty.
            aliasGroup.setValue(aliases.get(0));
            add(aliasGroup);
        }

        @Override
        public WizardScreen2 advance() {
            if (certificateGroup != null) {
                List<byte[]> chosen = new ArrayList<>();
                // Walking model.certificates keeps the chosen ones in chain order. contains
                // matches arrays by identity, which works because the group's items are these same
                // arrays.
                for (byte[] certificate : model.certificates) {
                    if (certificateGroup.getValue().contains(certificate)) {
                        chosen.add(certificate);
                    }
                }
                model.caCertificates = chosen;
            } else {
                model.alias = aliasGroup.getValue();
            }
            return super.advance();
        }
    }

    /**
     * Shows the certificates to import with warnings for invalid ones and ones whose signer isn't
     * trusted, then installs them into the private or the trusted keystore.
     */
    class ImportScreen extends WizardScreen2 {

        private static final long serialVersionUID = 1L;

        /**
         * The key entry built for a server certificate; it stays null when none could be built,
         * which keeps Next disabled.
         */
        private KeyStore.PrivateKeyEntry privateEntry;

        ImportScreen() {
            super(ImportCertWizard.this, ImportCertWizard.this.controller,
                    ImportCertWizard.this.model.serverCertificate
                            ? "Import this certificate into the private keystore?"
                            : "Import this certificate into the trusted keystore?");
            ISecurityService securityService = controller.getSymmetricEngine().getSecurityService();
            List<Certificate> shown = new ArrayList<>();
            if (model.serverCertificate) {
                // The entry is built from the uploaded bytes, type, alias and password. Anything
                // other than a private key entry leaves nothing to show or install.
                KeyStore.Entry entry = securityService.createSslCert(model.data, model.fileType, model.alias,
                        model.password);
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    privateEntry = (KeyStore.PrivateKeyEntry) entry;
                    shown.add(privateEntry.getCertificate());
                }
            } else {
                // Trusted imports show the certificates chosen in AliasScreen, or all offered ones
                // when there was no choice.
                for (byte[] pem : model.caCertificates) {
                    shown.add(toX509(pem));
                }
            }
            for (Certificate certificate : shown) {
                CertificateInfoLayout info = new CertificateInfoLayout(controller);
                info.setValues(certificate);
                add(info);
                // A certificate can get both warnings, and neither one blocks the import.
                if (!info.isValid()) {
                    add(warning("This certificate is not valid!"));
                }
                if (!isSignerTrusted(securityService, certificate)) {
                    add(warning("This certificate's parent signing authority isn't installed in the trusted keystore"));
                }
            }
        }

        private Span warning(String message) {
            Span span = new Span(controller.getMessage(message));
            span.getStyle().set("color", "var(--lumo-error-text-color)");
            return span;
        }

        /**
         * A self-signed certificate, or one whose issuer is a certificate of the trust store.
         */
        private boolean isSignerTrusted(ISecurityService securityService, Certificate certificate) {
            // A certificate that isn't X.509 can't be checked this way and gets no warning.
            if (!(certificate instanceof X509Certificate)) {
                return true;
            }
            X509Certificate x509 = (X509Certificate) certificate;
            // Issuer and subject names are compared; for a self-signed certificate they are equal.
            if (x509.getIssuerX500Principal().equals(x509.getSubjectX500Principal())) {
                return true;
            }
            try {
                KeyStore trustStore = securityService.getTrustStore();
                // A trust store certificate whose subject name equals this certificate's issuer
                // name counts as its signer.
                for (Enumeration<String> e = trustStore.aliases(); e.hasMoreElements();) {
                    Certificate trusted = trustStore.getCertificate(e.nextElement());
                    if (trusted instanceof X509Certificate && ((X509Certificate) trusted).getSubjectX500Principal()
                            .equals(x509.getIssuerX500Principal())) {
                        return true;
                    }
                }
            } catch (GeneralSecurityException e) {
                // An unreadable trust store is treated as holding no signer, so the warning is
                // shown.
                log.warn("Failed to read the trust store", e);
            }
            return false;
        }

        @Override
        public boolean isNextEnabled() {
            // Trusted imports can always go on; a server import needs a built key entry.
            return !model.serverCertificate || privateEntry != null;
        }

        @Override
        public WizardScreen2 advance() {
            ISecurityService securityService = controller.getSymmetricEngine().getSecurityService();
            try {
                if (model.serverCertificate) {
                    // The key entry is installed under the chosen alias, which may be null.
                    securityService.installSslCert(privateEntry, model.alias);
                } else {
                    List<byte[]> installed = new ArrayList<>();
                    for (byte[] pem : model.caCertificates) {
                        KeyStore.TrustedCertificateEntry entry = securityService.createTrustedCert(pem, "pem", null,
                                null);
                        // A certificate that createTrustedCert turns into no entry is skipped and
                        // not recorded as an event.
                        if (entry != null) {
                            securityService.installTrustedCert(entry);
                            installed.add(pem);
                            addEvent("Import Authority",
                                    toX509(pem).getSubjectX500Principal().getName().replace(",", ", "));
                        }
                    }
                    // When none was installed, the wizard stays on this step instead of offering
                    // to send nothing.
                    if (installed.isEmpty()) {
                        CommonUiUtils.notify(controller.getMessage(
                                "Couldn't install any of the certificates from the URL into the trusted keystore"));
                        return null;
                    }
                    // From here on, getCaCertificates returns only the certificates that were
                    // installed.
                    model.caCertificates = installed;
                }
            } catch (RuntimeException e) {
                // A runtime failure while installing is reported and keeps the wizard on this
                // step.
                notifyImportFailed(e);
                return null;
            }
            // onImported runs before the send step is reached.
            imported();
            return super.advance();
        }
    }

}
