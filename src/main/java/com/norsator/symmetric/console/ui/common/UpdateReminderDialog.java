/*
 * Prompts the console user about a newer available version, offering a download link and a choice
 * of when to be reminded again. The constructor reads the user's settings to preselect the stored
 * reminder interval and to note whether the announced version differs from the one last stored.
 * Dismiss writes the chosen interval, the current time and the announced version back to those
 * settings and closes the dialog. Callers read the outcome through the getters, and
 * getLastReminded parses the stored time again.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.service.IProConsoleService;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.service.IUpdateService;

public class UpdateReminderDialog extends Dialog {
    private IProConsoleService consoleService;
    private IUpdateService updateService;
    private ConsoleController controller;
    private long reminderInterval;
    private String latestVersion;
    private H3 message;
    boolean hasNewestVersionChanged = false;
    /**
     * Labels shown in the interval selector; each is mapped to a duration in milliseconds below.
     */
    private final static String[] ITEMS = { "Tomorrow", "Next Week", "Next Month", "in 6 Months", "Never" };

    private static final long serialVersionUID = 1L;

    public UpdateReminderDialog(ConsoleController controller) {
        this.controller = controller;
        this.consoleService = controller.getProConsoleService();
        this.updateService = controller.getSymmetricEngine().getUpdateService();
        TypedProperties settings = consoleService.getSettings(controller.getConsoleUser().getUserId());

        VerticalLayout updateReminderLayout = new VerticalLayout();
        HorizontalLayout textLayout = new HorizontalLayout();
        HorizontalLayout comboBoxLayout = new HorizontalLayout();
        
        message = new H3("");
        latestVersion = updateService.getLatestVersion();
        message.getElement().setProperty("innerHTML", 
                String.format("<b>SymmetricDS version <span style=\"color:%s;\">%s</span> is now available!</b>", "#ef8030", latestVersion));
        textLayout.add(message);
        textLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, message);
        
        // A missing stored version compares unequal, so a first showing also counts as changed.
        if (!latestVersion.equalsIgnoreCase(settings.get("pro.console.newest.version"))) {
            hasNewestVersionChanged = true;
        }
        
        // Durations are in milliseconds: a day is 86,400,000 and a month is taken as 28 days. Six
        // months is 6 × 28 = 168 days, or 14,515,200,000, which needs long arithmetic from the
        // first factor. Never is -1.
        Map<String, Long> stringToTimeMap = new HashMap<>();
        int j = 0;
        stringToTimeMap.put(ITEMS[j++], 1000 * 60 * 60 * 24L); // 1 day
        stringToTimeMap.put(ITEMS[j++], 1000 * 60 * 60 * 24 * 7L); // 1 week
        stringToTimeMap.put(ITEMS[j++], 1000 * 60 * 60 * 24 * 28L); // 28 days
        stringToTimeMap.put(ITEMS[j++], 1000L * 60 * 60 * 24 * 28 * 6); // 6 months
        stringToTimeMap.put(ITEMS[j++], -1L);
        List<String> itemList = new ArrayList<>();
        for (int i = 0; i < ITEMS.length; i++) {
            itemList.add(ITEMS[i]);
        }
        
        // With no stored interval yet, the default is one week, as in RemindLaterDialog. A
        // non-numeric value makes the constructor throw NumberFormatException.
        reminderInterval = settings.getLong("pro.console.remind.interval", stringToTimeMap.get(ITEMS[1]));
        // "Later" keeps the stored interval when it matches none of the listed items
        itemList.add("Later");
        String selectedItem = "Later";
        // Selects the item whose duration equals the stored interval and drops "Later" from the
        // choices. A stored 3 days (259,200,000) matches none, so "Later" stays selected.
        for (String item: ITEMS) {
            if (stringToTimeMap.get(item).equals(reminderInterval)) {
                selectedItem = item;
                itemList.remove("Later");
            }
        }
        
        Select<String> remindIntervalField = new Select<>();
        remindIntervalField.setItems(itemList);
        remindIntervalField.setWidth("140px");
        remindIntervalField.setValue(selectedItem);
        remindIntervalField.setEmptySelectionAllowed(false);
        
        Anchor download = new Anchor();
        download.setHref(updateService.getDownloadUrl());
        download.setTarget("_blank");
        download.add(new Button("Download"));
        
        Button dismiss = new Button("Dismiss", (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            String string = remindIntervalField.getValue();
            if (!string.equalsIgnoreCase("Later")) {
                reminderInterval = stringToTimeMap.get(string);
            }
            // Settings are read again, so the saved values land on the user's settings as they
            // stand at dismissal rather than on the copy read when the dialog opened.
            TypedProperties newSettings = consoleService.getSettings(controller.getConsoleUser().getUserId());
            newSettings.setProperty("pro.console.remind.interval", reminderInterval);
            // Stored in Date.toString format, which getLastReminded parses back with the matching
            // US-locale pattern.
            newSettings.setProperty("pro.console.last.remind.time", new Date().toString());
            newSettings.setProperty("pro.console.newest.version", latestVersion);
            consoleService.saveSettings(newSettings, controller.getConsoleUser().getUserId());
            close();
        });
        
        Span nextRemind = new Span("Remind me again:");
        comboBoxLayout.add(nextRemind);
        comboBoxLayout.add(remindIntervalField);
        comboBoxLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, nextRemind, remindIntervalField);
        
        updateReminderLayout.setHeight("150px");
        updateReminderLayout.setWidth("400px");
        updateReminderLayout.add(textLayout);
        updateReminderLayout.add(comboBoxLayout);
        updateReminderLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, textLayout, comboBoxLayout);
        add(updateReminderLayout);
        getFooter().add(download, dismiss);
    }

    public long getReminderInterval() {
        return reminderInterval;
    }

    /**
     * True when the announced latest version differs, ignoring case, from the stored one.
     */
    public boolean hasLatestVersionChanged() {
        return hasNewestVersionChanged;
    }
    
    /**
     * Milliseconds since the epoch of the last dismissal, or 0 when the setting is missing or does
     * not parse.
     */
    public long getLastReminded() {
        TypedProperties settings = consoleService.getSettings(controller.getConsoleUser().getUserId());
        DateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        long value = 0;
        try {
            String date = settings.get("pro.console.last.remind.time");
            value = format.parse(date).getTime();
        } catch (Exception e) { }
        return value;
    }
}
