/*
 * A panel listing the nodes this node pulls from. It lists only pull communication, and adds file
 * pulls when the file.sync.enable parameter is on.
 */
package com.norsator.symmetric.console.impl;

import org.norsator.symmetric.model.NodeCommunication.CommunicationType;

import com.norsator.symmetric.console.ui.common.ConsoleController;

public class PullActivityPanel extends AbstractCommunicationPanel {

    private static final long serialVersionUID = 1L;

    private static final CommunicationType[] pullTypes = {CommunicationType.PULL};
    private static final CommunicationType[] pullAndFilePullTypes = {CommunicationType.PULL, CommunicationType.FILE_PULL};

    public PullActivityPanel(ConsoleController controller) {
        super(controller, "Lists information about nodes that are to be pulled by this node.");
    }

    @Override
    public String getTitleKey() {
        return "Pull Activity";
    }

    @Override
    protected CommunicationType[] getCommunicationTypes() {
        // The parameter is read on every call, so a change to it applies the next time the types
        // are requested.
        if (controller.getSymmetricEngine().getParameterService().is("file.sync.enable")) {
            return pullAndFilePullTypes;
        }
        return pullTypes;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_pull_threads";
    }
    
}
