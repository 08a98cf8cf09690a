/*
 * Reminder dialog for an approaching license expiry. It supplies the message template and the
 * settings keys that hold the last reminder time and the reminder interval. The base dialog is
 * given the milliseconds left until expiry.
 */
package com.norsator.symmetric.console.ui.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.norsator.properties.TypedProperties;

public class LicenseExpireReminder extends RemindLaterDialog {

    private static final long serialVersionUID = 1L;
    
    public LicenseExpireReminder(ConsoleController controller, long msUntilExpiration) {
        super(controller, msUntilExpiration);
    }



    @Override
    String getReminderMessage() {
        // Template with four arguments in order: day count, plural suffix, hour count and plural
        // suffix.
        return "<b>Your license will expire in %d day%s and %d hour%s.</b>";
    }

    @Override
    public long getLastRemindTime(TypedProperties settings) {
 
        // Matches the text form of java.util.Date.toString(), so a stored value must be in that
        // form to be read back. Day and month names follow the default locale.
        DateFormat format = new SimpleDateFormat(
                "EEE MMM dd HH:mm:ss zzz yyyy");

        long result = 0;

        // A missing key gives a null string, and any parse failure is swallowed, so both return 0,
        // the epoch.
        try {
            String str = settings.get("license.expire.last.remind.time");
            result = format.parse(str).getTime();
        } catch (Exception e) {
        }

        return result;
    }

    
    @Override
    void setLastRemindTime(TypedProperties settings, String value) {
        settings.setProperty("license.expire.last.remind.time", value);
    }



    @Override
    String getLastRemindInterval(TypedProperties settings) {
        return settings.get("license.expire.remind.interval");
    }

    
    @Override
    void setLastRemindInterval(TypedProperties settings, long value) {
        settings.setProperty("license.expire.remind.interval", value);
    }

    
    
}
