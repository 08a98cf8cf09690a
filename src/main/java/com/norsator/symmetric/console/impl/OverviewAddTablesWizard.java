/*
 * Variant of the add-tables wizard that refreshes its owning overview screen after closing, so the
 * screen shows the result.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;

class OverviewAddTablesWizard extends AddTablesWizard {

    private static final long serialVersionUID = 1L;

    final OverviewScreen overviewScreen;

    OverviewAddTablesWizard(final OverviewScreen overviewScreen, final ConsoleController controller, boolean autoCreateMode, boolean isMissingConfig) {
        super(controller, autoCreateMode, isMissingConfig);
        this.overviewScreen = overviewScreen;
    }

    @Override
    public void close() {
        super.close();
        overviewScreen.onRefresh();
    }

}
