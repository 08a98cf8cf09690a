/*
 * Base for the tabs of a SecurityPanel. It holds the controller and panel plus a refresh command
 * that marks a restart as required and refreshes the panel. Subclasses implement refresh.
 * storeCertificate opens an ImportCertWizard with the certificate bytes, a type from getFileType
 * and that refresh command.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.InputStreamFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.ui.common.ConsoleController;

public abstract class SecurityPanelTab extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected ConsoleController controller;
    protected SecurityPanel securityPanel;
    protected Command refreshCommand;

    /**
     * Every call returns the same ByteArrayInputStream, rewound to its start, so each reader gets
     * the whole content. getBytes uses the default charset.
     */
    class StringStreamFactory implements InputStreamFactory {

        private static final long serialVersionUID = 1L;
        private ByteArrayInputStream inputStream;

        public StringStreamFactory(String data) {
            this.inputStream = new ByteArrayInputStream(data.getBytes());
        }

        @Override
        public InputStream createInputStream() {
            // reset returns to the mark, which for a new ByteArrayInputStream is position 0.
            inputStream.reset();
            return inputStream;
        }
    }

    public SecurityPanelTab(ConsoleController controller, SecurityPanel securityPanel) {
        this.controller = controller;
        this.securityPanel = securityPanel;
        // The intersection cast keeps the command Serializable along with the tab.
        this.refreshCommand = (Command & Serializable) () -> {
            securityPanel.setRestartRequired(true);
            securityPanel.onRefresh();
        };
    }

    public abstract void refresh(Object... args);

    protected String getFileType(String fileName) {
        // The text after the last dot is used, e.g. cert.der gives der and a.b.crt gives crt. A
        // name without a dot gives pem, and a name ending in a dot gives an empty type.
        String fileType = "pem";
        int extIndex = fileName.lastIndexOf(".");
        if (extIndex != -1) {
            fileType = fileName.substring(extIndex + 1);
        }
        return fileType;
    }

    protected void storeCertificate(byte[] certData, String fileType, boolean isPrivate) {
        // Only the constructor is called; the wizard object is not kept.
        new ImportCertWizard(this.controller, certData, fileType, isPrivate, refreshCommand);
    }
}
