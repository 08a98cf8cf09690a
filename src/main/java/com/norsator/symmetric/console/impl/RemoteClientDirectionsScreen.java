/*
 * Shows the steps for setting up a remote node, along with a read-only registration URL and a
 * button that copies it to the clipboard. The Next step leads to OpenRegistrationScreen, passing
 * the same settings object on.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;

import java.util.Collection;

import org.norsator.symmetric.ISymmetricEngine;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class RemoteClientDirectionsScreen extends BaseWizardScreen implements WizardScreen {

    private static final long serialVersionUID = 1L;

    HorizontalLayout urlRow = new HorizontalLayout();

    public RemoteClientDirectionsScreen(ConnectDatabaseWizard connectDatabaseWizard,             
            ConsoleController controller, WizardSettings properties) {

        super(controller, 
                "Remote Node Setup Instructions",
                "<ol><li>Install SymmetricDS on the remote machine.</li>" +
                "<li>Open the web console for the remote machine and select \"Join existing replication\".</li>" +
                "<li>When prompted during setup, use the following Registration URL:</li></ol> ",
                properties);        

        this.setConnectWizard(connectDatabaseWizard);
        
        // Every engine is checked, so when several are registration servers the last one's sync
        // URL wins; when none is, the field stays empty.
        Collection<ISymmetricEngine> engines = controller.getSymmetricEngines();
        String syncUrl = "";
        for (ISymmetricEngine engine : engines) {
            if(engine.getNodeService().isRegistrationServer()) {
                syncUrl = engine.getParameterService().getSyncUrl();
            }
        }
        TextField regUrl = new TextField();
        regUrl.setWidth("500px");
        regUrl.setReadOnly(true);
        regUrl.setValue(syncUrl);
        // The copy runs in the browser: a temporary textarea gets the value, is selected, is
        // copied with execCommand and is then removed. The URL is passed as the $0 argument rather
        // than built into the script text.
        Button copyButton = new Button(new Icon(VaadinIcon.COPY), event -> {
            UI.getCurrent().getPage().executeJs("const textarea = document.createElement(\"textarea\");"
                    + "textarea.value = $0;"
                    + "document.body.appendChild(textarea);"
                    + "textarea.select();"
                    + "document.execCommand(\"copy\");"
                    + "document.body.removeChild(textarea);", regUrl.getValue());
        });
        urlRow.add(regUrl, copyButton);
        add(urlRow);
        // Centres the URL row horizontally within the screen's layout.
        setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, urlRow);
    }

    @Override
    public WizardScreen getNextStep() { 
        // The same settings object is handed on, so the registration screen writes its choices
        // into it.
        return new OpenRegistrationScreen(getConnectWizard(), controller, nodeProperties);
    }

    @Override
    public boolean isValid() {
        // Always false, whatever the URL field holds.
        return false;
    }
}
