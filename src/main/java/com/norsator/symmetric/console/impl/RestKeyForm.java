/*
 * An edit form for REST API keys, which are kept in a properties file whose path comes from the
 * system property sym.rest.properties.file and defaults to security/rest.properties. A Vaadin
 * Binder ties three fields to a RestUser. save validates them first, then either rewrites the
 * entries of an existing key or creates a random key. For a new key it stores the key's SHA-256
 * hash with the access level, name and description, and shows the plain key once in a dialog.
 * Every write and delete reads the whole file through loadProperties, changes it, and writes it
 * all back through saveProperties.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.RestUser;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.MessageDialog;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class RestKeyForm extends AbstractEditForm<RestUser> {
    private static final long serialVersionUID = 1L;

    public RestKeyForm(ConsoleController controller, Set<RestUser> itemSet, boolean newItemFlag,
            boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    /**
     * Builds the three bound fields and adds them to fieldList in the same order that
     * getOrderedFieldIds lists their ids; each required field has a validator whose message comes
     * from the controller.
     */
    @Override
    public void initFields() {

        binder = new Binder<>(RestUser.class);

        TextField appName = new TextField();
        appName.setId("appName");
        binder.forField(appName)
           .withValidator(value -> !StringUtils.isBlank(value),
               controller.getMessage("%s is required.", "Key Name"))
           .bind("appName");
        appName.setRequiredIndicatorVisible(true);
        fieldList.add(new FormField(appName, controller.getMessage("Key Name")));

        TextField description = new TextField();
        description.setId("description");
        binder.forField(description)
           .withValidator(value -> !value.equals(description.getEmptyValue()),
               controller.getMessage("%s is required.", "Key Description"))
           .bind("description");
        description.setRequiredIndicatorVisible(true);
        fieldList.add(new FormField(description, controller.getMessage("Key Description")));

        // These two strings are the only choices, and the chosen one is stored as the property
        // value under the key.
        List<String> accessLevelList = new ArrayList<>();
        accessLevelList.add("readonly");
        accessLevelList.add("readwrite");
        Select<String> accessLevel = new Select<>();
        accessLevel.setItems(accessLevelList);
        accessLevel.setId("accessLevel");
        formatComboBox(accessLevel);
        binder.forField(accessLevel)
           .withValidator(value -> value != null,
               controller.getMessage("%s is required.", "Access Level"))
           .bind("accessLevel");
        accessLevel.setRequiredIndicatorVisible(true);
        fieldList.add(new FormField(accessLevel, controller.getMessage("Access Level")));

    }

    @Override
    protected void generateNewItem() {
        // Defaults to "readonly", one of the two select items, so a new form starts with a valid
        // access level and only the name and description need filling in.
        RestUser user = new RestUser();
        user.setAppName("");
        user.setDescription("");
        user.setAccessLevel("readonly");
        newItem = user;
    }

    @Override
    public boolean save(boolean saveAsCopy) {
        // Nothing is written to the file unless every field validator passes; otherwise save
        // returns false.
        if (binder.validate().isOk()) {
            if (!newItemFlag) {
                // An existing key keeps its stored hash; only its name, description and access
                // level are written back.
                RestUser user = itemSet.iterator().next();
                try {
                    binder.writeBean(user);
                } catch (ValidationException e) {
                    CommonUiUtils.notify("Failed to write to bean");
                }
                Properties prop = loadProperties();
                // The item's key is used as the property name, so the three existing entries are
                // overwritten in place rather than new ones added.
                prop.setProperty(user.getKey(), user.getAccessLevel());
                prop.setProperty(user.getKey() + ".name", user.getAppName());
                prop.setProperty(user.getKey() + ".description", user.getDescription());
                saveProperties(prop);
                if (formListener != null) {
                    formListener.formSaved();
                }
                return true;
            }
            try {
                binder.writeBean(newItem);
            } catch (ValidationException e) {
                CommonUiUtils.notify("Failed to write to bean");
            }

            // Runs only after validation passes; a new item gets a brand-new key.
            String apiKey = saveRestKeys(newItem);

            // The plain key appears only in this dialog, because only its hash is written to the
            // file.
            MessageDialog dialog = new MessageDialog(controller, "%s REST API Key",
                    newItem.getAppName(), String.format("The REST API key is \"%s\".  This key is hashed and cannot be retrieved again.", apiKey));

            dialog.open();

            // The event records the application name, not the key.
            addEvent("REST API Key Created", newItem.getAppName());

            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Generates a key, stores its hash with the three settings, sets the plain key on restUser and
     * returns it to save for display.
     */
    private String saveRestKeys(RestUser restUser) {
        String apiKey = SecurityServiceFactory.create().nextSecureHexString(30);
        MessageDigest digest = null;
        try {
            // Every Java platform is required to support SHA-256, so this catch is reached only on
            // a runtime that lacks it, and the failure is logged and rethrown unchecked.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
        // Only the Base64 SHA-256 hash of the key is stored as the property name
        String hashedApiKey = Base64.encodeBase64String(digest.digest(apiKey.getBytes(StandardCharsets.UTF_8)));
        String appName = restUser.getAppName();
        String description = restUser.getDescription();
        // The plain key is set on the bean after hashing, while the file receives only
        // hashedApiKey.
        restUser.setKey(apiKey);

        // Loads the whole file, adds to it and stores it back so other keys survive. A missing
        // file is created by the first save.
        Properties prop = loadProperties();
        prop.setProperty(hashedApiKey, restUser.getAccessLevel());
        prop.setProperty(hashedApiKey + ".name", appName);
        prop.setProperty(hashedApiKey + ".description", description);
        saveProperties(prop);

        return apiKey;
    }

    private void saveProperties(Properties prop) {
        // The path is read again on each call, so it must resolve to the same file as in
        // loadProperties for updates to land where they were read from.
        File file = new File(System.getProperty("sym.rest.properties.file", "security/rest.properties"));
        // Creates any missing parent directories so the first save into a new security folder does
        // not fail.
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The whole file is replaced with prop. A null comment means the header holds only the
            // timestamp line that Properties.store always writes.
            prop.store(out, null);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    private Properties loadProperties() {
        Properties prop = new Properties();
        File file = new File(System.getProperty("sym.rest.properties.file", "security/rest.properties"));
        // A missing file yields an empty Properties, so the first key created starts a new file,
        // and delete or update on a missing file just writes the changed set.
        if (!file.exists()) {
            return prop;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            prop.load(in);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
        return prop;
    }

    @Override
    public void delete() {
        for (RestUser user : itemSet) {
            Properties prop = loadProperties();
            // Remove every entry (access level, name, description) belonging to this key
            List<Object> properties = new ArrayList<>(prop.keySet());
            for (Object name : properties) {
                // With key H, this matches H, H.name and H.description, so all three entries go in
                // one pass.
                if (name.toString().contains(user.getKey())) {
                    prop.remove(name);
                }
            }
            // Stored once per user, and the next user reloads the file, so each removal builds on
            // the previous one.
            saveProperties(prop);
        }

        // A single event covers every deleted key, listed by application name.
        addEvent("REST API Key Deleted", itemSet.stream().map(RestUser::getAppName).collect(Collectors.toSet()));

        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("appName");
        orderedFields.add("description");
        orderedFields.add("accessLevel");
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        // The application name field serves as this form's key field.
        return "appName";
    }

    @Override
    public String getHelpSectionName() {
        return "_rest_keys";
    }

}
