/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.editor.Editor;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import de.f0rce.ace.AceEditor;

public final class CommonUiUtils {

    static final int NOTIFICATION_DURATION = 5000;

    private CommonUiUtils() {
    }

    public static Notification notify(String message) {
        return notify(null, message, null);
    }

    public static Notification notify(String title, String message) {
        return notify(title, message, null);
    }

    public static Notification notify(String message, Consumer<Boolean> openedCallback) {
        return notify(null, message, openedCallback);
    }

    /**
     * Shows the title and message in the middle of the page. The callback hears true when the
     * notification opens and false when it closes.
     */
    public static Notification notify(String title, String message, Consumer<Boolean> openedCallback) {
        String text = StringUtils.isBlank(title) ? StringUtils.defaultString(message)
                : title + (StringUtils.isBlank(message) ? "" : ": " + message);
        Notification notification = new Notification(text, NOTIFICATION_DURATION, Notification.Position.MIDDLE);
        if (openedCallback != null) {
            notification.addOpenedChangeListener(event -> openedCallback.accept(event.isOpened()));
        }
        notification.open();
        return notification;
    }

    public static Notification notifyError() {
        return notifyError("An unexpected error occurred.  Please check the log file for details.");
    }

    public static Notification notifyError(String message) {
        return notifyError(message, null);
    }

    public static Notification notifyError(String message, Consumer<Boolean> openedCallback) {
        Notification notification = notify("Error", message, openedCallback);
        notification.addThemeVariants(NotificationVariant.LUMO_ERROR);
        return notification;
    }

    /**
     * A blank filter lets every value through; otherwise the value must contain the filter,
     * ignoring case.
     */
    public static boolean isFilteredOut(String value, String filter) {
        if (StringUtils.isBlank(filter)) {
            return false;
        }
        return value == null || !value.toLowerCase().contains(filter.toLowerCase());
    }

    /**
     * A double click edits the row, Enter saves and Escape cancels.
     */
    public static <T> void configureEditor(Grid<T> grid) {
        Editor<T> editor = grid.getEditor();
        grid.addItemDoubleClickListener(event -> {
            if (event.getItem() != null) {
                if (editor.isOpen()) {
                    editor.cancel();
                }
                editor.editItem(event.getItem());
            }
        });
        Shortcuts.addShortcutListener(grid, () -> {
            if (editor.isOpen()) {
                if (editor.isBuffered()) {
                    editor.save();
                } else {
                    editor.closeEditor();
                }
            }
        }, Key.ENTER).listenOn(grid);
        Shortcuts.addShortcutListener(grid, () -> {
            if (editor.isOpen()) {
                editor.cancel();
            }
        }, Key.ESCAPE).listenOn(grid);
    }

    public static Button createPrimaryButton(String caption) {
        Button button = new Button(caption);
        button.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        return button;
    }

    public static Button createPrimaryButton(String caption, ComponentEventListener<ClickEvent<Button>> listener) {
        Button button = createPrimaryButton(caption);
        button.addClickListener(listener);
        return button;
    }

    public static AceEditor createAceEditor() {
        AceEditor editor = new AceEditor();
        editor.setWidthFull();
        return editor;
    }

    /**
     * For example "1h 2m 3s", or "250 ms" under a second.
     */
    public static String formatDuration(long millis) {
        if (millis < 1000) {
            return Math.max(millis, 0) + " ms";
        }
        long seconds = millis / 1000;
        long[] parts = { seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60 };
        String[] units = { "d", "h", "m", "s" };
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] > 0 || text.length() > 0) {
                text.append(text.length() > 0 ? " " : "").append(parts[i]).append(units[i]);
            }
        }
        return text.toString();
    }
}
