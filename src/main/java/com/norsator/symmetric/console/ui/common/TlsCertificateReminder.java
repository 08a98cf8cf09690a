/*
 * Supplies the TLS certificate expiry message for RemindLaterDialog. It also reads and writes the
 * last reminder time and the reminder interval under cert.expire settings keys.
 */
package com.norsator.symmetric.console.ui.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.norsator.properties.TypedProperties;

@SuppressWarnings("serial")
public class TlsCertificateReminder extends RemindLaterDialog {
    private static final long serialVersionUID = 1L;
    
    public TlsCertificateReminder(ConsoleController controller, long msUntilExpiration) {
        super(controller, msUntilExpiration);
    }
    
    @Override
    String getReminderMessage() {
        // Four placeholders: a caller passing 3, "s", 1 and "" would get 3 days and 1 hour.
        return "<b>Your TLS certificate will expire in %d day%s and %d hour%s.</b>";
    }
    
    @Override
    public long getLastRemindTime(TypedProperties settings) {
        // With a US locale, the pattern matches the text of java.util.Date.toString(). Any
        // exception while reading or parsing the setting is swallowed, and 0 is returned.
        DateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        long value = 0;
        try {
            String date = settings.get("cert.expire.last.remind.time");
            value = format.parse(date).getTime();
        } catch (Exception e) {
        };
        
        return value;        
    }

    @Override
    void setLastRemindTime(TypedProperties settings, String value) {
        settings.setProperty("cert.expire.last.remind.time", value);        
    }
    
    @Override
    String getLastRemindInterval(TypedProperties settings) {
        return settings.get("cert.expire.remind.interval");
    }

    @Override
    void setLastRemindInterval(TypedProperties settings, long value) {
        settings.setProperty("cert.expire.remind.interval", value);
    }
    
}
