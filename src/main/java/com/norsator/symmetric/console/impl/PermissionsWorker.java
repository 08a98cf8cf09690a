/*
 * Background job for the permissions dialog: the work phase flags the dialog's results as changed
 * and then runs the endpoint's main and runtime permission checks in that order, and the UI phase
 * redraws the dialog from the updated results.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.WorkerDialog;

class PermissionsWorker implements WorkerDialog.Worker<Object> {
    
    final DatabaseEndpoint endpoint;
    final EndpointScreen.PermissionsDialog dialog;

    PermissionsWorker(final EndpointScreen.PermissionsDialog dialog, final DatabaseEndpoint endpoint) {
        this.dialog = dialog;
        this.endpoint = endpoint;
    }

    @Override
    public Object doWork() {
        dialog.resultsChanged = true;
        endpoint.checkPermissions();
        endpoint.checkRuntimePermissions(); 
        return null;
    }

    @Override
    public void doUI(Object data) {
        dialog.refreshResults();
    }
}
