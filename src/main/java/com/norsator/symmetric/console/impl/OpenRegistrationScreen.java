/*
 * Builds the wizard screen where the user either opens registration for one node of a linked group
 * or lets any node register automatically. Two single-item radio groups form an exclusive pair:
 * one shows the form and the Next button, the other hides them and shows Finish. getNextStep
 * validates both binders and copies the chosen group, external ID and, when shown, the sync URL
 * into the shared settings before moving to the schedule screen. The auto.registration parameter
 * sets the starting choice, validity and whether going back is allowed.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.formlayout.FormLayout.FormItem;
import com.vaadin.flow.component.formlayout.FormLayout.ResponsiveStep;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class OpenRegistrationScreen extends BaseWizardScreen implements WizardScreen {

    private static final long serialVersionUID = 1L;

    // Groups this node pushes to; registering one of them needs a sync URL
    private Set<String> pushNodeGroups;

    private Select<String> nodeGroupSelect;

    private TextField externalIdField;

    private TextField syncUrlField;

    private FormItem syncUrlItem;

    private Binder<String> externalIdBinder;

    private Binder<String> syncUrlBinder;

    private RadioButtonGroup<String> autoRegistrationButton;

    public OpenRegistrationScreen(ConnectDatabaseWizard connectDatabaseWizard,
            ConsoleController controller, WizardSettings properties) {

        super(controller, "Open Registration for Node", null, properties);

        this.setConnectWizard(connectDatabaseWizard);

        // Each radio group has exactly one item, so it acts as an on/off toggle that the listeners
        // below pair with autoRegistrationButton.
        RadioButtonGroup<String> specificNodeButton = new RadioButtonGroup<String>();
        specificNodeButton.setItems(controller.getMessage("Allow specific node to register"));
        add(specificNodeButton);
       
        
        FormLayout layout = new FormLayout();
        // A single column from width "0" up, with labels beside their fields at every width.
        layout.setResponsiveSteps(
                new ResponsiveStep("0", 1, ResponsiveStep.LabelsPosition.ASIDE));

        String currentGroupId = controller.getSymmetricEngine().getNodeService().findIdentity()
            .getNodeGroupId();
        List<String> nodeGroups = new ArrayList<String>();
        pushNodeGroups = new HashSet<String>();
        // Gathers every group linked to this node's group in either direction, without duplicates,
        // but counts a group as push only when this group is the source and the action is P.
        // Example: with current group A and links A->B (P), C->A and A->B again, nodeGroups is [B,
        // C] and pushNodeGroups is {B}.
        for (NodeGroupLink link : controller.getSymmetricEngine().getConfigurationService()
            .getNodeGroupLinks(true)) {
            String sourceGroup = link.getSourceNodeGroupId();
            String targetGroup = link.getTargetNodeGroupId();
            if (currentGroupId.equals(sourceGroup)) {
                if (!nodeGroups.contains(targetGroup)) {
                    nodeGroups.add(targetGroup);
                }
                if (link.getDataEventAction().equals(NodeGroupLinkAction.P)) {
                    pushNodeGroups.add(targetGroup);
                }
            } else if (currentGroupId.equals(targetGroup)) {
                if (!nodeGroups.contains(sourceGroup)) {
                    nodeGroups.add(sourceGroup);
                }
            }
        }
        // A null comparator sorts by natural String order, so the groups are listed
        // alphabetically.
        nodeGroups.sort(null);
        nodeGroupSelect = new Select<String>();
        nodeGroupSelect.setItems(nodeGroups);
        nodeGroupSelect.setWidth("14em");
        layout.addFormItem(nodeGroupSelect, controller.getMessage("Node Group:"));
        externalIdField = new TextField();
        externalIdField.setWidth("14em");
        layout.addFormItem(externalIdField, controller.getMessage("External ID:"));
        externalIdBinder = new Binder<String>();
        // The setter only reassigns its own parameter, so this binder just runs the validator;
        // getNextStep reads the value straight from the field.
        externalIdBinder.forField(externalIdField)
                .withValidator(new ExternalIdValidator(controller.getSymmetricEngine()))
                .bind(id -> id, (id, newId) -> id = newId);
        syncUrlField = new TextField();
        syncUrlField.setWidth("24em");
        syncUrlItem = layout.addFormItem(syncUrlField, controller.getMessage("Sync URL:"));
        syncUrlBinder = new Binder<String>();
        syncUrlBinder.forField(syncUrlField).withValidator(url -> {
            if (!syncUrlItem.isVisible()) {
                return true;
            }
            try {
                new URL(url);
                return true;
            } catch (MalformedURLException e) {
                return false;
            }
        }, controller.getMessage("Please enter a valid URL.")).bind(url -> url,
                (url, newUrl) -> url = newUrl);
        // Hiding the row also empties the field, so a URL typed for a push group does not reappear
        // after switching back.
        nodeGroupSelect.addValueChangeListener(event -> {
            if (pushNodeGroups.contains(event.getValue())) {
                syncUrlItem.setVisible(true);
            } else {
                syncUrlItem.setVisible(false);
                syncUrlField.clear();
            }
        });
        // Selects the first linked group when there is one. Selecting after
        // the listener is added makes the sync URL row match the first group.
        if (!nodeGroups.isEmpty()) {
            nodeGroupSelect.setValue(nodeGroups.iterator().next());
        }
        add(layout);
        autoRegistrationButton = new RadioButtonGroup<String>();
        autoRegistrationButton.setItems(controller.getMessage("Allow any node to automatically register"));
        add(autoRegistrationButton);

        // Clearing the other group fires its listener with a null value, which the null check
        // ignores, so the two listeners do not loop.
        specificNodeButton.addValueChangeListener(event -> {
            if (event.getValue() != null) {
                autoRegistrationButton.clear();
                layout.setVisible(true);
                getConnectWizard().nextButton.setVisible(true);
                getConnectWizard().finishButton.setVisible(false);
            }
        });
        autoRegistrationButton.addValueChangeListener(event -> {
            if (event.getValue() != null) {
                specificNodeButton.clear();
                layout.setVisible(false);
                getConnectWizard().nextButton.setVisible(false);
                getConnectWizard().finishButton.setVisible(true);
            }
        });
        // This must follow the listeners, because setting a value fires them and so sets the form
        // and button visibility for the starting choice.
        if (controller.getSymmetricEngine().getParameterService().is("auto.registration")) {
            autoRegistrationButton.setValue(controller.getMessage("Allow any node to automatically register"));
        } else {
            specificNodeButton.setValue(controller.getMessage("Allow specific node to register"));
        }
    }

    @Override
    public WizardScreen getNextStep() {
        
        // The non-short-circuit & validates both binders, so both fields show their errors even
        // when the first one fails.
        if (externalIdBinder.validate().isOk() & syncUrlBinder.validate().isOk()) {
            if (controller.getSymmetricEngine().getParameterService().is("auto.registration")) {
                // The auto-register flag in the settings is cleared only when the parameter is on
                // now.
                nodeProperties.setAutoRegister(false);
            }
            nodeProperties.setRegistrationNodeGroup(nodeGroupSelect.getValue());
            nodeProperties.setRegistrationExternalId(externalIdField.getValue());
            // The sync URL is stored only for push groups; otherwise the settings keep their
            // earlier value.
            if (syncUrlItem.isVisible()) {
                nodeProperties.setRegistrationSyncUrl(syncUrlField.getValue());
            }
            return new ScheduleRegistrationScreen(getConnectWizard(), controller, nodeProperties);
        }
        return null;
    }

    @Override
    public WizardScreen getPreviousStep() {
        // Stores auto.registration as true under the console user's ID, only when it is not
        // already on, then closes the wizard.
        if (!controller.getSymmetricEngine().getParameterService().is("auto.registration")) {
            controller.getSymmetricEngine().getParameterService().saveParameter("auto.registration", true,
                    controller.getConsoleUser().getUserId());
        }
        nodeProperties.closeWizard();
        return null;
    }
    
    @Override
    public boolean canGoBack() {
        // canGoBack and isValid are exact opposites, and both read the stored parameter, not the
        // current radio selection.
        return !controller.getSymmetricEngine().getParameterService().is("auto.registration");
    }

    @Override
    public boolean isValid() {
        return controller.getSymmetricEngine().getParameterService().is("auto.registration");
    }
    
    @Override
    public boolean isSkippable() {
        return true;
    }

}
