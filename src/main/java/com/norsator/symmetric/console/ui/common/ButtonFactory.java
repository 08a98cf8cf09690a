package com.norsator.symmetric.console.ui.common;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import jakarta.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.norsator.symmetric.console.impl.ChannelListScroller;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasEndpoint;
import com.norsator.symmetric.console.ui.common.DatabaseTypes.DatabaseType;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValidation;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.UIDetachedException;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.SvgIcon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.BindingValidationStatusHandler;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinServlet;

import de.f0rce.ace.AceEditor;

/**
 * Static helpers shared by the console screens: buttons, icons and small layouts, date, duration
 * and size formatting, help text, and a few engine lookups used by several screens.
 */
public final class ButtonFactory {

    private static final Logger log = LoggerFactory.getLogger(ButtonFactory.class);

    /**
     * Where the bundled user guide is served from, below the context path.
     */
    private static final String HELP_HTML_PATH = "/doc/html/user-guide.html";

    private static final long SECOND = 1000L;

    private static final long MINUTE = 60 * SECOND;

    private static final long HOUR = 60 * MINUTE;

    private static final long DAY = 24 * HOUR;

    private static Document helpDocument;

    private static boolean helpDocumentLoaded;

    /**
     * Which channels a screen shows: those of incoming batches, outgoing batches or both.
     */
    public enum DisplayType {
        BOTH, INCOMING, OUTGOING
    }

    private ButtonFactory() {
    }

    /* Dates, durations and sizes */

    public static String formatDate(ConsoleController controller, Date date) {
        return formatDate(controller, date, false);
    }

