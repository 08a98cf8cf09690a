/*
 * Shows the newest lines of the application log file in a console screen and lets users with write
 * privilege change logger levels while the program runs. init builds a toolbar and a scroller
 * once, and only when a log file exists. After that, refreshLog rereads the end of the file on a
 * manual refresh, on a change to the line count or the filter, and on background or navigation
 * refreshes while Auto Refresh is checked. Two inner dialogs share the static defaultLogLevel. The
 * first turns DEBUG on or off for fixed groups of loggers. The advanced one sets any level on a
 * chosen name and records it in the panel's loggerLevels map.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.IconPaths;
import com.norsator.symmetric.console.ui.common.IntegerField;
import com.norsator.symmetric.console.ui.common.Marker;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.ComboBoxBase;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.dom.ElementAttachEvent;
import com.vaadin.flow.dom.ElementAttachListener;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.streams.DownloadHandler;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.util.LogSummaryAppenderUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.event.Level;

/**
 * Every refresh path ends in refreshLog, which rebuilds the whole HTML text from the file instead
 * of appending, so the view holds no log state beyond its widget values.
 */
public class LoggingPanel extends PanelLayout implements BackgroundRefreshListener<Object>, Marker, TitleKeyed, ConsoleView {

    private static final long serialVersionUID = 1L;

    /**
     * Receives the complete HTML markup built by refreshLog, and each refresh replaces its text as
     * a whole.
     */
    protected Label logText;

    /**
     * Stays null until init builds the view, and this is the guard that stops init from building
     * the components twice. It remains null when no log file is configured.
     */
    protected Scroller logScroller;

    /**
     * Null when no log file exists, so the refresh callbacks check it before reading its value.
     * The client-side scroll script added in bindScrollListener can also clear its checked state
     * in the browser.
     */
    protected Checkbox autoRefresh;

    /**
     * Holds text, not a number: the validator accepts blank, a whole number or the localized word
     * for All.
     */
    protected IntegerField linesField;

    /**
     * Literal text to search for. refreshLog quotes it for regex use, so characters such as a dot
     * or a star match only themselves.
     */
    protected TextField filterField;

    /**
     * Root logger name. It is read once to set defaultLogLevel and is always the first candidate
     * in the advanced dialog's logger list.
     */
    protected static String norsatorPackage = "org.norsator";

    /**
     * Second name prefix accepted when the advanced dialog collects loaded package names.
     */
    protected static String norsatorPackagePrefix = "com.norsator";

    /**
     * Captured once, when the class loads, as the level of org.norsator at that time. Every reset
     * in the dialogs goes back to this value rather than to a logger's earlier level.
     */
    protected static Level defaultLogLevel = LogSummaryAppenderUtils.getLevel(norsatorPackage);

    /**
     * Maps logger names set through the advanced dialog to the level text chosen there. It belongs
     * to the panel, not the dialog, so a reopened advanced dialog still lists earlier choices.
     * Remove deletes an entry and sets that logger back to defaultLogLevel.
     */
    protected Map<String, String> loggerLevels = new HashMap<>();

    public LoggingPanel(final ConsoleController controller) {
        super(controller, null, "Tail the SymmetricDS log file.  You can specify the number of lines to tail below.");
    }

    @Override
    public void init() {
        // If there is no log file this guard never flips, so later calls repeat the file check and
        // still add nothing to content.
        if (logScroller == null) {
            setSizeFull();
            setSpacing(false);

            // Without a log file there is nothing to show or download, so the whole view is
            // skipped, including the Set Levels button.
            File logFile = LogSummaryAppenderUtils.getLogFile();
            if (logFile != null) {
                HorizontalLayout topPanelLayout = new HorizontalLayout();
                topPanelLayout.setSpacing(true);

                // Refreshes at once, whether or not Auto Refresh is checked.
                Button refreshNow = ButtonFactory.createIconButton(IconPaths.REFRESH);
                refreshNow.addClickListener((ComponentEventListener<ClickEvent<Button>>) this::onRefreshClicked);
                topPanelLayout.add(refreshNow);
                topPanelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, refreshNow);

                linesField = new IntegerField();
                linesField.setPlaceholder("Lines");
                // Delegates to isValidLineCount, so the field accepts exactly what that method
                // accepts.
                linesField.addValidator((SerializablePredicate<String>) value -> {
                    return isValidLineCount(value);
                }, controller.getMessage("Value must be an integer"));
                linesField.setWidth("5em");
                // The starting value matches the 1000-line fallback in refreshLog. It is set
                // before the change listener is added, so it does not start a refresh while the
                // view is still being built.
                linesField.setValue("1000");
                linesField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>>) this::onLinesChanged);
                topPanelLayout.add(linesField);

