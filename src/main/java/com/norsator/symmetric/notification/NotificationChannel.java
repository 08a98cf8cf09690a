/*
 * Extension point through which a notification and its monitor events are delivered to one
 * channel.
 */
package com.norsator.symmetric.notification;

import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.Notification;

import java.util.List;

import org.norsator.extension.IExtensionPoint;

public interface NotificationChannel extends IExtensionPoint {

    void publish(Notification notification, List<MonitorEvent> eventList);

    /**
     * Channel key an implementation serves, such as "log".
     */
    String getChannel();

}
