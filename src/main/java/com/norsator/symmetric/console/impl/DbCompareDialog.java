/*
 * A three-step dialog for comparing the tables of two engines in the SQL explorer. It swaps pages
 * inside contentLayout: options (engines, decimal scale, date format, config mapping, table
 * scope), an optional table picker, then an action page. The footer buttons are rebuilt for each
 * page. The chosen action runs a DbCompare built from the current fields. Its result is shown as a
 * report tab, or its generated SQL is placed in a query tab, run against the target, or streamed
 * as a download. The SQL goes through a single timestamp-named file in the working directory,
 * which compareTables writes and the three SQL actions read.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.ComboBoxBase;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.validator.IntegerRangeValidator;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.HttpStatusCode;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.DownloadResponse;
import com.vaadin.flow.server.streams.InputStreamDownloadCallback;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.NoSuchFileException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.SqlScript;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.io.DbCompare;
import org.norsator.symmetric.io.DbCompareConfig;
import org.norsator.symmetric.io.DbCompareReport.TableReport;
import org.norsator.util.FormatUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.norsator.vaadin.ui.sqlexplorer.IDb;
import org.norsator.vaadin.ui.sqlexplorer.SqlExplorer;
import org.norsator.vaadin.ui.sqlexplorer.TableSelectionLayout;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;

/**
 * Several methods find out which page is showing by comparing contentLayout's component at index 0
 * with the page fields. Because of this, each show method clears contentLayout before adding
 * exactly one page.
 */
public class DbCompareDialog extends ResizableDialog {

    private static final long serialVersionUID = 1L;

    private static final String COMPARE_ALL_LABEL = "Compare all tables";

    private static final String SELECT_TABLES_LABEL = "Select which tables to compare";

    private static final String SHOW_REPORT_LABEL = "Show report";

    private static final String WRITE_SQL_LABEL = "Write differences to SQL editor";

    private static final String WRITE_FILE_LABEL = "Write differences to file";

    private static final String APPLY_LABEL = "Apply differences to target tables";

    /**
     * Null until a source engine is picked, then rebuilt from that engine's table prefix. The
     * table picker and every DbCompareConfig use it. Clearing the source box leaves the previous
     * list in place.
     */
    private List<String> excludedTableNames;

    private SqlExplorer sqlExplorer;

    /**
     * Keyed by engine name, so an engine whose name repeats an earlier one replaces it.
     */
    private Map<String, ISymmetricEngine> enginesByName;

    private VerticalLayout contentLayout;

    private HorizontalLayout optionsLayout;

    private VerticalLayout tableSelectionLayout;

    private VerticalLayout actionLayout;

    private ComboBox<String> sourceEngineBox;

    private ComboBox<String> targetEngineBox;

    private TextField decimalScaleField;

    private ComboBox<String> dateTimeFormatBox;

    /**
     * This binder and dateFormatBinder have no bean. They serve only as validators queried through
     * isValid in updateNextEnabled.
     */
    private Binder<Integer> scaleBinder;

    private Binder<String> dateFormatBinder;

    private Checkbox useConfigCheckbox;

    private RadioButtonGroup<String> tableScopeGroup;

    private TableSelectionLayout tableSelection;

    private RadioButtonGroup<String> actionGroup;

    private Button nextButton;

    private Button previousButton;

    private Button cancelButton;

    // link that wraps the downloadButton in the footer when the write to file action is selected
    private Anchor downloadLink;

    // the downloadLink is used to render this button, used as the 'label' for the link
    private Button downloadButton;

    private Button compareButton;

    /**
     * Set only by showReport, so refreshResults relies on a report having been shown first.
     */
    private DbCompareResultLayout resultsLayout;

    /**
     * Both engines are set by the combo box listeners and become null when a box is cleared.
     */
    private ISymmetricEngine sourceEngine;

    private ISymmetricEngine targetEngine;

    /**
     * A relative path with no extension that stays fixed for the dialog's life. Each non-report
     * compare writes its SQL to this path.
     */
    private String outputFileName;