                filterField = new TextField();
                filterField.setPlaceholder("Filter");
                filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
                // LAZY mode with a 200 ms timeout refreshes only when typing pauses, instead of
                // rereading the file on every keystroke.
                filterField.setValueChangeMode(ValueChangeMode.LAZY);
                filterField.setValueChangeTimeout(200);
                filterField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>>) this::onFilterChanged);
                topPanelLayout.add(filterField);
                topPanelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, filterField);

                Button logLevelsButton = new Button("Set Levels");
                logLevelsButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) this::openLogLevelsDialog);
                // Without write privilege on the Logging Screen the button stays visible but
                // disabled, with a tooltip that names the user's role.
                if (controller.getConsoleUser().hasPrivilegeWrite("Logging Screen")) {
                    logLevelsButton.setEnabled(true);
                } else {
                    logLevelsButton.setEnabled(false);
                    logLevelsButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
                }
                topPanelLayout.add(logLevelsButton);
                topPanelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, logLevelsButton);

                autoRefresh = new Checkbox(controller.getMessage("Auto Refresh"));
                autoRefresh.setValue(true);
                autoRefresh.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>>) this::onAutoRefreshChanged);
                topPanelLayout.add(autoRefresh);
                topPanelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, autoRefresh);

                // An empty span that expands pushes the download link to the right end of the
                // toolbar.
                topPanelLayout.addAndExpand(new Span());

                // The button sits inside the anchor, so one click starts the browser download and
                // also records a console event through recordLogDownload.
                Button downloadButton = ButtonFactory.createLinkButton("Download log file");
                downloadButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) this::recordLogDownload);
                
                Anchor fileDownloader = new Anchor(DownloadHandler.forFile(logFile), null);
                // The HTML download attribute tells the browser to save the file instead of
                // opening it.
                fileDownloader.getElement().setAttribute("download", true);
                fileDownloader.add(downloadButton);
                topPanelLayout.add(fileDownloader);
                topPanelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, fileDownloader);

                content.add(topPanelLayout);

                logScroller = new Scroller(Scroller.ScrollDirection.VERTICAL);
                logScroller.setClassName("thin-border");
                logScroller.setSizeFull();
                logText = new Label("");
                logText.setSizeUndefined();
                logScroller.setContent(logText);
                // Both listeners run on each attach. One installs the browser-side scroll watcher
                // and the other jumps to the newest lines.
                logScroller.getElement().addAttachListener((ElementAttachListener&Serializable) this::bindScrollListener);
                logScroller.getElement().addAttachListener((ElementAttachListener&Serializable) this::scrollLogToBottom);
                
                content.add(new Span("Log Output"));
                content.addAndExpand(logScroller);
            }
        }
    }

    /**
     * Nothing is prepared away from the UI thread. The file is read in onBackgroundUIRefresh,
     * which receives this null and ignores it.
     */
    @Override
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        return null;
    }

    @Override
    public void onBackgroundUIRefresh(Object backgroundData) {
        // autoRefresh is null when no log file exists, so this check also keeps refreshLog away
        // from components that were never built.
        if (autoRefresh != null && autoRefresh.getValue()) {
            refreshLog(controller.getSymmetricEngine());
        }
    }

    @Override
    public void onUIError(Throwable ex) {
    }

    @Override
    public String getTitleKey() {
        return "Logging";
    }

    /**
     * Rebuilds the displayed HTML from the end of the log file. The reader returns lines newest
     * first, and each piece is inserted at the front of the builder, so the final text runs from
     * oldest to newest. The file is looked up again from LogSummaryAppenderUtils on each call.
     */
    protected void refreshLog(final ISymmetricEngine engine) {
        File logFile = LogSummaryAppenderUtils.getLogFile();
        if (logFile != null) {
            try (ReversedLinesFileReader reader = new ReversedLinesFileReader.Builder().setFile(logFile).setCharset(Charset.defaultCharset()).get()) {
                StringBuilder builder = new StringBuilder();
                String bufferSizeString = linesField.getValue().trim();
                // Sets the line budget: 1000 by default, ten times that for the localized All, and
                // otherwise the typed number. isNumeric accepts digits only, so a signed value
                // such as -5 keeps 1000. A digit string too large for an int makes parseInt throw,
                // and the catch below logs that.
                int lines = 1000;
                if (bufferSizeString.equalsIgnoreCase(controller.getMessage("All"))) {
                    lines *= 10;
                } else if (!StringUtils.isEmpty(bufferSizeString) && StringUtils.isNumeric(bufferSizeString)) {
                    lines = Integer.parseInt(bufferSizeString);
                }

                // Counts the budget used so far. It grows by one for each continuation line read
                // and for each entry shown, but not for the header line of an entry the filter
                // hides. Example: with a limit of 3, an ERROR line followed by two stack-trace
                // lines adds 2 while the trace is read and 1 when the entry is shown, so the loop
                // stops after that entry.
                int counter = 0;
                // Grouping and coloring depend on each entry starting with a timestamp and a
                // level, which only the default layout ensures. Other layouts use the plain branch
                // below.
                if (LogSummaryAppenderUtils.isDefaultLogLayoutPattern()) {
                    // Pattern.quote turns the filter into a literal. It is matched against
                    // escaped, markup-wrapped text, so a character such as < matches only in its
                    // escaped form. The lazy first group makes the first occurrence the one that
                    // is highlighted.
                    String filterValue = Pattern.quote(filterField.getValue());
                    boolean isFiltering = !StringUtils.isBlank(filterField.getValue());
                    // Group 1 is the timestamp with milliseconds after a comma, group 2 the level
                    // word and group 3 the rest of the line. Any line that does not match is
                    // treated as a continuation of the entry above it.
                    Pattern pattern = Pattern
                            .compile("^(\\d\\d\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d\\d\\d) (\\w+) (.*)");
                    Pattern filter = isFiltering ? Pattern
                            .compile("(.*?)(" + filterValue + ")(.*)") : null;

                    // WARN and ERROR set the color of whole entries. PRE and PRE_INFO open a
                    // preformatted block after a header so continuation lines keep their spacing.
                    // PRE_INFO uses the theme text color for entries of other levels.
                    String WARN = "#FF8000";
                    String ERROR = "red";
                    String PRE = "<br/><pre style=\"margin:0px;display:inherit\">";
                    String PRE_INFO = "<br/><pre style=\"margin:0px;display:inherit;color:var(--lumo-body-text-color)\">";
                    String line = null;
                    // Each pass builds one complete entry, its header plus its continuation lines,
                    // so filtering and coloring act on whole entries.
                    do {
                        // Lines are read newest first, so continuation lines are collected until their header line is found
                        StringBuilder multiLine = new StringBuilder(); 
                        int multiLineCount = 0;
                        // Used only as the filter highlight background for entries that are
                        // neither ERROR nor WARN.
                        String color = "#474747";
                        while ((line = reader.readLine()) != null) {
                             line = StringEscapeUtils.escapeHtml3(line);
                             // Escaping runs first so log text is never read as markup. Tabs then
                             // become non-breaking spaces, so indentation survives HTML whitespace
                             // collapsing.
                             line = line.replaceAll("\t", "&nbsp; &nbsp &nbsp;");
                             Matcher matcher = pattern.matcher(line);
                             if (!matcher.matches()) {
                                 // The first continuation line read is the entry's last physical
                                 // line, so it carries the closing pre and font tags, and earlier
                                 // ones get a break. Example: for an ERROR header with trace lines
                                 // A then B, B becomes B</pre></font>, A<br/> is put in front of
                                 // it, and the header then adds the font tag and the opening pre.
                                 line += multiLineCount++ == 0 ? "</pre></font>" : "<br/>";
                                 multiLine.insert(0, line);
                                 counter++;
                                 continue;
                             } else if (matcher.group(2).equals("ERROR")) {
                                 color = ERROR;
                                 // replaceAll rebuilds the line from its three groups, so the only
                                 // change is the added font tag. With no continuation lines the
                                 // font closes at once. Otherwise PRE opens the block that the
                                 // last continuation line closes.
                                 line =  matcher.replaceAll("<font color='"+ERROR+"'>$1 $2 $3");
                                 line += (multiLineCount == 0 ? "</font>" : PRE);
                             } else if (matcher.group(2).equals("WARN")) {
                                 color = WARN;
                                 line =  matcher.replaceAll("<font color='"+WARN+"'>$1 $2 $3");
                                 line += (multiLineCount == 0 ? "</font>" : PRE);
                             } else if (multiLineCount > 0) {
                                 line = "<font>" + line + PRE_INFO;                                     
                             }                       
                             multiLine.insert(0, line);
                             // line now holds the whole entry as one string, and that string is
                             // what the filter and the builder receive.
                             line = multiLine.toString(); 
                             break;
                        }
                        // A null line means the start of the file was reached before another
                        // header was found.
                        if (line != null) {
                            boolean showLine = !isFiltering;
                            if (isFiltering) {
                                Matcher matcher = filter.matcher(line);
                                // The assignment inside the condition lets the match result decide
                                // visibility. When it matches, the filter text is wrapped in a
                                // span colored like the entry.
                                if (showLine = matcher.matches()) {
                                    line = matcher.replaceAll(
                                            "$1<span style='color: white; background-color: " + color + "'>$2</span>$3");
                                }
                            }
                            if (showLine) {
                                builder.insert(0, line + "<br/>");
                                counter++;
                            }
                        } else if (multiLine != null && multiLine.length() > 0) {
                            builder.insert(0, multiLine + "<br/>");
                        }
                    } while (line != null && counter < lines);
                     
                } else {
                    // Without the default layout each physical line is escaped and shown by
                    // itself, with no grouping, coloring or filtering. The budget counts lines
                    // directly, so a limit of 3 shows at most the last 3 lines.
                    String line = null;
                    while (counter++ < lines && (line = reader.readLine()) != null) {
                        line = StringEscapeUtils.escapeHtml3(line);                        
                        line = line.replaceAll("\t", "&nbsp; &nbsp &nbsp;");
                        builder.insert(0, line + "<br/>");
                    }
                } 
                // The monospace wrapper is added last so that it encloses every entry inserted
                // above.
                builder.insert(0, "<span style=\"font-family:monospace\">");
                builder.append("</span>");
                logText.setText(builder.toString());
                // Scrolls to the bottom after each refresh so the newest line is in view.
                UI.getCurrent().getPage().executeJs(
                        "$0.scrollTop = ($0.scrollHeight - $0.clientHeight);", logScroller.getElement());
            } catch (Exception ex) {
                // A read failure before setText leaves logText with its previous content.
                log.error("Failed to read log file", ex);
            }
        }
    }

    protected String quoteForRegex(String value) {
        String[] specials = new String[] { ".", "*", "+", "?", "[", "]", ")", "^", "$", "{", "}" };
        for (String special : specials) {
            value = value.replaceAll("\\" + special, "\\\\" + special);
        }
        value = value.replaceAll("[(]", "[\\](");
        value = value.replaceAll("\\\\", "\\\\\\\\");
        return value;
    }
    
    @Override
    public void onRefresh(Object... params) {
        // Uses the same guard as onBackgroundUIRefresh: navigation refreshes reload the log only
        // while Auto Refresh is checked.
        if (autoRefresh != null && autoRefresh.getValue()) {
            refreshLog(controller.getSymmetricEngine());
        }
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }
    
    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_logging";
    }
    
    /**
     * Runs on attach so the view opens at the newest lines, not at the top.
     */
    private void scrollLogToBottom(ElementAttachEvent event) {
        UI.getCurrent().getPage().executeJs("$0.scrollTo(0, $0.scrollHeight);\n",
            logScroller.getElement());
    }

    /**
     * Adds a browser scroll handler. When the view is more than 1 pixel away from the bottom, the
     * handler removes the checked and aria-checked attributes from the Auto Refresh checkbox
     * element in the browser. It is installed on attach because the script needs both elements to
     * be present in the page.
     */
    private void bindScrollListener(ElementAttachEvent event) {
        UI.getCurrent().getPage().executeJs("$0.addEventListener('scroll', function() {" + "if (Math.abs($0.scrollHeight - $0.clientHeight - $0.scrollTop) > 1) {"
                + "$1.removeAttribute('checked');" + "$1.setAttribute('aria-checked', false);" + "}" + "});", logScroller.getElement(),
                autoRefresh.getElement());
    }

    /**
     * Records which user downloaded the log. The current node id is passed in two positions of the
     * event.
     */
    private void recordLogDownload(ClickEvent event) {
        String nodeId = controller.getSymmetricEngine().getNodeId();
        controller.getConsoleEventService().addEvent(new ConsoleEvent(
            controller.getConsoleUser().getUserId(), "Download Log", nodeId, nodeId, null, null));        
    }

    /**
     * Turning Auto Refresh on reloads at once instead of waiting for the next background refresh.
     * Turning it off does nothing here, because the refresh callbacks read the checkbox value each
     * time.
     */
    private void onAutoRefreshChanged(AbstractField.ComponentValueChangeEvent<Checkbox, Boolean> event) {
        if (autoRefresh.getValue()) {
            refreshLog(controller.getSymmetricEngine());
            autoRefresh.setValue(true);
        }
    }

    /**
     * A new dialog is built on each click, so its checkboxes show the logger levels in effect at
     * that moment.
     */
    private void openLogLevelsDialog(ClickEvent event) {
        new LogLevelsDialog().open();
    }

    private void onFilterChanged(AbstractField.ComponentValueChangeEvent<TextField, String> event) {
        refreshLog(controller.getSymmetricEngine());
    }

    private void onLinesChanged(AbstractField.ComponentValueChangeEvent<TextField, String> event) {
        refreshLog(controller.getSymmetricEngine());
    }

    /**
     * After trimming, accepts blank, the localized All in any letter case, or any text
     * Integer.parseInt accepts. Example: " 250 " and "all" pass and "12a" fails. Negative numbers
     * also pass.
     */
    private boolean isValidLineCount(String value) {
        value = StringUtils.trim(value);
        if (!StringUtils.isEmpty(value) && !value.equalsIgnoreCase(controller.getMessage("All"))) {
            try {
                Integer.parseInt(value);
                return true;
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        return true;
    }

    private void onRefreshClicked(ClickEvent event) {
        refreshLog(controller.getSymmetricEngine());
    }

    /**
     * Modal dialog with one checkbox per feature area, each standing for a group of loggers.
     * Nothing changes until OK, which writes levels for every group. Cancel, Escape and the switch
     * to Advanced all close it without applying the checkbox changes.
     */
    class LogLevelsDialog extends Dialog implements ComponentEventListener<ClickEvent<Button>> {
        private static final long serialVersionUID = 1L;
        
        // Logger names for UI levels.
        private static final String IO_PACKAGE = "org.norsator.symmetric.io";
        private static final String TRANSPORT_PACKAGE = "org.norsator.symmetric.transport";
        private static final String DATABASE_WRITER_LOGGER = "org.norsator.symmetric.io.data.writer.DefaultDatabaseWriter";
        private static final String SQL_LOGGER = "org.norsator.db.sql";
        private static final String HTTP_TRANSPORT_LOGGER = "org.norsator.symmetric.transport.http.HttpTransportManager";
        private static final String HTTP2_CONNECTION_LOGGER = "org.norsator.symmetric.transport.http.Http2Connection";
        /**
         * This logger belongs to the JDK HTTP client, which logs through java.util.logging. That
         * is why onComponentEvent also sets a java.util.logging level for it.
         */
        private static final String HTTP_URL_CONNECTION_LOGGER = "sun.net.www.protocol.http.HttpURLConnection";
        private static final String TRANSFORM_WRITER_LOGGER = "org.norsator.symmetric.io.data.writer.TransformWriter";
        private static final String MAIL_SERVICE_LOGGER = "org.norsator.symmetric.service.impl.MailService";
        private static final String DATA_EXTRACTOR_LOGGER = "org.norsator.symmetric.service.impl.DataExtractorService";        
        private static final String TABLE_SOURCE_LOGGER = "org.norsator.symmetric.extract.SelectFromTableSource";
        private static final String LOG_MINER_LOGGER = ConsoleLogSource.class.getName();
        private static final String TRANSACTION_MINER_LOGGER = "com.norsator.symmetric.log.TransactionMiner";
        private static final String LOG_MINER_SERVICE_LOGGER = "com.norsator.symmetric.console.service.impl.LogMinerService";
        private static final String MSSQL_MINER_LOGGER = "com.norsator.symmetric.log.MsSqlTransactionMiner";
        private static final String POSTGRES_MINER_LOGGER = "com.norsator.symmetric.log.PostgresTransactionMiner";
        private static final String POSTGRES_PARSER_LOGGER = "com.norsator.symmetric.log.PostgresDefaultOutputParser";
        private static final String SNOWFLAKE_MINER_LOGGER = "com.norsator.symmetric.log.SnowflakeTransactionMiner";
        private static final String TIME_BASED_MINER_LOGGER = "com.norsator.symmetric.log.TimeBasedMiner";
        private static final String CONFLICT_RESOLVER_LOGGER = "org.norsator.symmetric.io.data.writer.AbstractDatabaseWriterConflictResolver";
        private static final String DEFAULT_CONFLICT_RESOLVER_LOGGER = "org.norsator.symmetric.io.data.writer.DefaultDatabaseWriterConflictResolver";
        private static final String PUSH_URI_HANDLER_LOGGER = "org.norsator.symmetric.web.PushUriHandler";
        private static final String PUSH_SERVICE_LOGGER = "org.norsator.symmetric.service.impl.PushService";
        private static final String PULL_URI_HANDLER_LOGGER = "org.norsator.symmetric.web.PullUriHandler";
        private static final String PULL_SERVICE_LOGGER = "org.norsator.symmetric.service.impl.PullService";
        private static final String FILE_SYNC_SERVICE_LOGGER = "org.norsator.symmetric.service.impl.FileSyncService";
        private static final String FILE_TRIGGER_TRACKER_LOGGER = "org.norsator.symmetric.file.FileTriggerTracker";
        private static final String FILE_TRIGGER_LISTENER_LOGGER = "org.norsator.symmetric.file.FileTriggerFileModifiedListener";
        private static final String AZURE_FILE_TRACKER_LOGGER = "com.norsator.symmetric.file.AzureFileTracker";

        /**
         * Each checkbox drives a group of loggers in onComponentEvent but starts from the state of
         * only the first logger in that group. A box can therefore show unchecked while other
         * loggers in its group are at DEBUG.
         */
        protected Checkbox protocolCheckbox;
        protected Checkbox dataLoadCheckbox;
        protected Checkbox extractorCheckbox;
        protected Checkbox sqlCheckbox;
        protected Checkbox httpHeadersCheckbox;
        protected Checkbox httpRequestsCheckbox;
        protected Checkbox transformCheckbox;
        protected Checkbox mailCheckbox;
        protected Checkbox logMiningCheckbox;
        protected Checkbox conflictsCheckbox;
        protected Checkbox pushCheckbox;
        protected Checkbox pullCheckbox;
        protected Checkbox fileSyncCheckbox;

        public LogLevelsDialog() {
            setModal(true);
            setResizable(true);
            setWidth("640px");

            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            add(content);

            setHeaderTitle("Set Logging Levels");

            VerticalLayout innerContent = new VerticalLayout();
            innerContent.setMargin(false);
            innerContent.setSpacing(true);
            innerContent.setClassName("dialog-content");
            content.addAndExpand(innerContent);

            innerContent.add(new Span("Enable or disable debug level logging:"));
            FormLayout layout = new FormLayout();
            layout.setClassName("dialog-content");
            innerContent.add(layout);
            innerContent.expand(layout);
            
            layout.add(protocolCheckbox = new Checkbox("Protocol CSV data sync", 
                    isDebugEnabled(IO_PACKAGE)));

            layout.add(dataLoadCheckbox = new Checkbox("Data load SQL statements", 
                    isDebugEnabled(DATABASE_WRITER_LOGGER)));

            layout.add(extractorCheckbox = new Checkbox("Data extractor and initial load SQL", 
                    isDebugEnabled(DATA_EXTRACTOR_LOGGER)));

            layout.add(sqlCheckbox = new Checkbox("All SQL statements", 
                    isDebugEnabled(SQL_LOGGER)));

            layout.add(httpHeadersCheckbox = new Checkbox("HTTP headers", 
                    isDebugEnabled(HTTP_URL_CONNECTION_LOGGER)));

            layout.add(httpRequestsCheckbox = new Checkbox("HTTP requests", 
                    isDebugEnabled(HTTP_TRANSPORT_LOGGER)));

            layout.add(transformCheckbox = new Checkbox("Transform", 
                    isDebugEnabled(TRANSFORM_WRITER_LOGGER)));

            layout.add(mailCheckbox = new Checkbox("Email notifications", 
                    isDebugEnabled(MAIL_SERVICE_LOGGER)));

            layout.add(logMiningCheckbox = new Checkbox("Log mining", 
                    isDebugEnabled(LOG_MINER_LOGGER)));

            layout.add(conflictsCheckbox = new Checkbox("Conflicts", 
                    isDebugEnabled(CONFLICT_RESOLVER_LOGGER)));

            layout.add(pushCheckbox = new Checkbox("Push requests",
                    isDebugEnabled(PUSH_URI_HANDLER_LOGGER)));

            layout.add(pullCheckbox = new Checkbox("Pull requests",
                    isDebugEnabled(PULL_URI_HANDLER_LOGGER)));

            layout.add(fileSyncCheckbox = new Checkbox("File sync", 
                    isDebugEnabled(FILE_SYNC_SERVICE_LOGGER)));

            // Placed in the content, not the footer, and opens the advanced dialog in place of
            // this one.
            Button advancedButton = new Button("Advanced...");
            advancedButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) this::openAdvancedDialog);
            content.add(advancedButton);
            
            // Escape triggers this button, so closing by keyboard discards the changes, the same
            // as clicking Cancel.
            Button cancelButton = new Button(controller.getMessage("Cancel"));
            cancelButton.addClickShortcut(Key.ESCAPE);
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) this::closeDialog);
            Button okayButton = ButtonFactory.createPrimaryButton(controller.getMessage("OK"));
            okayButton.addClickListener(this);

            getFooter().add(cancelButton, okayButton);
        }

        /**
         * An explicit level on the named logger wins. When getLevel returns null, the root level
         * decides. Example: root INFO with the logger at DEBUG gives true, and root DEBUG with the
         * logger at INFO gives false.
         */
        protected boolean isDebugEnabled(String name) {
            
            boolean enabled = LogSummaryAppenderUtils.getRootLevel().equals(Level.DEBUG);
            Level level = LogSummaryAppenderUtils.getLevel(name);
            if (level != null) {
                enabled = level.equals(Level.DEBUG);
            }
            return enabled;
        }

        /**
         * Writes a level for every logger in every group, changed or not: DEBUG when the group's
         * box is checked, otherwise defaultLogLevel. A level given to one of these names through
         * the advanced dialog is therefore replaced on OK. An unchecked group goes back to the
         * level org.norsator had when the class loaded, not to its earlier level.
         */
        @Override
        public void onComponentEvent(ClickEvent<Button> event) {

            LogSummaryAppenderUtils.setLevel(IO_PACKAGE,
                    protocolCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(TRANSPORT_PACKAGE,
                    protocolCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(DATABASE_WRITER_LOGGER,
                    dataLoadCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(DATA_EXTRACTOR_LOGGER,
                    extractorCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(TABLE_SOURCE_LOGGER,
                    extractorCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(SQL_LOGGER,
                    sqlCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(HTTP_URL_CONNECTION_LOGGER,
                    httpHeadersCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            // The JDK logger also gets a java.util.logging level directly: ALL when checked and
            // WARNING otherwise, whatever defaultLogLevel is.
            java.util.logging.Logger.getLogger(HTTP_URL_CONNECTION_LOGGER).setLevel(
                   httpHeadersCheckbox.getValue() ? java.util.logging.Level.ALL : java.util.logging.Level.WARNING);
            LogSummaryAppenderUtils.setLevel(HTTP_TRANSPORT_LOGGER,
                    httpRequestsCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(HTTP2_CONNECTION_LOGGER,
                    httpRequestsCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(TRANSFORM_WRITER_LOGGER,
                    transformCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(MAIL_SERVICE_LOGGER,
                    mailCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(LOG_MINER_LOGGER,
                    logMiningCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(TRANSACTION_MINER_LOGGER,
                    logMiningCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(MSSQL_MINER_LOGGER,
                    logMiningCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(POSTGRES_MINER_LOGGER,
                    logMiningCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(POSTGRES_PARSER_LOGGER,
                    logMiningCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(LOG_MINER_SERVICE_LOGGER,
                    logMiningCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(SNOWFLAKE_MINER_LOGGER,
                    logMiningCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(TIME_BASED_MINER_LOGGER,
                    logMiningCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(CONFLICT_RESOLVER_LOGGER,
                    conflictsCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(DEFAULT_CONFLICT_RESOLVER_LOGGER,
                    conflictsCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(PUSH_URI_HANDLER_LOGGER,
                    pushCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(PUSH_SERVICE_LOGGER,
                    pushCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(PULL_URI_HANDLER_LOGGER,
                    pullCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(PULL_SERVICE_LOGGER,
                    pullCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(FILE_SYNC_SERVICE_LOGGER,
                    fileSyncCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(FILE_TRIGGER_TRACKER_LOGGER,
                    fileSyncCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(FILE_TRIGGER_LISTENER_LOGGER,
                    fileSyncCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);
            LogSummaryAppenderUtils.setLevel(AZURE_FILE_TRACKER_LOGGER,
                    fileSyncCheckbox.getValue() ? Level.DEBUG : defaultLogLevel);

            close();
        }
        
        private void closeDialog(ClickEvent event) {
            close();
        }

        /**
         * Closing first means any unsaved checkbox changes in this dialog are dropped before the
         * advanced dialog opens.
         */
        private void openAdvancedDialog(ClickEvent event) {
            close();
            new LogLevelsAdvancedDialog().open();
        }
    }
    
    /**
     * Modal dialog for setting any level on any logger name. Set applies the level at once, and
     * there is no OK step. Close only hides the dialog, so levels set here stay in effect.
     */
    class LogLevelsAdvancedDialog extends Dialog implements ComponentEventListener<ClickEvent<Button>> {
        private static final long serialVersionUID = 1L;
        
        protected ComboBox<String> loggerCombo;

        protected Select<Level> levelSelect;

        protected Grid<String> loggerGrid;

        @SuppressWarnings("unchecked")
        public LogLevelsAdvancedDialog() {
            setModal(true);
            setResizable(true);
            setHeight("600px");
            setWidth("1000px");

            VerticalLayout content = new VerticalLayout();
            content.setSizeFull();
            content.setPadding(false);
            add(content);

            setHeaderTitle("Advanced Set Logging Levels");

            VerticalLayout innerContent = new VerticalLayout();
            innerContent.setMargin(false);
            innerContent.setSpacing(true);
            innerContent.setClassName("dialog-content");
            content.addAndExpand(innerContent);

            innerContent.add(new Span("Specify the class or package name and a logging level:"));
            HorizontalLayout layout = new HorizontalLayout();
            layout.setSpacing(true);
            layout.setMargin(false);
            innerContent.add(layout);

            loggerCombo = new ComboBox<>();
            // A typed name not in the list is added to the items, the list is re-sorted, the same
            // filter is applied again, and the name is selected so Set can use it. The item list
            // belongs to this dialog instance, so reopening starts again from the loaded packages.
            loggerCombo.addCustomValueSetListener((ComponentEventListener<ComboBoxBase.CustomValueSetEvent<ComboBox<String>>>)customValueEvent -> {
                List<String> items = (List<String>) loggerCombo.getDataProvider().fetch(new Query()).collect(Collectors.toList());
                items.add(customValueEvent.getDetail());
                Collections.sort(items);
                loggerCombo.setItems((ComboBox.ItemFilter<String> & Serializable) (item, filter) -> {
                    return !CommonUiUtils.isFilteredOut(item, filter);
                }, items);
                loggerCombo.setValue(customValueEvent.getDetail());
            });
            layout.addAndExpand(loggerCombo);
            // The candidates are org.norsator itself plus the names of loaded packages that start
            // with either prefix, as returned by Package.getPackages for this class's loader.
            List<String> names = new ArrayList<String>();
            names.add(norsatorPackage);
            for (Package p : Package.getPackages()) {
                if (p.getName().startsWith(norsatorPackage) || p.getName().startsWith(norsatorPackagePrefix)) {
                    String name = p.getName();
                    names.add(name);
                }
            }
            Collections.sort(names);
            loggerCombo.setItems((ComboBox.ItemFilter<String> & Serializable) (item, filter) -> {
                return !CommonUiUtils.isFilteredOut(item, filter);
            }, names);

            levelSelect = new Select<>();
            levelSelect.setWidth("8em");
            // No empty choice is offered and DEBUG is preselected, so Set always has a level to
            // apply.
            levelSelect.setEmptySelectionAllowed(false);
            List<Level> levelList = new ArrayList<>();
            levelList.add(Level.ERROR);
            levelList.add(Level.WARN);
            levelList.add(Level.INFO);
            levelList.add(Level.DEBUG);
            levelList.add(Level.TRACE);
            levelSelect.setItems(levelList);
            levelSelect.setValue(Level.DEBUG);
            layout.add(levelSelect);

            Button setButton = ButtonFactory.createPrimaryButton(controller.getMessage("Set"));
            setButton.addClickListener(this);
            layout.add(setButton);

            loggerGrid = new Grid<>();
            // Rows are plain logger names. The name, its stored level text and a Remove button are
            // each derived from that name.
            loggerGrid.addColumn((ValueProvider<String, Object>&Serializable) logger -> {
                return loggerNameOf(logger);
            }).setHeader("Logger Name");
            loggerGrid.addColumn((ValueProvider<String, Object>&Serializable) logger -> {
                return getLoggerLevel(logger);
            }).setHeader("Level");
            loggerGrid.addColumn(new ComponentRenderer<>((SerializableFunction<String,Button>&Serializable) logger -> {
                return createRemoveButton(logger);
            })).setHeader("");
            for (Grid.Column<String> column : loggerGrid.getColumns()) {
                column.setResizable(true);
            }
            loggerGrid.setHeight("113px");
            loggerGrid.setWidthFull();
            // The rows are the keys of the panel-wide loggerLevels map, so names set in earlier
            // advanced dialogs appear here too. setItems is called again after each change so the
            // grid shows the new key set.
            loggerGrid.setItems(loggerLevels.keySet());
            innerContent.add(loggerGrid);
            innerContent.expand(loggerGrid);

            Button closeButton = new Button(controller.getMessage("Close"));
            closeButton.addClickShortcut(Key.ESCAPE);
            closeButton.addClickListener((ComponentEventListener<ClickEvent<Button>>) this::closeDialog);
            getFooter().add(closeButton);
        }

        @Override
        public void onComponentEvent(ClickEvent<Button> event) {
            // Does nothing until a logger name is chosen. The level is applied through
            // LogSummaryAppenderUtils, logged, and its text stored under the name, replacing any
            // earlier entry for that name.
            if (loggerCombo.getValue() != null) {
                String loggerName = loggerCombo.getValue();
                Level level = levelSelect.getValue();
                loggerLevels.remove(loggerName);
                log.info("Setting log level to " + level + " for " + loggerName);
                LogSummaryAppenderUtils.setLevel(loggerName, level);
                loggerLevels.put(loggerName, level.toString());
                loggerGrid.setItems(loggerLevels.keySet());
            }
        }
        
        private void closeDialog(ClickEvent event) {
            close();
        }

        /**
         * Each row gets its own button that captures that row's logger name.
         */
        private Button createRemoveButton(String logger) {
            Button removeButton = ButtonFactory.createLinkButton("Remove", (ComponentEventListener<ClickEvent<Button>>&Serializable) event -> {
                removeLogger(logger, event);
            });
            return removeButton;
        }

        /**
         * Removing does not restore an earlier level. The logger goes to defaultLogLevel and its
         * row leaves the grid.
         */
        private void removeLogger(String logger, ClickEvent event) {
            log.info("Setting log level to " + defaultLogLevel + " for " + logger);
            LogSummaryAppenderUtils.setLevel(logger, defaultLogLevel);
            loggerLevels.remove(logger);
            loggerGrid.setItems(loggerLevels.keySet());
        }

        /**
         * Shows the text stored when Set was pressed, not the logger's current level, so a later
         * change made through the basic dialog does not appear here.
         */
        private Object getLoggerLevel(String logger) {
            return loggerLevels.get(logger);
        }

        private static Object loggerNameOf(String logger) {
            return logger;
        }
    }

}
