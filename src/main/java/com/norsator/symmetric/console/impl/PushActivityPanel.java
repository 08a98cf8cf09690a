/*
 * A panel listing the nodes this node pushes to. It lists only push communication, and adds file
 * pushes when the file.sync.enable parameter is on.
 */
package com.norsator.symmetric.console.impl;

import org.norsator.symmetric.model.NodeCommunication.CommunicationType;

import com.norsator.symmetric.console.ui.common.ConsoleController;

public class PushActivityPanel extends AbstractCommunicationPanel {

    private static final long serialVersionUID = 1L;

    private static final CommunicationType[] pushTypes = {CommunicationType.PUSH};
    private static final CommunicationType[] pushAndFilePushTypes = {CommunicationType.PUSH, CommunicationType.FILE_PUSH};
    
    public PushActivityPanel(ConsoleController controller) {
        super(controller, "Lists information about nodes that are to be pushed to by this node.");
    }

    @Override
    public String getTitleKey() {
        return "Push Activity";
    }

    @Override
    protected CommunicationType[] getCommunicationTypes() {
        // The parameter is read on every call, so a change to it applies the next time the types
        // are requested.
        if (controller.getSymmetricEngine().getParameterService().is("file.sync.enable")) {
            return pushAndFilePushTypes;
        }
        return pushTypes;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_push_threads";
    }

}
