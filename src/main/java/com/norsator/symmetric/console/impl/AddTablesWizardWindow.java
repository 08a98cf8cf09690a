/*
 * Wraps the Add Table(s) wizard so that it carries the SetupPanel that opened it, and passes the
 * controller and both mode flags straight to the parent wizard.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;

class AddTablesWizardWindow extends AddTablesWizard {

    private static final long serialVersionUID = 1L;

    final SetupPanel outer;

    AddTablesWizardWindow(final SetupPanel outer, final ConsoleController controller, boolean autoCreateMode, boolean isMissingConfig) {
        super(controller, autoCreateMode, isMissingConfig);
        this.outer = outer;
    }

    @Override
    public void close() {
        super.close();
    }

}