    /**
     * Formats in the browser's time zone. With includeSeconds the time carries seconds, otherwise it
     * ends at the minute. A null date gives an empty string.
     */
    public static String formatDate(ConsoleController controller, Date date, boolean includeSeconds) {
        return formatDateWithPattern(controller, date, includeSeconds ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm");
    }

    public static String formatDateWithPattern(ConsoleController controller, Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return DateTimeFormatter.ofPattern(pattern).format(date.toInstant().atZone(getZone(controller)));
    }

    /**
     * Formats in the server's time zone, for text built where no browser is known.
     */
    public static String formatDateTime(Date date) {
        if (date == null) {
            return "";
        }
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(date.toInstant().atZone(ZoneId.systemDefault()));
    }

    /**
     * The time from the date to now, e.g. "5 minutes ago".
     */
    public static String formatDateAgo(Date date) {
        if (date == null) {
            return "";
        }
        long millis = System.currentTimeMillis() - date.getTime();
        if (millis < MINUTE) {
            return "Just now";
        }
        return formatDurationLargestUnitOnly(millis) + " ago";
    }

    /**
     * A date and time picked in the browser's time zone, as the instant it stands for.
     */
    public static Date convertInputDateToUTC(ConsoleController controller, LocalDateTime inputDate) {
        if (inputDate == null) {
            return null;
        }
        return Date.from(inputDate.atZone(getZone(controller)).toInstant());
    }

    /**
     * The browser's offset when a controller knows it, otherwise the server's zone.
     */
    private static ZoneId getZone(ConsoleController controller) {
        if (controller != null) {
            return ZoneOffset.ofTotalSeconds(controller.getTimezoneOffset() / 1000);
        }
        return ZoneId.systemDefault();
    }

    /**
     * Compact form from the largest unit down to seconds, e.g. "1h 2m 3s"; under a second the
     * milliseconds, e.g. "250 ms".
     */
    public static String formatDuration(long millis) {
        if (millis < SECOND) {
            return Math.max(millis, 0) + " ms";
        }
        long[] parts = splitDuration(millis);
        String[] units = { "d", "h", "m", "s" };
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] > 0 || text.length() > 0) {
                text.append(text.length() > 0 ? " " : "").append(parts[i]).append(units[i]);
            }
        }
        return text.toString();
    }

    /**
     * Every non-zero unit spelled out, e.g. "1 hour 5 minutes". Under a second this is empty.
     */
    public static String formatDurationFull(long millis) {
        long[] parts = splitDuration(millis);
        String[] units = { "day", "hour", "minute", "second" };
        List<String> words = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] > 0) {
                words.add(parts[i] + " " + units[i] + (parts[i] == 1 ? "" : "s"));
            }
        }
        return StringUtils.join(words, " ");
    }

    /**
     * Only the largest unit, rounded down, e.g. "3 days" or "1 minute".
     */
    public static String formatDurationLargestUnitOnly(long millis) {
        long[] parts = splitDuration(millis);
        String[] units = { "day", "hour", "minute", "second" };
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] > 0 || i == parts.length - 1) {
                return parts[i] + " " + units[i] + (parts[i] == 1 ? "" : "s");
            }
        }
        return "";
    }

    /**
     * Only the largest unit in short form, e.g. "3d", "5m" or, under a second, "250ms".
     */
    public static String formatDurationLargestUnitOnlyShort(long millis) {
        if (millis < SECOND) {
            return Math.max(millis, 0) + "ms";
        }
        long[] parts = splitDuration(millis);
        String[] units = { "d", "h", "m", "s" };
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] > 0) {
                return parts[i] + units[i];
            }
        }
        return "";
    }

    /**
     * Days, hours, minutes and seconds of a non-negative duration.
     */
    private static long[] splitDuration(long millis) {
        long rest = Math.max(millis, 0);
        long days = rest / DAY;
        rest %= DAY;
        long hours = rest / HOUR;
        rest %= HOUR;
        long minutes = rest / MINUTE;
        rest %= MINUTE;
        return new long[] { days, hours, minutes, rest / SECOND };
    }

    /**
     * Large counts with one decimal and a suffix, e.g. 1250 gives "1.3K" and 3000000 gives "3M".
     */
    public static String formatNumericLargestUnitOnly(long value) {
        String[] suffixes = { "K", "M", "B", "T" };
        double scaled = value;
        int index = -1;
        while (Math.abs(scaled) >= 999.95 && index < suffixes.length - 1) {
            scaled /= 1000;
            index++;
        }
        if (index < 0) {
            return String.valueOf(value);
        }
        String number = String.format(Locale.US, "%.1f", scaled);
        return StringUtils.removeEnd(number, ".0") + suffixes[index];
    }

    public static String formatFileSize(long bytes) {
        return FileUtils.byteCountToDisplaySize(bytes);
    }

    /**
     * A monitor type as a label: the camel-case words split and capitalized, so "batchError" shows
     * as "Batch Error".
     */
    public static String formatMonitorType(String type) {
        if (type == null) {
            return null;
        }
        List<String> words = new ArrayList<>();
        for (String word : StringUtils.splitByCharacterTypeCamelCase(type)) {
            if (StringUtils.isNotBlank(word)) {
                words.add(StringUtils.capitalize(word.trim()));
            }
        }
        return StringUtils.join(words, " ");
    }

    /* Buttons */

    public static Button createPrimaryButton(String caption) {
        return createPrimaryButton(caption, true);
    }

    /**
     * With enterShortcut the Enter key clicks the button.
     */
    public static Button createPrimaryButton(String caption, boolean enterShortcut) {
        Button button = new Button(caption);
        button.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        if (enterShortcut) {
            button.addClickShortcut(Key.ENTER);
        }
        return button;
    }

    public static Button createPrimaryButton(String caption, ComponentEventListener<ClickEvent<Button>> listener) {
        return createPrimaryButton(caption, listener, true);
    }

    public static Button createPrimaryButton(String caption, ComponentEventListener<ClickEvent<Button>> listener,
            boolean enterShortcut) {
        Button button = createPrimaryButton(caption, enterShortcut);
        button.addClickListener(listener);
        return button;
    }

    public static Button createLinkButton(String caption) {
        Button button = new Button(caption);
        button.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
        button.addClassName("link-button");
        return button;
    }

    public static Button createLinkButton(String caption, ComponentEventListener<ClickEvent<Button>> listener) {
        return createLinkButton(caption, null, listener);
    }

    public static Button createLinkButton(String caption, Icon icon, ComponentEventListener<ClickEvent<Button>> listener) {
        Button button = createLinkButton(caption);
        if (icon != null) {
            button.setIcon(icon);
        }
        if (listener != null) {
            button.addClickListener(listener);
        }
        return button;
    }

    public static Button createIconButton(VaadinIcon icon) {
        Button button = new Button(new Icon(icon));
        button.addThemeVariants(ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_TERTIARY);
        return button;
    }

    /**
     * A button showing the image found at the icon path below the context path.
     */
    public static Button createIconButton(String contextPath, String iconPath) {
        Image image = createImage(contextPath, iconPath);
        image.setWidth("16px");
        image.setHeight("16px");
        Button button = new Button(image);
        button.addThemeVariants(ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_TERTIARY);
        return button;
    }

    /* Images and icons */

    public static Image createImage(String contextPath, String path) {
        return new Image(StringUtils.defaultString(contextPath) + path, "");
    }

    public static SvgIcon createSvgIcon(String contextPath, String path) {
        return new SvgIcon(StringUtils.defaultString(contextPath) + path);
    }

    /**
     * The database icon of the type, in its dark variant under the dark theme.
     */
    public static Image getEndpointIcon(String contextPath, DatabaseType type) {
        String name = type != null ? DatabaseTypes.databaseNameMap.get(type) : null;
        if (name == null) {
            name = type != null ? DatabaseTypes.getMappedDatabaseType(type.getName()) : "unknown";
        }
        UI ui = UI.getCurrent();
        boolean dark = ui != null && ui.getElement().getThemeList().contains("dark");
        Image image = createImage(contextPath, "/icons/databases/" + name + (dark ? "-48x48-dark.png" : "-48x48.png"));
        image.setWidth("24px");
        image.setHeight("24px");
        return image;
    }

    /**
     * The endpoint's icon and id. A header row shows a larger icon with the type name below the
     * id.
     */
    public static HorizontalLayout getEndpointLayout(ConsoleController controller, ConfigCanvasEndpoint endpoint,
            boolean isHeader) {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        if (endpoint == null) {
            return layout;
        }
        if (endpoint.getType() != null) {
            Image icon = getEndpointIcon(controller.getContextPath(), endpoint.getType());
            String size = isHeader ? "48px" : "24px";
            icon.setWidth(size);
            icon.setHeight(size);
            layout.add(icon);
        }
        Span idSpan = new Span(endpoint.getId());
        if (isHeader) {
            idSpan.getStyle().set("font-size", "var(--lumo-font-size-l)").set("font-weight", "600");
            VerticalLayout idLayout = new VerticalLayout(idSpan);
            idLayout.setPadding(false);
            idLayout.setSpacing(false);
            if (endpoint.getType() != null) {
                Span typeSpan = new Span(endpoint.getType().getName());
                typeSpan.addClassName("less-contrast");
                idLayout.add(typeSpan);
            }
            layout.add(idLayout);
        } else {
            layout.add(idSpan);
        }
        return layout;
    }

    public static Icon getDropdownIcon() {
        Icon icon = new Icon(VaadinIcon.CHEVRON_DOWN_SMALL);
        icon.setSize("16px");
        return icon;
    }

    /**
     * A turning ring of the given size; the "spinner" class of the theme animates it.
     */
    public static Div getSpinnerIcon(String size, String color) {
        Div spinner = new Div();
        spinner.addClassName("spinner");
        spinner.getStyle().set("width", size).set("height", size).set("min-width", size)
                .set("box-sizing", "border-box").set("border-radius", "50%")
                .set("border", "3px solid var(--lumo-contrast-10pct)").set("color", color)
                .set("border-top-color", "currentColor");
        return spinner;
    }

    /* Widgets */

    public static Span createSubHeader(ConsoleController controller, String text) {
        Span header = new Span(controller != null ? controller.getMessage(text) : text);
        header.addClassName("sub-header");
        header.getStyle().set("font-size", "var(--lumo-font-size-l)").set("font-weight", "600");
        return header;
    }

    public static TextField createSearchField() {
        TextField searchField = new TextField();
        searchField.setPlaceholder("Search");
        searchField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
        searchField.setClearButtonVisible(true);
        searchField.setValueChangeMode(ValueChangeMode.LAZY);
        return searchField;
    }

    public static AceEditor createAceEditor() {
        AceEditor editor = new AceEditor();
        editor.setWidthFull();
        return editor;
    }

    public static Span createCountLayout(ConsoleController controller, String format, int count) {
        return createCountLayout(controller, format, count, 0, 0);
    }

    /**
     * A count line from an HTML format holding one %d, made plural when the count isn't 1, with
     * the numbers added and removed after it, e.g. "<b>3</b> tables (+1, -2)".
     */
    public static Span createCountLayout(ConsoleController controller, String format, int count, int added,
            int removed) {
        String text = controller.getMessage(format + (count == 1 ? "" : "s"), count);
        List<String> changes = new ArrayList<>();
        if (added > 0) {
            changes.add("<span style=\"color:var(--lumo-success-text-color)\">+" + added + "</span>");
        }
        if (removed > 0) {
            changes.add("<span style=\"color:var(--lumo-error-text-color)\">-" + removed + "</span>");
        }
        if (!changes.isEmpty()) {
            text += " (" + StringUtils.join(changes, ", ") + ")";
        }
        Span span = new Span();
        span.getElement().setProperty("innerHTML", text);
        return span;
    }

    /**
     * The items as badges of the given theme ("success", "error" or none), at most maxItems of
     * them, followed by the number of items left out.
     */
    public static FlexLayout createItemLayout(ConsoleController controller, List<String> items, String theme,
            int maxItems) {
        FlexLayout layout = new FlexLayout();
        layout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        layout.getStyle().set("gap", "4px");
        layout.setWidthFull();
        int shown = 0;
        for (String item : items) {
            if (shown >= maxItems) {
                layout.add(new Span(controller.getMessage("and %d more", items.size() - shown)));
                break;
            }
            Span badge = new Span(item);
            badge.getElement().getThemeList().add(theme == null ? "badge" : "badge " + theme);
            layout.add(badge);
            shown++;
        }
        return layout;
    }

    /**
     * A block naming the link from the source to the target endpoint, with the content below.
     */
    public static VerticalLayout createLinkLayout(ConsoleController controller, ConfigCanvasEndpoint sourceEndpoint,
            ConfigCanvasEndpoint targetEndpoint, Component content) {
        Icon arrow = new Icon(VaadinIcon.ARROW_RIGHT);
        arrow.setSize("16px");
        HorizontalLayout linkHeader = new HorizontalLayout(getEndpointLayout(controller, sourceEndpoint, false), arrow,
                getEndpointLayout(controller, targetEndpoint, false));
        linkHeader.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        VerticalLayout layout = new VerticalLayout(linkHeader, content);
        layout.setPadding(false);
        layout.addClassName("thin-border");
        return layout;
    }

    public static Span getErrorSpan() {
        Span span = new Span();
        span.getStyle().set("color", "var(--lumo-error-text-color)").set("font-size", "var(--lumo-font-size-s)");
        return span;
    }

    /**
     * Marks the field invalid and writes the binder's message into the span, or clears both.
     */
    public static BindingValidationStatusHandler getValidationHandler(HasValidation field, Span errorSpan) {
        return status -> {
            boolean error = status.isError();
            field.setInvalid(error);
            errorSpan.setText(error ? status.getMessage().orElse("") : "");
        };
    }

    /* Help */

    /**
     * True when the user guide is bundled with the console.
     */
    public static boolean hasHelpHtml() {
        return getHelpDocument() != null;
    }

    /**
     * The HTML of the guide's section with the given id. Without advanced, the section's nested
     * subsections are left out. Null when there is no guide or no such section.
     */
    public static String getHelpHtml(String section, boolean advanced) {
        Document document = getHelpDocument();
        if (document == null || StringUtils.isBlank(section)) {
            return null;
        }
        Element heading = document.getElementById(section);
        if (heading == null) {
            return null;
        }
        Element sectionElement = heading.parent() != null ? heading.parent().clone() : heading.clone();
        if (!advanced) {
            sectionElement.children().select("div[class~=sect[1-6]]").remove();
        }
        return sectionElement.html();
    }

    public static void passHelpHtmlToConsumer(String section, Consumer<String> consumer, boolean advanced) {
        consumer.accept(getHelpHtml(section, advanced));
    }

    private static synchronized Document getHelpDocument() {
        if (!helpDocumentLoaded) {
            helpDocumentLoaded = true;
            try (InputStream in = openHelpHtml()) {
                if (in != null) {
                    helpDocument = Jsoup.parse(IOUtils.toString(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                log.warn("Failed to read the bundled user guide", e);
            }
        }
        return helpDocument;
    }

    private static InputStream openHelpHtml() throws IOException {
        VaadinServlet servlet = VaadinServlet.getCurrent();
        if (servlet != null) {
            ServletContext context = servlet.getServletContext();
            URL url = context.getResource(HELP_HTML_PATH);
            if (url != null) {
                return url.openStream();
            }
        }
        return ButtonFactory.class.getResourceAsStream("/META-INF/resources" + HELP_HTML_PATH);
    }

    /* Other */

    /**
     * Gson for the JSON details of monitor events. Dates travel as epoch milliseconds so that event
     * times keep their exact value; text dates from a plain Gson are read too.
     */
    public static Gson getMonitorEventGson() {
        return new GsonBuilder().registerTypeAdapter(Date.class, new DateAdapter()).create();
    }

    static class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

        @Override
        public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
            return new JsonPrimitive(date.getTime());
        }

        @Override
        public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context)
                throws JsonParseException {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                return new Date(primitive.getAsLong());
            }
            try {
                return DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US)
                        .parse(primitive.getAsString());
            } catch (ParseException e) {
                throw new JsonParseException(e);
            }
        }
    }

    /**
     * Runs the command with the UI's session locked, and skips it when the UI is gone.
     */
    public static void securelyAccessUI(UI ui, Command command) {
        if (ui == null || !ui.isAttached()) {
            return;
        }
        try {
            ui.access(command);
        } catch (UIDetachedException e) {
            log.debug("The UI was detached before it could be updated");
        }
    }

    public static void notifySyncTriggersLockNotAcquired(Lock lock) {
        if (lock != null && lock.getLockingServerId() != null) {
            CommonUiUtils.notify("Triggers were not synchronized",
                    String.format("The sync triggers lock is held by %s since %s. Try again once it is released.",
                            lock.getLockingServerId(), formatDateTime(lock.getLockTime())));
        } else {
            CommonUiUtils.notify("Triggers were not synchronized",
                    "The sync triggers lock could not be acquired. Try again later.");
        }
    }

    public static void restartSymmetric(ConsoleController controller, String reason) {
        String userId = controller.getConsoleUser() != null ? controller.getConsoleUser().getUserId() : null;
        restartSymmetric(controller.getSymmetricEngine(), userId, reason);
    }

    /**
     * Ends the process so that the service wrapper starts it again. The exit waits a moment so the
     * current request can answer first.
     */
    public static void restartSymmetric(ISymmetricEngine engine, String userId, String reason) {
        log.info("Restart requested by {} from {} for engine {}", userId, reason,
                engine != null ? engine.getEngineName() : null);
        Thread exitThread = new Thread(() -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            System.exit(0);
        }, "console-restart");
        exitThread.setDaemon(true);
        exitThread.start();
    }

    public static List<String> toChannelIdList(List<NodeChannel> nodeChannels) {
        return ChannelListScroller.getChannelIds(nodeChannels);
    }

    /**
     * The channels the console lists. The same channels carry incoming and outgoing batches, so
     * every display type gets the visible channel list.
     */
    public static List<String> getConsoleDisplayChannelIds(ISymmetricEngine engine, DisplayType type) {
        return ChannelListScroller.getVisibleChannelIds(engine);
    }

}
