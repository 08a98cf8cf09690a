/*
 * Base for a reminder dialog that reports how long remains before something expires and asks when
 * to remind again. Subclasses supply the message format and read and write the last reminder time
 * and interval in the user's settings. The constructor reads the stored interval and offers the
 * stored choice plus only those choices that fit in the remaining time. Dismiss saves the picked
 * interval and the current time through the console service, then closes. Escape and outside
 * clicks are turned off, so the dialog stays open until Dismiss closes it.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.service.IProConsoleService;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.norsator.properties.TypedProperties;

@SuppressWarnings("serial")
public abstract class RemindLaterDialog extends Dialog {
    private static final long serialVersionUID = 1L;

    protected ConsoleController controller;
    protected IProConsoleService consoleService;
    protected long reminderInterval;
    /**
     * Choice labels, matched by position to the intervals put in the map below.
     */
    protected static final String[] ITEMS = {"Tomorrow", "Next Week", "Never"};
    
    public RemindLaterDialog(ConsoleController controller, long msUntilExpiration) {

        this.controller = controller;
        consoleService = controller.getProConsoleService();
        TypedProperties settings = consoleService.getSettings(controller.getConsoleUser().getUserId());
        this.setHeight("250px");
        this.setEnabled(true);
        this.setCloseOnEsc(false);
        this.setCloseOnOutsideClick(false);
        this.setResizable(false);

        VerticalLayout updateReminderLayout = new VerticalLayout();
        HorizontalLayout textLayout = new HorizontalLayout();
        HorizontalLayout comboBoxLayout = new HorizontalLayout();
        
        H3 message = new H3("");
        // Whole days, then leftover whole hours: 90,000,000 ms gives 1 day and 1 hour, and the
        // empty suffix keeps both words singular.
        long days = msUntilExpiration / DateUtils.MILLIS_PER_DAY;
        long hours = (msUntilExpiration % DateUtils.MILLIS_PER_DAY) / DateUtils.MILLIS_PER_HOUR;
        // The subclass format must take days, a plural suffix, hours and a suffix, in that order;
        // the result is set as HTML.
        message.getElement().setProperty("innerHTML", String.format(getReminderMessage(), days, (days == 1) ? "" : "s", hours, (hours == 1) ? "" : "s"));
        textLayout.add(message);
        textLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, message);

        Map<String, Long> stringToTimeMap = new HashMap<String, Long>();
        stringToTimeMap.put(ITEMS[0], DateUtils.MILLIS_PER_DAY);
        // Seven days in milliseconds; -1 marks Never.
        stringToTimeMap.put(ITEMS[1], 604800000L);
        stringToTimeMap.put(ITEMS[2], -1L);
        String reminderIntervalString = getLastRemindInterval(settings);
        if (reminderIntervalString != null) {
            reminderInterval = Long.parseLong(reminderIntervalString);
        } else {
            // With no stored interval the default is a week.
            reminderInterval = 604800000L;
        }
        
        List<String> itemList = new ArrayList<String>();
        String selectedItem = null;
        for (String item : ITEMS) {
            // The stored interval is always listed and selected; any other choice appears only
            // when the remaining time is at least its interval, so Never, at -1, passes for any
            // non-negative time. With three days left and a week stored, Tomorrow, Next Week and
            // Never are listed, and Next Week is selected.
            if (reminderInterval == stringToTimeMap.get(item)) {
                itemList.add(item);
                selectedItem = item;
            } else if (msUntilExpiration >= stringToTimeMap.get(item)) {
                itemList.add(item);
            }
        }
        // A stored interval matching no choice gets a Later entry that stands for keeping that
        // interval.
        if (selectedItem == null) {
            itemList.add(controller.getMessage("Later"));
            selectedItem = controller.getMessage("Later");
        }
        Select<String> remindIntervalField = new Select<String>();
        remindIntervalField.setItems(itemList);
        remindIntervalField.setWidth("130px");
        remindIntervalField.setValue(selectedItem);
        remindIntervalField.setEmptySelectionAllowed(false);

        Button dismiss = new Button("Dismiss",
                (ComponentEventListener<ClickEvent<Button>> & Serializable) (clickEvent -> {
                    String string = remindIntervalField.getValue();
                    // Picking Later keeps the interval read at construction; any other choice maps
                    // to its milliseconds.
                    if (!string.equalsIgnoreCase("Later")) {
                        reminderInterval = stringToTimeMap.get(string);
                    }
                    // Settings are reloaded here rather than reusing those read at construction,
                    // so the save starts from the current stored values.
                    TypedProperties newSettings = consoleService.getSettings(controller.getConsoleUser().getUserId());
                    setLastRemindInterval(newSettings, reminderInterval);
                    setLastRemindTime(newSettings, new Date().toString());
                    consoleService.saveSettings(newSettings, controller.getConsoleUser().getUserId());
                    close();
                }));
        this.getFooter().add(dismiss);
        
        Span nextRemind = new Span("Remind me again:");

        comboBoxLayout.add(nextRemind);
        comboBoxLayout.add(remindIntervalField);
        comboBoxLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, nextRemind, remindIntervalField);

        updateReminderLayout.setHeight("150px");
        updateReminderLayout.setWidth("450px");
        updateReminderLayout.add(textLayout);
        updateReminderLayout.add(comboBoxLayout);
        updateReminderLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, textLayout, comboBoxLayout);

        this.add(updateReminderLayout);
    }

    public long getReminderInterval() {
        return reminderInterval;
    }

    abstract String getReminderMessage();

    abstract public long getLastRemindTime(TypedProperties settings);

    abstract void setLastRemindTime(TypedProperties settings, String lastRemindTime);

    abstract String getLastRemindInterval(TypedProperties settings);

    abstract void setLastRemindInterval(TypedProperties settings, long lastRemindInterval);
}
