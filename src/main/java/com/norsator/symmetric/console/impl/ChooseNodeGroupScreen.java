/*
 * Lets the user pick or enter the node group, saved as "group.id" in nodeProperties. The
 * constructor first gathers candidate group IDs through getNodeGroups, which reads them from the
 * selected profile, from the registration server's "/info" endpoint, or from an imported engine's
 * configuration, and sorts them. Depending on isFirstInitialization and on whether any IDs were
 * found, it builds a vertical radio list, a toggle between a select of existing groups and a
 * new-group text field, or only the text field. saveGroup reads whichever of these is visible, and
 * getNextStep moves on to ChooseExternalIdScreen once "group.id" is not blank.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.binder.Binder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.transport.http.HttpConnection;

import com.norsator.symmetric.console.ui.common.ConsoleController;

public class ChooseNodeGroupScreen extends BaseWizardScreen implements WizardScreen {

    private static final long serialVersionUID = 1L;

    private List<Node> nodes;

    private Select<String> groupSelect;

    private RadioButtonGroup<String> groupRadios;

    private TextField newGroupField;

    private Binder<String> binder;

    public ChooseNodeGroupScreen(ConnectDatabaseWizard connectDatabaseWizard, final ConsoleController controller, final WizardSettings properties) {
        super(controller, "Choose Node Group",
                "Each node belongs to a node group.  Configuration is done at the level of node group, and"
                        + " all nodes in the group will have the same synchronization behavior.", properties);
        setConnectWizard(connectDatabaseWizard);
        // Nodes are loaded only when an engine exists; the select's label generator is their only
        // user and it handles a null list.
        if (controller.getSymmetricEngine() != null) {
            this.nodes = controller.getSymmetricEngine().getNodeService().findAllNodes();
        }
        add(new Span());
        // The group list is fetched before any component is built because whether it is empty
        // decides which components exist.
        List<String> nodeGroupIds = getNodeGroups();
        String group = nodeProperties.getProperty("group.id");

        if (!nodeGroupIds.isEmpty()) {
            // On first initialization with known groups, only radios are shown and no new-group
            // field is created.
            if (nodeProperties.isFirstInitialization() == true) {
                groupRadios = new RadioButtonGroup<String>();
                groupRadios.setLabel(translate("The %s database belongs to which group?", detectDatabaseType()));
                groupRadios.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
                groupRadios.setItems(nodeGroupIds);

                // Preselection order: the saved group if it is one of the options, else the
                // profile's server group ID, else the first ID in sorted order.
                if (StringUtils.isNotBlank(group) && nodeGroupIds.contains(group)) {
                    groupRadios.setValue(group);
                } else if (nodeProperties.getSelectedProfile() != null) {
                    groupRadios.setValue(nodeProperties.getSelectedProfile().getServerGroupId());
                } else {
                    groupRadios.setValue(nodeGroupIds.get(0));
                }

                addAndExpand(groupRadios);
            } else {
                RadioButtonGroup<String> nodeGroupOptions = new RadioButtonGroup<String>();
                nodeGroupOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
                // Both sides of the comparison in the listener go through translate, so the toggle
                // matches in any locale.
                nodeGroupOptions.setItems(translate("Choose Node Group"), translate("Enter A New Node Group"));
                nodeGroupOptions.setValue(translate("Choose Node Group"));

                nodeGroupOptions.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>>) event -> {
                    boolean newNodeGroup = event.getValue().equals(translate("Enter A New Node Group"));
                    newGroupField.setVisible(newNodeGroup);
                    groupSelect.setVisible(!newNodeGroup);
                });
                add(nodeGroupOptions);

                groupSelect = new Select<String>();
                groupSelect.setItems(nodeGroupIds);
                groupSelect.setLabel(translate("Node Group"));
                groupSelect.setEmptySelectionAllowed(false);
                groupSelect.setWidth("20em");
                // Unlike the radio branch, the saved group is applied here without checking that
                // it is in the list.
                if (StringUtils.isNotBlank(group)) {
                    groupSelect.setValue(group);
                } else {
	                groupSelect.setValue(nodeGroupIds.get(0));
                }

                // Appends the database name of the first node found in that group unless the group
                // ID already contains it, ignoring case; for example, group "store" on database
                // "sales" shows "store (sales)", while "sales_group" stays as it is.
                groupSelect.setItemLabelGenerator((ItemLabelGenerator<String> ) item -> {
                    String database = null;
                    if(nodes != null) {
	                    for (Node node : nodes) {
	                        if (item.equals(node.getNodeGroupId())) {
	                            database = node.getDatabaseName();
	                            break;
	                        }
	                    }
	                    if (database != null && !item.toLowerCase().contains(database.toLowerCase())) {
	                        return item + " (" + database + ")";
	                    }
	                }
                    return item;
                });
                addAndExpand(groupSelect);
            }
        }

        // The field exists either as the hidden alternative to the select when this is not the
        // first initialization, or as the only input, shown from the start, when no groups were
        // found.
        if (nodeProperties.isFirstInitialization() == false || nodeGroupIds.isEmpty()) {
            newGroupField = new TextField(translate(nodeGroupIds.isEmpty() ? "Enter A New Node Group" : "Node Group"));
            newGroupField.setWidth("20em");
            newGroupField.setVisible(nodeGroupIds.isEmpty());

            binder = new Binder<String>();
            // Only the empty value is rejected, so a whitespace-only name passes this validator.
            binder.forField(newGroupField).withValidator(value -> {
                return !value.equals(newGroupField.getEmptyValue());
            }, controller.getMessage("%s is required.", "Node Group")).bind(value -> value, (value, newValue) -> value = newValue);
            addAndExpand(newGroupField);
        }
    }

    @Override
    public void configureUploadButtons(Button nextButton, Button lastButton, Button finishButton, Upload upload) {
        super.configureUploadButtons(nextButton, lastButton, finishButton, upload);
        // Focuses the select when present, otherwise the new-group field; a screen with only
        // radios sets no focus.
        if (groupSelect != null) {
            groupSelect.focus();
        } else if (newGroupField != null) {
            newGroupField.focus();
        }
    }

    @Override
    public boolean isValid() {
    	return false;
    }
    

    
	protected void saveGroup() {
		String group = null;
		// When the new-group field is visible but empty, the select is hidden and the radios do
		// not exist, so group stays null and any earlier "group.id" is kept.
		if (newGroupField != null && newGroupField.isVisible() && binder.validate().isOk()) {
			group = newGroupField.getValue();
		} else if(groupSelect != null && groupSelect.isVisible()){
			group = groupSelect.getValue();
		} else if(groupRadios != null){
			group = groupRadios.getValue();
		}

		if (group != null) {
			nodeProperties.setProperty("group.id", group);
		}
	}

    /**
     * Sources are tried in order, with the first applicable one being the only one used: the
     * selected profile, then the registration server, then the imported configuration; if none
     * applies, an empty list is returned.
     */
    public List<String> getNodeGroups() {
        List<String> nodeGroups = new ArrayList<String>();
        if (nodeProperties.getSelectedProfile() != null) {
            nodeGroups = nodeProperties.getSelectedProfile().getGroupIds();
        } else if (StringUtils.isNotBlank(nodeProperties.getProperty("registration.url"))) {
            // The "/info" response is read as Java properties, and "group.ids" is split on commas
            // without trimming, so "corp,store" gives ["corp", "store"].
            String url = nodeProperties.getProperty("registration.url") + "/info";
            try (HttpConnection connection = controller.getHttpConnection(url)) {
                Properties properties = new Properties();
                try (InputStream is = connection.getInputStream()) {
                    properties.load(is);
                }
                String nodeGroupIds = properties.getProperty("group.ids", "");
                if (nodeGroupIds != null && !nodeGroupIds.equals("")) {
                    for (String id : nodeGroupIds.split(",")) {
                        nodeGroups.add(id);
                    }
                }
            } catch (IOException e) {
                // An IOException is logged at info level and any other exception as a warning; in
                // both cases the method still returns the list, left empty.
                log.info("Error while attempting to lookup node groups from: " + url + ". " + e.getMessage());
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
            }
        } else if (getConnectWizard().isImported()) {
            // A temporary engine is built from nodeProperties only to read the configured groups,
            // and it is destroyed in the finally block even if the lookup throws.
            ClientSymmetricEngine engine = new ClientSymmetricEngine(nodeProperties, false);
            try {
                List<NodeGroup> groups = engine.getConfigurationService().getNodeGroups();
                for (NodeGroup group : groups) {
                    nodeGroups.add(group.getNodeGroupId());
                }
            } finally {
                engine.destroy();
            }
        }

        // A null comparator sorts the IDs in natural string order.
        nodeGroups.sort(null);

        return nodeGroups;
    }

    @Override
    public WizardScreen getNextStep() {
        saveGroup();
        // Saving can leave "group.id" blank, and in that case null is returned and the wizard
        // stays on this screen.
        if (StringUtils.isNotBlank(nodeProperties.getProperty("group.id"))) {
            return new ChooseExternalIdScreen(getConnectWizard(), controller, nodeProperties);
        }
        return null;
    }

}