    public DbCompareDialog(ConsoleController controller, SqlExplorer sqlExplorer, Collection<ISymmetricEngine> engines) {
        super("Database Compare");

        this.sqlExplorer = sqlExplorer;
        enginesByName = new HashMap<String, ISymmetricEngine>();
        for (ISymmetricEngine engine : engines) {
            enginesByName.put(engine.getEngineName(), engine);
        }

        // The name carries a timestamp in the yyyy.MM.dd.HH.mm.ss pattern. The ".sql" suffix is
        // added only as the download name.
        outputFileName = "DB-Compare-" + ButtonFactory.formatDateWithPattern(controller, new Date(), "yyyy.MM.dd.HH.mm.ss");

        // The buttons must exist before buildButtonFooter runs below and before any field listener
        // can call updateNextEnabled.
        buildButtons();

        setHeight("600px");
        setWidth("760px");

        contentLayout = new VerticalLayout();
        contentLayout.setClassName("dialog-content");
        innerContent.getThemeList().remove("padding");
        innerContent.setWidth("700px");
        add(contentLayout);

        createOptionsLayout();
        // The action page is built once, up front. The table page is built later in onNext because
        // it needs the chosen source engine.
        createOutputLayout();

        contentLayout.addAndExpand(optionsLayout);
        buildButtonFooter(cancelButton, nextButton);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void buildButtons() {
        nextButton = CommonUiUtils.createPrimaryButton("Next", (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> onNext());
        nextButton.setEnabled(false);
        previousButton = new Button("Previous", (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> onPrevious());
        cancelButton = new Button("Cancel", (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
        compareButton = CommonUiUtils.createPrimaryButton("Compare",
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> executeAction());
        downloadButton = CommonUiUtils.createPrimaryButton("Compare");
    }

    public void createOptionsLayout() {
        optionsLayout = new HorizontalLayout();
        FormLayout formLayout = new FormLayout();
        formLayout.setSizeFull();
        formLayout.getStyle().set("margin", "0 16px");

        List<String> engineList = enginesByName.keySet().stream().collect(Collectors.toList());
        // Passing null to sort uses the natural ordering, so both boxes list the engine names
        // alphabetically.
        engineList.sort(null);

        sourceEngineBox = new ComboBox<>("Source Engine");
        // An item is listed while CommonUiUtils.isFilteredOut reports false for the typed filter
        // text.
        sourceEngineBox.setItems(
                (ComboBox.ItemFilter<String> & Serializable) (engine, filterString) -> !CommonUiUtils.isFilteredOut(engine, filterString),
                engineList);
        targetEngineBox = new ComboBox<>("Target Engine");
        targetEngineBox.setItems(
                (ComboBox.ItemFilter<String> & Serializable) (engine, filterString) -> !CommonUiUtils.isFilteredOut(engine, filterString),
                engineList);

        sourceEngineBox.addValueChangeListener(
                (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<String>, String>> & Serializable) event -> {
                    // An unknown or cleared name yields null. updateNextEnabled then keeps Next
                    // disabled.
                    sourceEngine = enginesByName.get(event.getValue());
                    if (sourceEngine != null) {
                        excludedTableNames = new ArrayList<String>(TableConstants.getTables(sourceEngine.getTablePrefix()));
                    }
                    updateNextEnabled();
                });
        formLayout.add(sourceEngineBox);
        targetEngineBox.addValueChangeListener(
                (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<String>, String>> & Serializable) event -> {
                    targetEngine = enginesByName.get(event.getValue());
                    updateNextEnabled();
                });
        formLayout.add(targetEngineBox);

        decimalScaleField = new TextField("Decimal scale for comparison");
        // The default is set before the listener is attached, so building the page triggers no
        // updateNextEnabled call.
        decimalScaleField.setValue("3");
        decimalScaleField.addValueChangeListener(
                (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> updateNextEnabled());
        scaleBinder = new Binder<>();
        // Validation runs in order. Text such as "abc" or "2.5" fails conversion, "-1" fails the
        // range check, and the last validator rejects a null converted value.
        scaleBinder.forField(decimalScaleField).withConverter(
                new StringToIntegerConverter("This input could not be converted " +
                        "to an integer."))
                .withValidator(
                        new IntegerRangeValidator(
                                "This input is not a valid integer >= " +
                                        "to 0.", 0,
                                Integer.MAX_VALUE))
                .withValidator(
                        (SerializablePredicate<Integer> & Serializable) value -> value != null,
                        "The input cannot be empty.")
                .bind((ValueProvider<Integer, Integer> & Serializable) value -> value,
                        (Setter<Integer, Integer> & Serializable) (current, value) -> current = value);
        formLayout.add(decimalScaleField);

        dateTimeFormatBox = new ComboBox<>("Date time format");
        dateTimeFormatBox.setItems(
                (ComboBox.ItemFilter<String> & Serializable) (format, filterString) -> !CommonUiUtils.isFilteredOut(format, filterString),
                FormatUtils.TIMESTAMP_PATTERNS);
        // Typed text that matches no listed pattern becomes the value through the custom-value
        // listener. It is then checked by dateFormatBinder with isValidDateFormat.
        dateTimeFormatBox.setAllowCustomValue(true);
        dateTimeFormatBox.addCustomValueSetListener(
                (ComponentEventListener<ComboBoxBase.CustomValueSetEvent<ComboBox<String>>> & Serializable) event -> dateTimeFormatBox.setValue(event.getDetail()));
        dateTimeFormatBox.addValueChangeListener(
                (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<String>, String>> & Serializable) event -> updateNextEnabled());
        dateFormatBinder = new Binder<>();
        dateFormatBinder.forField(dateTimeFormatBox).withValidator(
                (SerializablePredicate<String> & Serializable) value -> isValidDateFormat(value), "This is not a valid format.")
                .bind((ValueProvider<String, String> & Serializable) value -> value,
                        (Setter<String, String> & Serializable) (fieldValue, modelValue) -> {
                        });
        formLayout.add(dateTimeFormatBox);

        useConfigCheckbox = new Checkbox("Use config for mapped table and column names");
        useConfigCheckbox.setValue(true);
        formLayout.add(useConfigCheckbox);

        formLayout.addFormItem(new VerticalLayout(), "");

        // The scope chosen here decides two things: whether onNext shows the table page, and
        // whether compareTables passes explicit table names.
        tableScopeGroup = new RadioButtonGroup<>();
        tableScopeGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        tableScopeGroup.setLabel("Tables to compare");
        tableScopeGroup.setItems(COMPARE_ALL_LABEL, SELECT_TABLES_LABEL);
        tableScopeGroup.setValue(COMPARE_ALL_LABEL);
        formLayout.add(tableScopeGroup);

        optionsLayout.add(formLayout);
        optionsLayout.setFlexGrow(3, formLayout);

        Span spacer = new Span();
        optionsLayout.add(spacer);
        optionsLayout.expand(spacer);

        optionsLayout.setWidth("700px");
    }

    /**
     * Returns true for null, meaning no format is chosen. Otherwise it returns true only if
     * SimpleDateFormat accepts the pattern. For example, "yyyy-MM-dd" passes, while "yyyy-qq"
     * throws IllegalArgumentException because 'q' is not a pattern letter, so it fails.
     */
    private boolean isValidDateFormat(String format) {
        try {
            if (format != null) {
                new SimpleDateFormat(format);
            }

            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Rebuilt on each Next from the options page with the select-tables scope, so earlier picks
     * are lost if the user goes back to options. It reads sourceEngine, which onNext guarantees is
     * non-null by checking updateNextEnabled first.
     */
    public void createTableSelectionLayout() {
        tableSelectionLayout = new VerticalLayout();
        tableSelectionLayout.setWidthFull();
        tableSelectionLayout.setHeight("318px");
        tableSelectionLayout.setSpacing(true);
        tableSelectionLayout.setClassName("dialog-content");

        String excludeTablesRegex = sqlExplorer.getSettingsProvider().get().getProperties().get("sql.explorer.exclude.tables.regex");
        tableSelection = new TableSelectionLayout("Please select from the following tables for '" + sourceEngine.getEngineName() + "'",
                sourceEngine.getTargetDialect().getPlatform(), new HashSet<String>(), excludedTableNames, excludeTablesRegex) {

            private static final long serialVersionUID = 1L;

            // Each change in the picked tables re-checks Next, which needs at least one selected
            // table on this page.
            @Override
            public void selectionChanged() {
                updateNextEnabled();
            }
        };
        tableSelection.setSizeFull();
        tableSelectionLayout.add(tableSelection);

        Span spacer = new Span();
        tableSelectionLayout.add(spacer);
        tableSelectionLayout.expand(spacer);
    }

    public void createOutputLayout() {
        actionLayout = new VerticalLayout();
        actionLayout.setSizeFull();
        actionLayout.setMargin(false);
        actionLayout.setSpacing(true);

        Span span = new Span("Action to take:");
        actionLayout.add(span);

        actionGroup = new RadioButtonGroup<>();
        actionGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);

        // The apply action is offered only when the explorer settings allow repair. The other
        // three actions are always listed.
        if (sqlExplorer.getSettingsProvider().get().isAllowRepair()) {
            actionGroup.setItems(SHOW_REPORT_LABEL, WRITE_SQL_LABEL, WRITE_FILE_LABEL, APPLY_LABEL);
        } else {
            actionGroup.setItems(SHOW_REPORT_LABEL, WRITE_SQL_LABEL, WRITE_FILE_LABEL);
        }
        actionGroup.setValue(SHOW_REPORT_LABEL);
        // Switching the action swaps the last footer button between compareButton and the download
        // anchor.
        actionGroup.addValueChangeListener(
                (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) event -> updateDownloadFooter());
        actionLayout.add(actionGroup);

        Span spacer = new Span();
        actionLayout.add(spacer);
        actionLayout.expand(spacer);
    }

    /**
     * The && chain is evaluated left to right, so updateNextEnabled runs only on the options page.
     * For example, from options with "Compare all tables" the dialog goes straight to the action
     * page. From options with the select scope it builds and shows the table page. From the table
     * page it goes to the action page.
     */
    public void onNext() {
        if (contentLayout.getComponentAt(0).equals(optionsLayout) &&
                updateNextEnabled() && tableScopeGroup.getValue().equals(SELECT_TABLES_LABEL)) {
            createTableSelectionLayout();
            showTableSelectionLayout();
        } else {
            showOutputLayout();
        }
    }

    /**
     * From the action page with the select scope, the user returns to the table page, which must
     * already exist because reaching the action page required passing through it. Every other case
     * returns to the options page.
     */
    public void onPrevious() {
        if (contentLayout.getComponentAt(0).equals(actionLayout) &&
                tableScopeGroup.getValue().equals(SELECT_TABLES_LABEL)) {
            showTableSelectionLayout();
        } else {
            showOptionsLayout();
        }
    }

    private void showOptionsLayout() {
        // buildButtonFooter adds to the footer, so each show method empties the footer first to
        // avoid duplicate buttons.
        contentLayout.removeAll();
        contentLayout.addAndExpand(optionsLayout);
        getFooter().removeAll();
        buildButtonFooter(cancelButton, nextButton);
        updateNextEnabled();
    }

    private void showTableSelectionLayout() {
        contentLayout.removeAll();
        contentLayout.addAndExpand(tableSelectionLayout);
        getFooter().removeAll();
        buildButtonFooter(cancelButton, previousButton, nextButton);
        updateNextEnabled();
    }

    private void showOutputLayout() {
        contentLayout.removeAll();
        contentLayout.addAndExpand(actionLayout);
        getFooter().removeAll();
        // downloadLink is non-null whenever the file action is selected: the default action is the
        // report, and choosing the file action goes through updateDownloadFooter, which creates
        // the link.
        buildButtonFooter(cancelButton,
                previousButton,
                actionGroup.getValue().equals(WRITE_FILE_LABEL) ? downloadLink : compareButton);
    }

    /**
     * On the options page this is true only when both engines are set, the engines differ, and
     * both binders are valid. On the table page it is true only when at least one table is picked.
     * On the action page it is false. The result is applied to Next and also returned, so onNext
     * can reuse it.
     */
    private boolean updateNextEnabled() {
        boolean isEnabled = (contentLayout.getComponentAt(0).equals(optionsLayout) &&
                sourceEngine != null &&
                targetEngine != null &&
                !sourceEngine.equals(targetEngine) &&
                decimalScaleField != null &&
                decimalScaleField.getValue() != null &&
                dateFormatBinder.isValid() &&
                scaleBinder.isValid()) ||
                (contentLayout.getComponentAt(0).equals(tableSelectionLayout) &&
                        tableSelection.getSelectedTables().size() > 0);

        nextButton.setEnabled(isEnabled);

        return isEnabled;
    }

    /**
     * The comparison always runs first, and the dialog closes afterwards whatever the action. For
     * the file action this method is called from the download handler, and the SQL file that the
     * comparison writes is what gets streamed.
     */
    private void executeAction() {
        List<TableReport> tableReports = compareTables();

        if (actionGroup.getValue().equals(SHOW_REPORT_LABEL)) {
            showReport(tableReports);
        } else if (actionGroup.getValue().equals(WRITE_SQL_LABEL)) {
            writeSqlToEditor();
        } else if (actionGroup.getValue().equals(APPLY_LABEL)) {
            applyToTargets();
        }
        // WRITE_FILE_LABEL handled by download link

        close();
    }

    /**
     * Reruns the comparison with the dialog's current, unchanged settings and pushes the new
     * reports into the existing results tab. The dialog's fields stay readable after it closes.
     */
    protected void refreshResults() {
        List<TableReport> tableReports = compareTables();
        resultsLayout.setTableReports(tableReports);
    }

    protected List<TableReport> compareTables() {
        // A fresh config is built on every call. With the compare-all scope no table names are
        // set, and only the excluded names limit which tables DbCompare takes.
        DbCompareConfig config = new DbCompareConfig();
        config.setExcludedTableNames(excludedTableNames);
        // The conversion cannot fail here, because Next is only enabled once scaleBinder accepts the
        // field as an integer >= 0. The field cannot be edited after leaving the options page.
        config.setNumericScale(new StringToIntegerConverter("This input could not be converted to an integer.")
                .convertToModel(decimalScaleField.getValue(), new ValueContext(scaleBinder, decimalScaleField))
                .getOrThrow(IllegalArgumentException::new));
        config.setUseSymmetricConfig(useConfigCheckbox.getValue());
        String dateTimeFormatArg = dateTimeFormatBox.getValue();
        // Null or empty means no format is chosen, and the config keeps its own default.
        if (dateTimeFormatArg != null && !StringUtils.isEmpty(dateTimeFormatArg)) {
            config.setDateTimeFormat(dateTimeFormatArg);
        }
        if (tableScopeGroup.getValue().equals(SELECT_TABLES_LABEL)) {
            String catalog = tableSelection.getSelectedCatalog();
            // A missing catalog or schema in the picker falls back to the defaults of the source
            // engine's target platform.
            if (catalog == null) {
                catalog = sourceEngine.getTargetDialect().getTargetPlatform().getDefaultCatalog();
            }
            String schema = tableSelection.getSelectedSchema();
            if (schema == null) {
                schema = sourceEngine.getTargetDialect().getTargetPlatform().getDefaultSchema();
            }
            // Source tables are fully qualified while target tables stay bare. For example,
            // catalog "db1", schema "public" and table "orders" give source "db1.public.orders"
            // and target "orders". A catalog or schema that is still null is left out.
            String prefix = (catalog != null ? catalog + "." : "") + (schema != null ? schema + "." : "");
            config.setSourceTableNames(
                    tableSelection.getSelectedTables().stream().map(name -> prefix + name).collect(Collectors.toList()));
            // The target gets the same picked names but without the prefix.
            config.setTargetTableNames(tableSelection.getSelectedTables());
        }

        // Report-only runs write no file. The other actions need the SQL at outputFileName, where
        // readSqlFromFile, the download handler or applyToTargets read it.
        if (!actionGroup.getValue().equals(SHOW_REPORT_LABEL)) {
            config.setOutputSql(outputFileName);
        }

        DbCompare compare = new DbCompare(sourceEngine, targetEngine, config);
        List<TableReport> tableReports = compare.compare().getTableReports();

        return tableReports;
    }

    private void showReport(List<TableReport> tableReports) {
        // The results layout gets this dialog, so refreshResults can later be called for the same
        // engines. The tab is titled "source / target".
        resultsLayout = new DbCompareResultLayout(this, sourceEngine.getEngineName(), targetEngine.getEngineName());
        resultsLayout.setTableReports(tableReports);

        sqlExplorer.addResultsTab(sourceEngine.getEngineName() + " / " + targetEngine.getEngineName(), new Icon(VaadinIcon.SCALE), resultsLayout);
    }

    private void writeSqlToEditor() {
        // The SQL is opened in a query tab bound to the target engine, so running it acts on the
        // target database.
        sqlExplorer.putResultsInQueryTab(readSqlFromFile(), new EngineDatabase(targetEngine));
    }

    /**
     * Returns an empty string when the file is empty, missing or unreadable. A missing file has
     * length 0 under java.io.File, so it takes the else branch. The finally block deletes the
     * file, so the next compare starts from nothing.
     */
    private String readSqlFromFile() {
        String sql = "";
        File file = null;
        try {
            file = new File(outputFileName);
            if (file.length() > 0) {
                sql = FileUtils.readFileToString(file, (String) null);
            } else {
                log.info("Found no sql statements from compare");
            }
        } catch (NoSuchFileException e) {
            log.info("Found no sql statements from compare");
        } catch (IOException e) {
            log.error("Failed to get sql from db compare", e);
        } finally {
            if (file != null) {
                file.delete();
            }
        }

        return sql;
    }

    /**
     * Creates a new download anchor each time the file action is chosen, so every download gets a
     * new handler.
     */
    private void updateDownloadFooter() {
        getFooter().removeAll();

        if (actionGroup.getValue().equals(WRITE_FILE_LABEL)) {
            createDownloadLink();
            buildButtonFooter(cancelButton, previousButton, downloadLink);
        } else {
            buildButtonFooter(cancelButton, previousButton, compareButton);
        }
    }

    private void createDownloadLink() {
        // Detaches the previous anchor from its parent first, so the shared downloadButton ends up
        // in only one anchor.
        if (downloadLink != null) {
            downloadLink.remove();
        }
        downloadLink = new Anchor(createDownloadHandler(), null);
        // The download attribute tells the browser to save the response instead of navigating to
        // it.
        downloadLink.getElement().setAttribute("download", true);
        downloadLink.add(downloadButton);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private DownloadHandler createDownloadHandler() {
        return DownloadHandler.fromInputStream(
                (InputStreamDownloadCallback & Serializable) event -> {
                    event.getUI().accessSynchronously((Command & Serializable) () -> executeAction());

                    File file = new File(outputFileName);
                    // The file is removed only when the JVM exits, not after the stream is sent.
                    file.deleteOnExit();

                    InputStream in;
                    try {
                        // An empty or missing file streams zero bytes. The length sent below is
                        // also 0 in that case, so the two agree.
                        if (file.length() > 0) {
                            in = new FileInputStream(file);
                        } else {
                            in = new ByteArrayInputStream(new byte[0]);
                        }
                    } catch (FileNotFoundException e) {
                        log.error("Could not download file", e);
                        // The notification goes through the UI's access path because this callback
                        // runs outside the request that owns the UI lock.
                        ButtonFactory.securelyAccessUI(event.getUI(),
                                (Command & Serializable) () -> CommonUiUtils.notifyError(e.getMessage()));

                        return DownloadResponse.error(HttpStatusCode.NOT_FOUND);
                    }

                    return new DownloadResponse(in, outputFileName + ".sql", null, file.length());
                });
    }

    /**
     * The message is queued with ui.access. It is dropped if the dialog is no longer attached to a
     * UI.
     */
    private void showError(final String msg) {
        UI ui = getUI().orElse(null);
        if (ui != null) {
            ui.access((Command & Serializable) () -> CommonUiUtils.notifyError(msg));
        }
    }

    /**
     * Reads the file that the compareTables call just before it wrote. A missing file raises
     * FileNotFoundException, which the catch below handles.
     */
    private void applyToTargets() {
        BufferedReader myReader = null;
        try {
            myReader = new BufferedReader(new FileReader(outputFileName));

            // The generated script is split on ";" and run against the target engine's target database.
            // Any failure is reported to the user and logged rather than thrown, so the dialog
            // still closes.
            SqlScript script = new SqlScript(myReader, targetEngine.getTargetDialect().getPlatform().getSqlTemplate(), true, ";", null);

            script.execute(true);

        } catch (Exception ex) {
            showError(ex.getMessage());
            log.error("Could not write differences to target");
        }
    }

    // wraps an engine as an IDb so the generated SQL can be placed in a query tab
    private class EngineDatabase implements IDb {

        private static final long serialVersionUID = 1L;

        /**
         * The engine whose name and platform this adapter reports.
         */
        private ISymmetricEngine engine;

        EngineDatabase(ISymmetricEngine engine) {
            this.engine = engine;
        }

        public String getName() {
            return engine.getEngineName();
        }

        /**
         * Uses the same platform that applyToTargets runs the script against, so the query tab and
         * the apply action target the same database.
         */
        public IDatabasePlatform getPlatform() {
            return engine.getTargetDialect().getPlatform();
        }
    }
}
