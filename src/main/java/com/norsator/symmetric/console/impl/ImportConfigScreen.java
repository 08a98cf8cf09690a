/*
 * Wizard step that offers a new configuration or an import from a CSV or SQL file. Picking the
 * import option hides the finish button and shows the upload field. An uploaded file is loaded in
 * a background WorkerDialog into a client engine over an in-memory H2 database named import. On
 * success the engine properties are saved as import.tmp in the engines directory and the
 * configuration SQL as import.sql in the temp directory, then getPreviousStep closes the wizard
 * and logs out. configureUploadButtons must run before the radio listener fires or an import
 * finishes, because it sets finishButton and uploadField.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.server.streams.UploadMetadata;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.norsator.db.sql.SqlScript;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ITypedPropertiesFactory;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.io.data.DbExportUtils;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.util.AppUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;

import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;
import com.norsator.symmetric.console.ui.common.WorkerDialog;

public class ImportConfigScreen extends BaseWizardScreen {

    private static final long serialVersionUID = 1L;

    /**
     * The uploaded file's name is stored under this key in the engine properties, which are saved
     * to import.tmp.
     */
    public static String IMPORTED_FILE_NAME_KEY = "imported.file.name";

    /**
     * Filled in asynchronously by fetchCurrentURL, so it can still be null when an import runs;
     * defaults are then used.
     */
    private URL currentUrl;

    private Button finishButton;

    private Upload uploadField;

    public ImportConfigScreen(ConnectDatabaseWizard connectDatabaseWizard, ConsoleController controller,
            WizardSettings properties) {
        super(controller, controller.getMessage("Set Up Configuration"), null, properties);
        setConnectWizard(connectDatabaseWizard);

        // The intersection cast makes the lambda Serializable so the screen can still be
        // serialized with its listener.
        UI.getCurrent().getPage().fetchCurrentURL((SerializableConsumer<URL> & Serializable) url -> {
            currentUrl = url;
        });

        RadioButtonGroup<String> importOptions = new RadioButtonGroup<>();
        importOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        importOptions.setItems(translate("New configuration"), translate("Import configuration from file"));
        importOptions.setValue(translate("New configuration"));
        // Options are matched by their translated labels, so the same translate call must be used
        // here as in setItems.
        importOptions.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) e -> {
            // allowImport is true only for the import option, so exactly one of the finish button
            // and upload field is visible.
            boolean allowImport = translate("Import configuration from file").equals(e.getValue());
            finishButton.setVisible(!allowImport);
            uploadField.setVisible(allowImport);
        });
        addAndExpand(importOptions);
    }

    @Override
    public void complete(final UploadMetadata metadata, final byte[] data) {
        // doWork runs importConfiguration in the background and doUI then calls onImportFinished;
        // the two flags carry the outcome from one to the other.
        new WorkerDialog<Void>(translate("Importing configuration..."), new WorkerDialog.Worker<Void>() {
            boolean importFailed = false;
            boolean invalidFormat = false;

            public Void importConfiguration() {
                String fileName = metadata.fileName();
                // Suffix checks are case-insensitive. Any other suffix sets invalidFormat and
                // returns before an engine is built.
                boolean isCsv = fileName.toLowerCase().endsWith("csv");
                if (!isCsv && !fileName.toLowerCase().endsWith("sql")) {
                    invalidFormat = true;
                    return null;
                }

                TypedProperties engineProperties = new TypedProperties();
                engineProperties.setProperty(IMPORTED_FILE_NAME_KEY, fileName);
                engineProperties.setProperty("group.id", "import");
                engineProperties.setProperty("external.id", "import");
                engineProperties.setProperty("engine.name", "import");
                engineProperties.setProperty("db.driver",
                        DatabaseTypes.databaseToDriverMap.get(DatabaseTypes.H2));
                engineProperties.setProperty("db.validation.query",
                        DatabaseTypes.databaseToValidationQueryMap.get(DatabaseTypes.H2));
                engineProperties.setProperty("db.connection.properties",
                        StringUtils.trimToEmpty(DatabaseTypes.databaseConnectionProperties.get(DatabaseTypes.H2)));
                engineProperties.setProperty("db.init.sql",
                        StringUtils.trimToEmpty(DatabaseTypes.databaseInitSqlProperties.get(DatabaseTypes.H2)));
                // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after its connections
                // close, so its contents outlive the engine.
                engineProperties.setProperty("db.url",
                        "jdbc:h2:mem:import;DB_CLOSE_DELAY=-1");
                engineProperties.setProperty("db.user", "");
                engineProperties.setProperty("db.password", "");

                // Defaults used when currentUrl has not been fetched yet.
                String protocol = "http";
                String hostName = "localhost";
                int port = 31415;
                if (currentUrl != null) {
                    protocol = currentUrl.getProtocol();
                    if (currentUrl.getHost() != null) {
                        hostName = currentUrl.getHost();
                    }
                    port = currentUrl.getPort();
                }

                // A loopback host is replaced with the name from AppUtils.getHostName.
                if (hostName.equalsIgnoreCase("localhost") || hostName.equals("127.0.0.1")) {
                    hostName = AppUtils.getHostName();
                }

                // The bytes are decoded with the platform default charset.
                String fileContent = new String(data);
                ISymmetricEngine engine = null;
                try {
                    String syncUrl = new URL(protocol, hostName, port, "/sync/import").toExternalForm();
                    if (Boolean.getBoolean("https.enable")) {
                        if (System.getProperty("http.enable") != null && !Boolean.getBoolean("http.enable")) {
                            // Only the first "http" is replaced, matched case-insensitively.
                            if (!Strings.CI.contains(syncUrl, "https")) {
                                syncUrl = Strings.CI.replace(syncUrl, "http", "https", 1);
                            }
                            String httpPort = System.getProperty("http.port");
                            String httpsPort = System.getProperty("https.port");
                            if (syncUrl.contains(":" + httpPort)) {
                                syncUrl = syncUrl.replace(":" + httpPort, ":" + httpsPort);
                            }
                        }
                    }

                    engineProperties.setProperty("sync.url", syncUrl);
                    engineProperties.setProperty("registration.url", syncUrl);

                    engine = new ClientSymmetricEngine(engineProperties, false);
                    // Tables and rows left in the in-memory database by an earlier import are
                    // dropped before the configuration tables are created again.
                    engine.getSqlTemplate().update("DROP ALL OBJECTS");
                    engine.setup();

                    if (isCsv) {
                        // The loop stops at the first batch whose status is null or ER.
                        for (IncomingBatch batch : engine.getDataLoaderService().loadDataBatch(fileContent)) {
                            if (batch.getStatus() == null || batch.getStatus() == AbstractBatch.Status.ER) {
                                importFailed = true;
                                log.error("Failed to load configuration from CSV file");
                                break;
                            }
                        }

                        // The configuration tables with prefix sym are exported as standalone SQL
                        // into fileContent, so both branches leave SQL to write to import.sql.
                        StringWriter sw = new StringWriter();
                        DbExportUtils.extractConfigurationStandalone(engine.getDatabasePlatform(),
                                TableConstants.getConfigTablesForExport("sym"), sw);
                        fileContent = sw.toString();
                    } else {
                        // SQL content runs directly through the engine's SQL template.
                        new SqlScript(fileContent, engine.getSqlTemplate(), true, null).execute();
                    }
                } catch (Exception e) {
                    importFailed = true;
                    log.error(e.getMessage(), e);
                } finally {
                    // On failure the engine is stopped here; on success it stays running until the
                    // import node has been deleted below.
                    if (importFailed && engine != null) {
                        engine.stop();
                    }
                }
                if (!importFailed) {
                    // The import node is deleted while the engine still runs, then the engine is
                    // stopped.
                    engine.getNodeService().deleteNode("import", false);
                    engine.stop();
                    ITypedPropertiesFactory factory = PropertiesUtil.createTypedPropertiesFactory(null, engineProperties);
                    File importEngineFile = new File(PropertiesUtil.getEnginesDir(), "import.tmp");
                    try {
                        factory.save(engineProperties, importEngineFile, "Updated by SymmetricDS Pro");
                    } catch (IOException e) {
                        // An IOException here leaves doWork as a RuntimeException, and
                        // importFailed stays false.
                        throw new RuntimeException("Failed to write temporary engine file to engine directory", e);
                    }
                    File importedFile = new File(System.getProperty("java.io.tmpdir"), "import.sql");
                    try {
                        FileUtils.writeStringToFile(importedFile, fileContent, Charset.defaultCharset());
                    } catch (IOException e) {
                        // The engine file is deleted so import.tmp is not left behind without its
                        // import.sql.
                        importFailed = true;
                        FileUtils.deleteQuietly(importEngineFile);
                        log.error("Failed to write imported file to tmp directory", e);
                    }
                }

                return null;
            }

            public void onImportFinished(Void result) {
                // The file list is cleared on every outcome, so another file can be uploaded.
                uploadField.clearFileList();
                // importFailed is checked first. invalidFormat is only set on the early return,
                // when importFailed is still false.
                if (importFailed) {
                    CommonUiUtils.notify(controller
                            .getMessage("The import failed.  Please check the log file for details."));
                } else if (invalidFormat) {
                    CommonUiUtils.notify(
                            controller.getMessage("The import failed: Invalid file format. Accepted formats: CSV, SQL."));
                } else {
                    // Called for its side effects of closing the wizard and logging out; its null
                    // result is ignored.
                    getPreviousStep();
                }
            }

            @Override
            public void doUI(Void result) {
                onImportFinished(result);
            }

            @Override
            public Void doWork() {
                return importConfiguration();
            }
        }, controller.getBackgroundRefresherService(), null, false, false).show();
    }

    /**
     * Loads every batch from content and returns true at the first ER batch. Unlike the loop in
     * complete, it does not count a null status as an error.
     */
    public boolean hasLoadErrors(IDataLoaderService dataLoaderService, String content) {
        List<IncomingBatch> batches = dataLoaderService.loadDataBatch(content);
        for (IncomingBatch batch : batches) {
            if (batch.getStatus() == AbstractBatch.Status.ER) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void configureUploadButtons(Button nextButton, Button lastButton, Button finishButton,
            Upload upload) {
        // References are kept for the radio listener and onImportFinished.
        super.configureUploadButtons(nextButton, lastButton, finishButton, upload);
        this.finishButton = finishButton;
        this.uploadField = upload;
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    @Override
    public boolean isSkippable() {
        return true;
    }

    @Override
    public boolean isDirty() {
        return true;
    }

    /**
     * Closes the wizard, switches the main window to canvas-only and logs out. It returns null, so
     * no screen follows.
     */
    @Override
    public WizardScreen getPreviousStep() {
        getConnectWizard().close();
        MainWindow.setCanvasOnly(true);
        controller.logout();
        return null;
    }
}
