/*
 * An edit form for extension records. It binds fields for ID, node group, type, interface, enabled
 * flag and order, and saves new, edited, copied or bulk-edited extensions through the engine's
 * extension service. initFields builds the binder and fieldList and records the edited item's
 * original values. save validates the binder, writes the values to beans, and may regenerate the
 * extension's source template via writeExtensionText, which uses writeMethods, writeType and
 * writeVariableName through reflection. When the type or interface of an existing item changes,
 * save defers the work to ExtensionConfirmDialog and returns false; the dialog's callback then
 * saves and closes the form.
 */
package com.norsator.symmetric.console.impl;

import com.google.common.reflect.TypeToken;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.function.SerializablePredicate;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.Extension;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.service.IExtensionService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class ExtensionForm extends AbstractEditForm<Extension> {

    private static final long serialVersionUID = 1L;

    /**
     * ID of the extension being edited, captured in initFields only for a single existing item and
     * null otherwise. saveExtension compares it with the bound ID to choose between rename and
     * save.
     */
    protected String originalId;

    /**
     * Original type, compared in save to detect a type change that needs confirmation and code
     * regeneration.
     */
    protected String originalExtensionType;

    /**
     * Original interface name, compared in save the same way as the original type; a blank
     * original never counts as changed.
     */
    protected String originalInterfaceName;

    /**
     * Original code, copied into the new item on the first save-as-copy so the copy keeps the
     * existing code.
     */
    protected String originalExtensionText;

    /**
     * Only passes the flags and selection to the superclass; fields are built later in initFields.
     */
    public ExtensionForm(ConsoleController controller, Set<Extension> itemSet,
            boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }

    @Override
    public void initFields() {

        // A single existing item is the sole element of itemSet, so its values are snapshotted
        // here for change detection in save.
        if (!newItemFlag && !isBulk) {
            Extension originalExtension = itemSet.iterator().next();
            originalId = originalExtension.getExtensionId();
            originalExtensionType = originalExtension.getExtensionType();
            originalInterfaceName = originalExtension.getInterfaceName();
            originalExtensionText = originalExtension.getExtensionText();
        }
        
        binder = new Binder<>(Extension.class);

        TextField extensionId = new TextField();
        extensionId.setId("extensionId");
        extensionId.setClassName("input-long");
        // Every validator also passes when isBulk is set, because bulk edits apply only the fields
        // whose checkbox is ticked and may leave others blank.
        binder.forField(extensionId)
                .withValidator(
                        (SerializablePredicate<String> & Serializable) value -> (!StringUtils
                                .isBlank(value)) || isBulk,
                        controller.getMessage("%s is required.", "Extension ID"))
                .bind("extensionId");
        extensionId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(extensionId, controller.getMessage("Extension ID")));

        // "ALL" is offered ahead of the configured node groups, in the order the configuration
        // service returns them.
        List<String> nodeGroupIds = new ArrayList<>();
        nodeGroupIds.add("ALL");
       
        for (NodeGroup group : controller.getSymmetricEngine().getConfigurationService().getNodeGroups()) {
                nodeGroupIds.add(group.getNodeGroupId());
        }

        Select<String> nodeGroupId = new Select<>();
        nodeGroupId.setItems(nodeGroupIds);
        nodeGroupId.setId("nodeGroupId");
        formatComboBox(nodeGroupId);
        binder.forField(nodeGroupId).withValidator(
                (SerializablePredicate<String> & Serializable) value -> value != null || isBulk,
                controller.getMessage("%s is required.", "Node Group")).bind("nodeGroupId");
        nodeGroupId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(nodeGroupId, controller.getMessage("Node Group")));

        // Only these two type values can be chosen; writeExtensionText treats anything other than
        // the Java constant as the BeanShell layout.
        List<String> extensionTypes = new ArrayList<>();

        extensionTypes.add("java");
        extensionTypes.add("bsh");

        Select<String> extensionType = new Select<>();
        extensionType.setItems(extensionTypes);
        extensionType.setId("extensionType");
        formatComboBox(extensionType);

        binder.forField(extensionType).withValidator(
                (SerializablePredicate<String> & Serializable) value -> value != null || isBulk,
                controller.getMessage("%s is required.", "Type")).bind("extensionType");
        extensionType.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(extensionType, controller.getMessage("Type")));
        
        // Fixed list of interfaces that extensions can implement, offered as choices;
        // writeExtensionText loads the chosen name with Class.forName to build its template.
        List<String> interfaceNames = new ArrayList<>();
        interfaceNames.add("com.norsator.symmetric.security.IConsoleEventListener");
        interfaceNames.add("org.norsator.symmetric.transport.IAcknowledgeEventListener");
        interfaceNames.add("org.norsator.db.platform.IAlterDatabaseInterceptor");
        interfaceNames.add("org.norsator.symmetric.route.IBatchAlgorithm");
        interfaceNames.add("org.norsator.symmetric.file.IFileConflictResolver");
        interfaceNames.add("org.norsator.symmetric.io.data.transform.ISingleValueColumnTransform");
        interfaceNames.add("org.norsator.symmetric.io.data.transform.IMultipleValueColumnTransform");
        interfaceNames.add("org.norsator.symmetric.io.data.transform.ISingleNewAndOldValueColumnTransform");
        interfaceNames.add("org.norsator.symmetric.io.data.reader.IExtractDataFilter");
        interfaceNames.add("org.norsator.symmetric.io.data.writer.IDatabaseWriterConflictResolver");
        interfaceNames.add("org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter");
        interfaceNames.add("org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler");
        interfaceNames.add("org.norsator.symmetric.integrate.IPublisherFilter");
        interfaceNames.add("org.norsator.symmetric.route.IDataRouter");
        interfaceNames.add("org.norsator.symmetric.ext.IHeartbeatListener");
        interfaceNames.add("org.norsator.symmetric.ext.IRegistrationRedirect");
        interfaceNames.add("org.norsator.symmetric.load.IClientReloadListener");
        interfaceNames.add("org.norsator.symmetric.load.ILoadSyncLifecycleListener");
        interfaceNames.add("org.norsator.symmetric.load.IReloadGenerator");
        interfaceNames.add("org.norsator.symmetric.load.IReloadListener");
        interfaceNames.add("org.norsator.symmetric.load.IReloadVariableFilter");
        interfaceNames.add("org.norsator.symmetric.monitor.IMonitorType");
        interfaceNames.add("org.norsator.symmetric.notification.INotificationType");
        interfaceNames.add("org.norsator.symmetric.config.INodeIdCreator");
        interfaceNames.add("org.norsator.symmetric.config.INodeIdGenerator");
        interfaceNames.add("org.norsator.symmetric.security.INodePasswordFilter");
        interfaceNames.add("org.norsator.symmetric.security.ISmtpPasswordFilter");
        interfaceNames.add("org.norsator.symmetric.io.IOfflineClientListener");
        interfaceNames.add("org.norsator.symmetric.ext.IOfflineServerListener");
        interfaceNames.add("org.norsator.symmetric.ext.IOutgoingBatchFilter");
        interfaceNames.add("org.norsator.symmetric.config.IParameterFilter");
        interfaceNames.add("org.norsator.symmetric.config.IParameterSaveFilter");
        interfaceNames.add("org.norsator.symmetric.transport.ISyncUrlExtension");
        interfaceNames.add("org.norsator.symmetric.config.ITriggerCreationListener");
        interfaceNames.add("org.norsator.symmetric.ext.IPurgeListener");

        // Sorting makes the dropdown alphabetical regardless of the order in which names were
        // added above.
        Collections.sort(interfaceNames);

        Select<String> interfaceName = new Select<>();
        interfaceName.setItems(interfaceNames);
        interfaceName.setId("interfaceName");
        interfaceName.setWidth("300px");
        // An empty choice is allowed because a Java extension may be saved without an interface.
        interfaceName.setEmptySelectionAllowed(true);
        // The predicate reads the type field's value when validation runs, so with type "bsh" and
        // no interface validation fails with the BeanShell message, while with type "java" an
        // empty interface passes.
        binder.forField(interfaceName).withValidator(
                (SerializablePredicate<String> & Serializable) value -> value != null || isBulk || "java".equals(extensionType.getValue()),
                controller.getMessage("Interface Name is required for BeanShell extensions.")).bind("interfaceName");
        FormField interfaceNameField = new FormField(interfaceName, controller.getMessage("Interface Name"));
        fieldList.add(interfaceNameField);

        Checkbox enabled = new Checkbox();
        enabled.setId("enabled");
        binder.forField(enabled).bind("enabled");
        fieldList.add(new FormField(enabled, controller.getMessage("Enabled")));

        TextField extensionOrder = new TextField();
        extensionOrder.setId("extensionOrder");
        extensionOrder.setClassName("input-long");
        // The converter runs before the validator: non-integer text fails with the conversion
        // message, and an empty field reaches the validator as null, which is rejected unless in
        // bulk mode.
        binder.forField(extensionOrder)
                .withConverter(new StringToIntegerConverter(controller.getMessage("Order must be an integer.")))
                .withValidator(
                        (SerializablePredicate<Integer> & Serializable) value -> value != null || isBulk,
                        controller.getMessage("%s is required.", "Order"))
                .bind("extensionOrder");
        extensionOrder.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(extensionOrder, controller.getMessage("Order")));
        
    }

    @Override
    protected void generateNewItem() {
        newItem = new Extension();
    }

    /**
     * Returns true when the save finished at once and false when validation failed or a
     * confirmation dialog took over. In the dialog case, the dialog's callback does the save, logs
     * the event, calls formSaved and closes the form.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean save(boolean saveAsCopy) {
        // Nothing is written or saved unless every bound field passes conversion and validation.
        if (binder.validate().isOk()) {
            
            IExtensionService extensionService = 
                    controller.getSymmetricEngine().getExtensionService();
        
            if (!isBulk) {
                // Save a single, new or modified extension
                Extension extension;
                if (!newItemFlag) {
                    try {
                        // A copy writes the form values into newItem so the original bean is
                        // untouched. newItem is created once and keeps the original code; later
                        // copy saves reuse it.
                        if (saveAsCopy) {
                            // Write the form fields to the new extension
                            if (newItem == null) {
                                generateNewItem();
                                newItem.setExtensionText(originalExtensionText);
                            }
                            binder.writeBean(newItem);
                        } else {
                            binder.writeBean(itemSet.iterator().next());
                        }
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    if (saveAsCopy) {
                        extension = newItem;
                    } else {
                        extension = itemSet.iterator().next();
                    }
                    
                    // populate hidden fields
                    extension.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    
                    // A copy keeps the code it received and only gets a generated template when
                    // its text is blank.
                    if (saveAsCopy) {
                        if (StringUtils.isBlank(extension.getExtensionText())) {
                            writeExtensionText(extension);
                        }
                        extensionService.saveExtensionAsCopy(extension);
                    } else {
                        // With existing code, a change only counts when the original value was
                        // non-blank and differs. For example, changing the interface from
                        // IDataRouter to IBatchAlgorithm sets interfaceNameChanged and opens the
                        // dialog.
                        if (StringUtils.isNotBlank(extension.getExtensionText())) {
                            boolean interfaceNameChanged = StringUtils.isNotBlank(originalInterfaceName) &&
                                    !originalInterfaceName.equals(extension.getInterfaceName());
                            boolean extensionTypeChanged = StringUtils.isNotBlank(originalExtensionType) &&
                                    !originalExtensionType.equals(extension.getExtensionType());
                            if (interfaceNameChanged || extensionTypeChanged) {
                                // The cancel shortcut stays off while the dialog is open; the
                                // dialog's Cancel button turns it back on.
                                formListener.getFormLayout().enableCancelShortcut(false);
                                // On OK the template is regenerated and the extension saved, which
                                // the dialog shows will replace the current code. On Cancel
                                // nothing is saved and the form stays open.
                                new ExtensionConfirmDialog(extension, interfaceNameChanged, (confirmed) -> {
                                    if (confirmed) {
                                        writeExtensionText(extension);
                                        saveExtension(extension);
                                        addEvent("Extension Modified", extension.getExtensionId());
                                        if (formListener != null) {
                                            formListener.formSaved();
                                            formListener.closeForm(true);
                                        }
                                    }
                                }).open();
                                // Returns before any save or event; the dialog callback finishes
                                // the work asynchronously.
                                return false;
                            }
                        } else {
                            // Blank code gets a template for the chosen interface; the save then
                            // goes through saveExtension so a changed ID is handled.
                            writeExtensionText(extension);
                        }
                        // Reached when neither type nor interface changed, or when there was no
                        // code, so the existing code is kept or the new template is saved.
                        saveExtension(extension);
                    } 
                } else {
                    // A new item always gets a generated template. writeExtensionText leaves the
                    // text as it is when no interface was chosen.
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    extension = newItem;
                    
                    writeExtensionText(extension);
                    
                    // populate hidden fields
                    extension.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    // New items are saved directly; originalId is null for them, so no rename is
                    // needed.
                    extensionService.saveExtension(extension);
                }
                
                addEvent(newItemFlag ? "Extension Created" : "Extension Modified", extension.getExtensionId());
                
            } else {
                // Save multiple extensions
                boolean extensionTypeChanged = false;
                boolean interfaceNameChanged = false;
                for (Extension extension : itemSet) {
                    for (FormField formField : fieldList) {
                        HasValue<?,?> field = formField.getField();
                        Checkbox checkbox = formField.getCheckbox();
                        // Only fields whose checkbox is ticked are copied, matched by the
                        // component IDs set in initFields; unticked fields keep each item's own
                        // value.
                        if (checkbox != null && (boolean)checkbox.getValue() && field instanceof Component) {
                            switch (((Component)field).getId().orElse("")) {
                            case "nodeGroupId":
                                extension.setNodeGroupId((String) field.getValue());
                                break;
                            case "extensionType":
                                extension.setExtensionType((String) field.getValue());
                                extensionTypeChanged = true;
                                break;
                            case "interfaceName":
                                extension.setInterfaceName((String) field.getValue());
                                interfaceNameChanged = true;
                                break;
                            case "enabled":
                                extension.setEnabled((boolean) field.getValue());
                                break;
                            case "extensionOrder":
                                // The raw text of the order field is read here instead of the
                                // bound Integer; blank text leaves each item's order unchanged.
                                if (StringUtils.isNotBlank((String) field.getValue())) {
                                    extension.setExtensionOrder(Integer.parseInt((String) field.getValue()));
                                }
                                break;
                            }
                        }
                    }
                    // populate hidden fields
                    extension.setLastUpdateBy(controller.getConsoleUser().getUserId());
                }
                // A bulk type or interface change asks once for all items. On OK every item's code
                // is regenerated and saved; IDs are not editable in bulk, so no rename is
                // involved.
                if (interfaceNameChanged || extensionTypeChanged) {
                    formListener.getFormLayout().enableCancelShortcut(false);
                    new ExtensionConfirmDialog(interfaceNameChanged, (confirmed) -> {
                        if (confirmed) {
                            for (Extension extension : itemSet) {
                                writeExtensionText(extension);
                                extensionService.saveExtension(extension);
                            }
                            addEvent("Extension Modified",
                                    itemSet.stream().map(Extension::getExtensionId).collect(Collectors.toSet()));
                            
                            if (formListener != null) {
                                formListener.formSaved();
                                formListener.closeForm(true);
                            }
                        }
                    }).open();
                    return false;
                }
                // Without a type or interface change, every item is saved with its existing code.
                for (Extension extension : itemSet) {
                    extensionService.saveExtension(extension);
                }
                addEvent("Extension Modified", 
                        itemSet.stream().map(Extension::getExtensionId).collect(Collectors.toSet()));
            }
            // Only formSaved is called here; closing is left to the listener, whereas the dialog
            // paths close the form themselves.
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Renames when the bound ID differs from originalId. For example, originalId "a" and new ID
     * "b" call renameExtension("a", extension); new items have no originalId and take the plain
     * save path.
     */
    private void saveExtension(Extension extension) {
        IExtensionService extensionService =
                controller.getSymmetricEngine().getExtensionService();
        if (originalId != null && !originalId.equals(extension.getExtensionId())) {
            extensionService.renameExtension(originalId, extension);
        } else {
            extensionService.saveExtension(extension);
        }
    }
    
    /**
     * Replaces the extension's text with a generated skeleton for its interface. The Java type
     * wraps the methods in a MyClass that implements the interface; any other type emits bare
     * methods. A blank interface, or a class that cannot be loaded, leaves the text unchanged, and
     * a load failure is only logged.
     */
    private void writeExtensionText(Extension extension) {
        if (StringUtils.isNotBlank(extension.getInterfaceName())) {
            try {
                Class<?> interfaceClass = Class.forName(extension.getInterfaceName());
                StringBuilder text = new StringBuilder();
                Set<Class<?>> imports = new HashSet<>();
                imports.add(interfaceClass);
                if (Extension.EXTENSION_TYPE_JAVA.equals(extension.getExtensionType())) {
                    text.append("\npublic class MyClass implements ");
                    text.append(interfaceClass.getSimpleName())
                            .append(" {\n");
                    writeMethods(text, interfaceClass, imports, true);
                    text.append("}");
                } else {
                    writeMethods(text, interfaceClass, imports, false);
                }
                // Each import is inserted at the front, so imports end up above the code in the
                // reverse of the set's iteration order, which is unspecified. Primitives are
                // skipped, as are top-level java.lang classes: "java.lang.String" has two dots and
                // gets no import, while "java.lang.reflect.Method" has three and does.
                for (Class<?> importedClass : imports) {
                    String name = importedClass.getName();
                    if (!importedClass.isPrimitive() &&
                            !(name.startsWith("java.lang") && StringUtils.countMatches(name, '.') < 3)) {
                        // Nested class names use '$' in getName, so for example
                        // java.util.Map$Entry becomes the source form java.util.Map.Entry.
                        text.insert(0, "import " + name.replace("$", ".") + ";\n");
                    }
                }
                extension.setExtensionText(text.toString());
            } catch (ClassNotFoundException e) {
                log.warn("Failed to generate code for extension '" + extension.getExtensionId() + "'", e);
            } 
        }
    }
    
    /**
     * Emits one stub per public method the interface exposes, including inherited ones, in
     * reflection order. Types are resolved against interfaceClass, so type variables bound by the
     * interface appear as concrete types. isJava adds class-level indentation and a blank line
     * after every method; the BeanShell form puts blank lines only between methods.
     */
    private void writeMethods(StringBuilder text, Class<?> interfaceClass, Set<Class<?>> imports, boolean isJava) {
        text.append("\n");
        int methodCount = 0;
        int totalMethodCount = interfaceClass.getMethods().length;
        for (Method method : interfaceClass.getMethods()) {
            if (isJava) {
                text.append("    ");
            }
            String modifiers = Modifier.toString(method.getModifiers());
            // Interface methods report "public abstract"; removing "abstract" and collapsing the
            // spaces leaves "public", which the implementing class needs.
            modifiers = modifiers.replace("abstract", "").replace("  ", " ").trim();
            text.append(modifiers).append(" ");
            writeType(text, interfaceClass, imports, method.getGenericReturnType());
            text.append(" ").append(method.getName()).append("(");
            Parameter[] parameters = method.getParameters();
            Type[] parameterTypes = method.getGenericParameterTypes();
            Set<String> nameSet = new HashSet<>();
            for (int i=0; i<parameters.length; i++) {
               writeType(text, interfaceClass, imports, parameterTypes[i]);
               text.append(" ");
               writeVariableName(text, interfaceClass, parameters[i], parameterTypes[i], nameSet);
               if (i < parameters.length-1) {
                   text.append(", ");
               }
            }
            // The body starts on a new line indented four spaces, or eight in the Java form
            // because the method itself sits inside MyClass.
            text.append(") {\n    ");
            if (isJava) {
                text.append("    ");
            }
            // The return type is resolved the same way as in writeType so a generic return bound
            // by the interface yields its real raw class. Each stub then returns a default that
            // compiles: false, or true for beforeWrite and filterData; Character.MIN_VALUE for
            // char; 0 for other primitives; null for objects. Void methods get an empty body.
            Class<?> returnType = TypeToken.of(interfaceClass).resolveType(method.getGenericReturnType()).getRawType();
            if (!("void".equals(returnType.getSimpleName()))) {
                if (returnType.isPrimitive()) {
                    if (returnType.equals(boolean.class)) {
                        if (method.getName().equals("beforeWrite") || method.getName().equals("filterData")) {
                            // These methods get a generated default of true instead of false
                            text.append("return true;");
                        } else {
                            text.append("return false;");
                        }
                    } else if (returnType.equals(char.class)) {
                        text.append("return Character.MIN_VALUE;");
                    } else {
                        text.append("return 0;");
                    }
                } else {
                    text.append("return null;");
                }
            }
            text.append("\n");
            if (isJava) {
                text.append("    ");
            }
            text.append("}");
            // methodCount advances only when a separator is added. For three BeanShell methods,
            // separators follow the first two (0 < 2, 1 < 2) but not the third (2 < 2 is false).
            if (isJava || methodCount < totalMethodCount-1) {
                text.append("\n\n");
                methodCount++;
            }
        }
    }
    
    /**
     * Writes a type's simple name and recursively its type arguments, recording each raw class for
     * imports. For example, List<Map<String, Object>> produces that text and adds List, Map,
     * String and Object to imports.
     */
    private void writeType(StringBuilder text, Class<?> interfaceClass, Set<Class<?>> imports, Type type) {
        Class<?> clazz = TypeToken.of(interfaceClass).resolveType(type).getRawType();
        type = TypeToken.of(interfaceClass).resolveType(type).getType();
        imports.add(clazz);
        text.append(clazz.getSimpleName());
        if (type instanceof ParameterizedType) {
            Type[] argumentTypes = ((ParameterizedType)type).getActualTypeArguments();
            if (argumentTypes.length > 0) {
                text.append("<");
                for (int i=0; i<argumentTypes.length; i++) {
                    writeType(text, interfaceClass, imports, argumentTypes[i]);
                    if (i < argumentTypes.length-1) {
                        text.append(", ");
                    }
                }
                text.append(">");
            }
        }
    }
    
    private void writeVariableName(StringBuilder text, Class<?> interfaceClass, Parameter parameter, 
            Type type, Set<String> nameSet) {
        if (parameter.isNamePresent()) {
            text.append(parameter.getName());
        } else {
            Class<?> clazz = TypeToken.of(interfaceClass).resolveType(type).getRawType();
            String name = clazz.getSimpleName().replace("[]", "");
            if (name.startsWith("I") && StringUtils.isAllUpperCase(name.substring(1, 2))) {
                name = name.substring(1);
            }
            if (StringUtils.isAllUpperCase(name)) {
                name = name.toLowerCase();
            } else {
                name = name.substring(0, 1).toLowerCase() + name.substring(1);
            }
            // Primitive names such as "int" are keywords, so they always get a suffix, the
            // smallest unused number: two int parameters become int0 and int1. A second String
            // parameter becomes string0.
            if (nameSet.contains(name) || clazz.isPrimitive()) {
                // Add a number at the end of the variable name if it is already used or its type is primitive
                int i;
                for (i=0; nameSet.contains(name + i); i++);
                name = name + i;
            }
            text.append(name);
            nameSet.add(name);
        }
    }
    
    /**
     * Deletes every selected extension by ID, then logs one event listing all the IDs and notifies
     * the listener.
     */
    @Override
    public void delete() {

        IExtensionService extensionService =
                controller.getSymmetricEngine().getExtensionService();
        
        for (Extension extension : itemSet) {
            extensionService.deleteExtension(extension.getExtensionId());
        }
        addEvent("Extension Deleted",
                itemSet.stream().map(Extension::getExtensionId).collect(Collectors.toSet()));
        
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    /**
     * These IDs match the setId values given in initFields and define the order of the fields on
     * the form.
     */
    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("extensionId");
        orderedFields.add("nodeGroupId");
        orderedFields.add("extensionType");
        orderedFields.add("interfaceName");
        orderedFields.add("enabled");
        orderedFields.add("extensionOrder");
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        // Names the bound property that serves as the record key.
        return "extensionId";
    }
    
    @Override
    public String getHelpSectionName() {
        return "_extensions";
    }
    
    
    /** Custom ConfirmDialog class for the extension form.  Displays a warning when the extension type or interface
     * fields are changed, and shows the current code with a copy button if a single extension is edited.
     */
    private class ExtensionConfirmDialog extends ConfirmDialog {
       
       /**
        * Defined inside the form so it can read the form's controller and formListener.
        */
       private static final long serialVersionUID = 1L;
       
       /**
        * Bulk variant: with no extension there is no code editor and no copy button, and the
        * warning text refers to all edited extensions.
        */
       public ExtensionConfirmDialog(boolean interfaceChanged, Consumer<Boolean> confirmConsumer) {
            this(null, interfaceChanged, confirmConsumer);
        }
       
       /**
        * When both the interface and the type changed, the interface header and wording are used.
        */
       public ExtensionConfirmDialog(Extension extension, boolean interfaceChanged, Consumer<Boolean> confirmConsumer) {
           if (interfaceChanged) {
               setHeader(controller.getMessage("Confirm Interface Change"));
           } else {
               setHeader(controller.getMessage("Confirm Extension Type Change"));
           }
           Span description;
           if (extension != null) {
               description = new Span(controller.getMessage(interfaceChanged ?
                       "The Interface Name field has changed.  This will replace the below code with a template " +
                       "for the new interface.  Are you sure you want to change the '%s' extension's interface?"
                    : "The Extension Type field has changed.  This will replace the below code with a template " +
                       "for the interface using the new extension type.  Are you sure you want to change the '%s' extension's type?", 
                       extension.getExtensionId()));
           } else {
               description = new Span(controller.getMessage(interfaceChanged ?
                       "The Interface Name field has changed.  This will replace the existing code for the extensions " +
                       "you are editing.  Are you sure you want to change the extensions' interfaces?"
                    : "The Extension Type field has changed.  This will replace the existing code for the extensions " +
                       "you are editing.  Are you sure you want to change the extensions' types?"));
           }
           description.setWidthFull();
           VerticalLayout textLayout = new VerticalLayout(description);
           if (extension != null) {
               AceEditor editor = CommonUiUtils.createAceEditor();
               editor.setWidthFull();
               // Sizes the dialog from the browser window once the client reports it. For example,
               // a 1400x900 window gives a 1200x800 dialog and a 560px-high editor.
               UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver &
                       Serializable) details -> {
                       setWidth((details.getWindowInnerWidth() - 200) + "px");
                       setHeight((details.getWindowInnerHeight() - 100) + "px");
                       editor.setHeight((details.getWindowInnerHeight() - 340) + "px");
               });
               editor.setReadOnly(true);
               // Shows the code from before regeneration, because writeExtensionText runs only
               // after OK.
               editor.setValue(extension.getExtensionText());
               editor.setMode(AceMode.java);
               editor.getElement().getStyle().set("padding", "16px 0");
               textLayout.add(editor);
               textLayout.expand(editor);
           }
           setText(textLayout);
           // Cancel reports false so nothing is saved and turns the cancel shortcut back on, which
           // save had disabled before opening the dialog.
           setCancelButton(controller.getMessage("Cancel"), (ComponentEventListener<ConfirmDialog.CancelEvent> &
                   Serializable) event -> {
                   confirmConsumer.accept(false);
                   formListener.getFormLayout().enableCancelShortcut(true);
                   close();
           });
           // OK reports true and closes the dialog; the callback then regenerates, saves and
           // closes the form.
           setConfirmButton(controller.getMessage("OK"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> &
                   Serializable) event -> {
                   confirmConsumer.accept(true);
                   close();
           });
           // For a single extension, the reject slot holds a button that copies the current code
           // to the clipboard. It uses a temporary textarea in the page and passes the code as the
           // $0 argument, so the code is not pasted into the script text.
           if (extension != null) {
               Button copyButton = new Button(controller.getMessage(
                       "Copy Existing Code"), new Icon(VaadinIcon.COPY), (ComponentEventListener<ClickEvent<Button>> &
                       Serializable) event -> {
                   UI.getCurrent().getPage().executeJs(
                           "const textarea = document.createElement(\"textarea\");" +
                           "textarea.value = $0;" +
                           "document.body.appendChild(textarea);" +
                           "textarea.select();" +
                           "document.execCommand(\"copy\");" +
                           "document.body.removeChild(textarea);" , extension.getExtensionText());
               });
               setRejectButton(copyButton);
           } else {
               // Without an editor, the description takes the dialog's free space.
               textLayout.expand(description);
           }
           textLayout.getElement().getStyle().set("margin", "0");
       }
   }
    
}
