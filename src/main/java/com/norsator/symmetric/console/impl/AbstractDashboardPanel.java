/*
 * Base Vaadin vertical layout for dashboard panels, plus static helpers the panels share. The
 * constructor styles the panel and nests one content layout that holds the panel body; subclasses
 * supply refresh, reload and engine switching. The static methods pick the channels to display
 * from the engine's configuration and build a header row of icon, title, optional summary and
 * optional trailing component. Others turn byte counts, milliseconds, dates and row counts into
 * short display strings. The duration formatters share one day/hour/minute/second pattern and
 * strip units whose value is zero.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ButtonFactory.DisplayType;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public abstract class AbstractDashboardPanel extends VerticalLayout {
    private static final long serialVersionUID = 1L;

    /**
     * Named after the concrete subclass, because getClass() is evaluated per instance.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected ConsoleController controller;

    protected VerticalLayout contentLayout;

    protected java.util.Timer refreshTimer = null;

    /**
     * Static, so one flag is shared by every panel instance in the JVM rather than held per panel.
     */
    protected static AtomicBoolean started = new AtomicBoolean(false);

    public abstract void refresh();

    public abstract void setEngine(ISymmetricEngine engine);

    public abstract void reload();

    public AbstractDashboardPanel(String title, ConsoleController controller) {
        this.controller = controller;
        addClassName("dashboard_vertical_layout");
        addClassName("col-md-12");
        addClassName("mb-2");
        setPadding(false);
        setSpacing(false);
        // Panel content goes in this nested layout, which carries its own style class; the
        // padding-free outer layout only wraps it.
        contentLayout = new VerticalLayout();
        contentLayout.addClassName("dashboard_panel_content");
        add(contentLayout);
    }

    /**
     * Copies the console display channel ids into a hash set, which drops duplicates but loses the
     * list order.
     */
    public static Set<String> getDisplayChannelIds(ISymmetricEngine engine,
            DisplayType type) {
        Set<String> channels = new HashSet<String>();
        channels.addAll(ButtonFactory.getConsoleDisplayChannelIds(engine, type));
        return channels;
    }

    /**
     * Keeps every configured channel id except config, system and heartbeat, in the order the
     * configuration map's values iterate.
     */
    public static List<String> getNonSystemChannelIds(ISymmetricEngine engine) {
        List<String> channels = new ArrayList<String>();
        for (Channel channel : engine.getConfigurationService()
                .getChannels(false).values()) {
            if (!channel.getChannelId().equals("config")
                    && !channel.getChannelId().equals("system")
                    && !channel.getChannelId()
                            .equals("heartbeat")) {
                channels.add(channel.getChannelId());
            }
        }
        return channels;
    }

    /**
     * Resolves each display channel id to its Channel, keeping the id list order and skipping ids
     * for which the configuration service returns null.
     */
    public static List<Channel> getDisplayChannels(ISymmetricEngine engine,
            DisplayType type) {
        List<String> channelIds = ButtonFactory
                .getConsoleDisplayChannelIds(engine, type);
        List<Channel> channels = new ArrayList<Channel>();
        for (String channelId : channelIds) {
            Channel channel = engine.getConfigurationService().getChannel(channelId);
            if(channel != null) {
                channels.add(channel);
            }
        }
        return channels;
    }

    /**
     * Same header with no trailing component.
     */
    public static HorizontalLayout createInfoHeader(String label, Span summarySpan, Icon headerIcon) {
        return createInfoHeader(label, summarySpan, headerIcon,null);
    }
    
    /**
     * Lays out the icon, then a column with the title above the optional summary, then the
     * optional component. The column gets flex-grow 1, so it takes the width left over after the
     * icon and the component, and the component is centered vertically. setClassName replaces any
     * classes already on the passed icon and summary.
     */
    public static HorizontalLayout createInfoHeader(String label, Span summarySpan, Icon headerIcon, Component layout) {

        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.addClassName("info-header-layout");

        headerIcon.setClassName("info-header-icon");

        Span headerSpan = new Span(label);
        headerSpan.setClassName("info-header");
        headerLayout.add(headerIcon);
        headerLayout.setWidthFull();

        VerticalLayout headerMessages = new VerticalLayout();
        headerMessages.setMargin(false);
        headerMessages.setSpacing(false);
        headerMessages.setPadding(false);

        headerMessages.add(headerSpan);
        if(summarySpan != null) {
            summarySpan.setClassName("info-header-summary");
            summarySpan.setWidthFull();
            summarySpan.getElement().setAttribute("theme", "font-size-s");
            headerMessages.add(summarySpan);
        }
        // Clearing the fixed width leaves the column's size to the flex grow set below.
        headerMessages.setWidth(null);

        headerLayout.add(headerMessages);
        headerLayout.setFlexGrow(1, headerMessages);

        if (layout != null) {
            headerLayout.add(layout);
            headerLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER,layout);
        }

        headerSpan.setWidth(null);

        return headerLayout;
    }

    /**
     * Scales by the largest power of the unit not above the value and prints one decimal. For
     * example, 1536 in binary gives exp 1, prefix Ki and 1536/1024 = 1.5, so "1.5 KiB"; 1500 in SI
     * gives "1.5 kB". Values below the unit, including negatives, print as plain bytes.
     */
    public static String formatBytes(long bytes, boolean si) {

        int unit = si ? 1000 : 1024;

        if (bytes < unit) return bytes + " B";

                // Floor of the logarithm in base unit; exp is at least 1 here because bytes is at
                // least unit.
                int exp = (int) (Math.log(bytes) / Math.log(unit));

        // exp - 1 indexes the prefix letter because exp 1 means kilo; binary mode appends the i.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)
                + (si ? "" : "i");

        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Formats the span from source to source + toMillis as days, hours, minutes and seconds. A
     * null source gives an empty string and zero gives "0". A negative offset is clamped to a zero
     * period, which shows as " < 1s ".
     */
    public static String formatTimeAfter(Date source, long toMillis) {
        if(source == null) { return ""; }
        if (toMillis == 0) {
            return "0";
        } else {
            String duration = null;
            Date target = new Date(source.getTime() + toMillis);
            //this function is meant to display time after something, so never return  minus
            duration = DurationFormatUtils.formatPeriod(source.getTime(),
                    (target.getTime() >= source.getTime() ? target.getTime() : source.getTime()),
                " d 'd ' H 'h ' m 'm ' s 's'");
            // Each replaceOnce drops the first zero-valued unit of its kind; when all four are
            // zero, only whitespace is left and the " < 1s " fallback is returned.
            duration = Strings.CS.replaceOnce(duration, " 0 d", "");
            duration = Strings.CS.replaceOnce(duration, " 0 h", "");
            duration = Strings.CS.replaceOnce(duration, " 0 m", "");
            duration = Strings.CS.replaceOnce(duration, " 0 s", "");
            return duration.trim().length() == 0 ? " < 1s " : duration;
        }
    }

    /**
     * Works like formatTimeAfter but takes a plain millisecond count. Negatives are clamped to 0
     * and so yield " < 1s ", while exactly 0 yields "0".
     */
    public static String formatDuration(long toMillis) {
        if (toMillis == 0) {
            return "0";
        } else {
            String duration = null;
            duration = DurationFormatUtils.formatDuration(
                    toMillis > 0 ? toMillis : 0, " d 'd ' H 'h ' m 'm ' s 's'");
            duration = Strings.CS.replaceOnce(duration, " 0 d", "");
            duration = Strings.CS.replaceOnce(duration, " 0 h", "");
            duration = Strings.CS.replaceOnce(duration, " 0 m", "");
            duration = Strings.CS.replaceOnce(duration, " 0 s", "");
            return duration.trim().length() == 0 ? " < 1s " : duration;
        }
    }

    /**
     * Gives the elapsed time from source to target with zero units dropped. A target before source
     * is clamped to a zero period, and a null date on either side gives an empty string.
     */
    public static String formatTimeBetween(Date source, Date target) {
        if(source == null || target == null) { return ""; }
        String duration = DurationFormatUtils.formatPeriod(source.getTime(),
                (target.getTime() >= source.getTime() ? target.getTime() : source.getTime()),
                " d 'd ' H 'h ' m 'm ' s 's'");
        duration = Strings.CS.replaceOnce(duration, " 0 d", "");
        duration = Strings.CS.replaceOnce(duration, " 0 h", "");
        duration = Strings.CS.replaceOnce(duration, " 0 m", "");
        duration = Strings.CS.replaceOnce(duration, " 0 s", "");
        return duration.trim().length() == 0 ? " < 1s " : duration;
    }

    public static String formatDateTime(java.util.Date source) {
        return formatRelativeTime(source, new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss"));
    }

    public static String formatDate(java.util.Date source) {
        return formatRelativeTime(source, new java.text.SimpleDateFormat("MM/dd/yyyy"));
    }

    /**
     * Dates more than a day before now are shown in the given pattern; newer ones show the elapsed
     * time ending in "ago". Seconds are not stripped here, so a date a few milliseconds old still
     * shows its zero seconds, and a future date is clamped to zero elapsed time.
     */
    public static String formatRelativeTime(java.util.Date source, java.text.SimpleDateFormat sdf) {
        String duration = "";
        if(source == null) { return duration; }
        Date target = new java.util.Date();
        // older than one day shows the formatted date, otherwise the elapsed time
        if(target.getTime()-source.getTime() > DateUtils.MILLIS_PER_DAY) {
            duration = sdf.format(source);
        } else {
            duration = DurationFormatUtils.formatPeriod(source.getTime(),
                    (target.getTime() >= source.getTime() ? target.getTime() : source.getTime()),
                " d 'd ' H 'h ' m 'm ' s 's ago'");
            duration = Strings.CS.replaceOnce(duration, " 0 d", "");
            duration = Strings.CS.replaceOnce(duration, " 0 h", "");
            duration = Strings.CS.replaceOnce(duration, " 0 m", "");
        }
        return duration.trim().length() == 0 ? " < 1s " : duration;
    }

    /**
     * Gives rows per second over the span, and no rows gives "0". Equal start and end are treated
     * as one millisecond, so 5 rows give "5000". Otherwise the count per millisecond and its
     * product with 1000 are each rounded to two significant digits: 500 rows over 3000 ms gives
     * 0.1666… → 0.17 → "170", and 1234 rows over 1000 ms gives 1.2 → "1200". Any arithmetic or
     * formatting exception gives "err".
     */
    public static String calculateRate(long dataCount, Date startDate, Date endDate) {
        String value = "0";
        if (dataCount > 0) {
            if (startDate.getTime() == endDate.getTime()) {
                return Long.toString(dataCount*1000);
            } else {
                //count/milliseconds * milliseconds/seconds
                try {
                    BigDecimal count = new BigDecimal(dataCount);
                    BigDecimal processingTime = new BigDecimal(endDate.getTime()-startDate.getTime());
                    MathContext mc = new MathContext(2, RoundingMode.HALF_UP);
                    DecimalFormat format = new DecimalFormat("#.##");
                    value = format.format(count.divide(processingTime, mc).multiply(new BigDecimal(1000), mc));
                } catch (Exception ex) {
                    value = "err";
                }
            }
        }
        return value;
    }
}
