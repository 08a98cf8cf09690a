/*
 * Keeps a process-wide map from each Vaadin session to its application session in one static map
 * shared by all callers. register and unregister add and remove entries, and getSessions returns a
 * copy that callers can iterate or change without affecting the registry.
 */
package com.norsator.symmetric.console.ui;

import com.norsator.symmetric.console.model.AppSession;
import com.vaadin.flow.server.VaadinSession;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionRegistry implements Serializable {

    private static final long serialVersionUID = 1L;

    private static ConcurrentHashMap<VaadinSession, AppSession> sessions = new ConcurrentHashMap<VaadinSession, AppSession>();

    public static Map<VaadinSession, AppSession> getSessions() {
        return new HashMap<>(sessions);
    }

    public synchronized static void register(VaadinSession session, AppSession appSession) {
        SessionRegistry.sessions.put(session, appSession);
    }

    public synchronized static void unregister(VaadinSession session) {
        SessionRegistry.sessions.remove(session);
    }

}
