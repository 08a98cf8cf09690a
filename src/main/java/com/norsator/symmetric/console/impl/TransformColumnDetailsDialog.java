/*
 * Builds a modal dialog for editing how one target column is transformed, in one of two modes
 * chosen by which public constructor is used. Edit-panel mode shows a single layout bound to a
 * TransformColumn. Canvas mode shows four tabbed layouts, one each for the all, insert, update and
 * delete include-on types. Each layout pairs a sorted list of transform types with a panel that
 * updateEditor rebuilds for the chosen type, and its binder edits a copy of the column. Apply
 * validates, then saveTransform folds the type-specific fields into one expression string and
 * writes it, with the binder values, onto the real column. The outer fields (the four layouts, the
 * current layout, the validate button and the source-cleared flag) are shared state that the inner
 * layouts read and change.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.canvas.ConfigCanvas;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTransformTable;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTransformTable.ConfigCanvasTransformColumn;
import com.norsator.symmetric.console.ui.canvas.TransformDataScreen.TransformColumnsDialog;
import com.norsator.symmetric.console.ui.common.AceCompletionProvider;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TitledDialog;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.AbstractSinglePropertyField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.ComboBox.ItemFilter;
import com.vaadin.flow.component.combobox.ComboBoxBase;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog.OpenedChangeEvent;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.formlayout.FormLayout.FormItem;
import com.vaadin.flow.component.formlayout.FormLayout.ResponsiveStep;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.NativeLabel;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.listbox.ListBox;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.ExtendedClientDetails;
import com.vaadin.flow.component.page.Page.ExtendedClientDetailsReceiver;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.tabs.TabSheet.SelectedChangeEvent;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.server.Command;

import de.f0rce.ace.AceEditor;
import de.f0rce.ace.enums.AceMode;

import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.transform.JsonColumnTransform;
import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.io.data.transform.TransformColumn.IncludeOnType;
import org.norsator.symmetric.io.data.transform.TransformTable;
import org.norsator.symmetric.io.data.transform.TransformedData;
import org.norsator.symmetric.io.data.transform.VariableColumnTransform;
import org.norsator.symmetric.service.impl.TransformService;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.CustomSplitLayout;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog whose constructors choose the mode, build the footer buttons and create the layouts; the
 * private methods are the listeners those buttons and events call.
 */
public class TransformColumnDetailsDialog extends TitledDialog {
  /**
   * Shown only while the current layout's type is bsh. updateEditor hides it and the bsh branch
   * shows it again; onSelectedTabChanged re-evaluates it when an already built tab is selected.
   */
  private Button validateButton;
  private static final long serialVersionUID = 1L;

  private final Logger logger = LoggerFactory.getLogger(getClass());
  private ConsoleController controller;
  private ISymmetricEngine symmetricEngine;
  private TransformEditPanel.EditColumnsPanel editColumnsPanel;
  private ConfigCanvas canvas;
  private TransformColumnsDialog transformColumnsDialog;
  private TransformTableNodeGroupLink transformTableLink;
  private ConfigCanvasTransformTable canvasTransformTable;
  /**
   * Only the canvas constructor can set this; the edit-panel constructor always passes false. When
   * true, the type lists and fields become read-only and the footer offers just a help link and
   * Close.
   */
  private boolean readOnly;
  private TabSheet tabSheet;
  /**
   * The four include-on layouts are created only in canvas mode, and all four always exist there,
   * even for operations that have no stored column.
   */
  private TransformColumnDetailsLayout allColumnsTransform;
  private TransformColumnDetailsLayout insertTransform;
  private TransformColumnDetailsLayout updateTransform;
  private TransformColumnDetailsLayout deleteTransform;
  /**
   * The layout the user is working on. Edit-panel mode sets it once. Canvas mode sets it during
   * construction and then on every tab change. validateScript, focusEditor and applyEditColumns
   * act on it.
   */
  private TransformColumnDetailsLayout currentTransform;
  /**
   * Set by a canvas layout's saveTransform when a saved type needs no source column.
   * applyTransforms reads it after all four saves and then sends the columns dialog a null
   * selection event.
   */
  private boolean sourceColumnCleared;

  /**
   * Edit-panel entry point. Every canvas argument is null, isNew is false and readOnly is false,
   * so the transformTable branch of the private constructor runs.
   */
  public TransformColumnDetailsDialog(ConsoleController controller, TransformEditPanel.EditColumnsPanel editColumnsPanel,
      TransformTableNodeGroupLink transformTable, TransformColumn transformColumn) {
    this(controller, editColumnsPanel, transformTable, transformColumn, null, null, null, null, false, false);
  }

  /**
   * Canvas entry point. The edit-panel arguments are null, so transformTable is null and the
   * canvasTransformTable branch runs. canvasTransformColumnSet holds the stored columns for one
   * target column, at most one per include-on type.
   */
  public TransformColumnDetailsDialog(ConsoleController controller, ConfigCanvas canvas,
      TransformColumnsDialog transformColumnsDialog, ConfigCanvasTransformTable canvasTransformTable, 
      Set<ConfigCanvasTransformColumn> canvasTransformColumnSet, boolean isNew, boolean readOnly) {
    this(controller, null, null, null, canvas, transformColumnsDialog, canvasTransformTable, 
        canvasTransformColumnSet, isNew, readOnly);
  }

  /**
   * Title choice traced. With an edit panel it is "Edit 'X' Transform" when the column has a
   * target name, otherwise "Edit Transform". In canvas mode a read-only dialog reads "View Details
   * of 'src to tgt' Transform", and an editable one names the first column's target as well. The
   * chart icon appears only in canvas mode, and the close tooltip is dropped when the dialog is
   * read-only.
   */
  private TransformColumnDetailsDialog(ConsoleController controller, 
      TransformEditPanel.EditColumnsPanel editColumnsPanel, TransformTableNodeGroupLink transformTable,
      TransformColumn transformColumn, ConfigCanvas canvas,
      TransformColumnsDialog transformColumnsDialog, ConfigCanvasTransformTable canvasTransformTable,
      Set<ConfigCanvasTransformColumn> canvasTransformColumnSet, boolean isNew, boolean readOnly) {
    // The mode is chosen by which arguments are set. Edit-panel mode needs editColumnsPanel,
    // transformTable and transformColumn. Canvas mode needs canvas, transformColumnsDialog,
    // canvasTransformTable and a non-empty canvasTransformColumnSet, whose first element supplies
    // the target column name in the edit title.
    super(
        editColumnsPanel != null 
          ? transformColumn.getTargetColumnName() != null 
            ? controller.getMessage("Edit '%s' Transform", transformColumn.getTargetColumnName()) 
            : controller.getMessage("Edit Transform") 
          : readOnly
            ? controller.getMessage("View Details of '%s to %s' Transform",
                canvasTransformTable.getSourceTableName(), canvasTransformTable.getTargetTableName())
            : controller.getMessage("Edit '%s' Column for '%s to %s' Transform",
                canvasTransformColumnSet.iterator().next().getTargetColumnName(),
                canvasTransformTable.getSourceTableName(), canvasTransformTable.getTargetTableName()),
        controller.getContextPath(), editColumnsPanel != null ? null : VaadinIcon.CHART_3D,
        readOnly ? null : controller.getMessage("Close the dialog without saving the transform"));
    this.controller = controller;
    this.symmetricEngine = controller.getSymmetricEngine();
    this.editColumnsPanel = editColumnsPanel;
    this.canvas = canvas;
    this.transformColumnsDialog = transformColumnsDialog;
    this.transformTableLink = transformTable;
    this.canvasTransformTable = canvasTransformTable;
    this.readOnly = readOnly;
    // Modal, and a click outside the dialog does not close it. Edits are therefore ended only by
    // the dialog's own buttons or Apply.
    setModal(true);
    setCloseOnOutsideClick(false);
    mainLayout.setPadding(false);

    Button cancelButton = new Button(controller.getMessage("Cancel"));
    cancelButton.getStyle().set("margin-right", "8px");
    // Each listener lambda is cast to an intersection with Serializable so that it can be
    // serialized together with the component tree in the session.
    cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) componentEvent -> cancel(componentEvent));
    cancelButton.setTooltipText(controller.getMessage("Close the dialog without saving the transform"));

    validateButton = new Button(controller.getMessage("Validate"));
    validateButton.getStyle().set("margin-right", "8px");
    validateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) componentEvent -> validateScript(componentEvent));
    validateButton.setTooltipText(controller.getMessage("Verify that the BeanShell script is valid"));

    Button applyButton = new Button(controller.getMessage("Apply"));
    applyButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    applyButton.setTooltipText(controller.getMessage("Save the transform and close the dialog"));
    // Ctrl+Enter anywhere in the dialog clicks Apply and so runs whichever apply listener the mode
    // attached. In read-only canvas mode Apply has no listener and is not in the footer, so the
    // shortcut has no effect.
    Shortcuts.addShortcutListener(this,
        (Command & Serializable) () -> { 
                                         applyButton.click();
                                       }, 
        Key.ENTER, KeyModifier.CONTROL);

    // Edit-panel branch. The browser window size is fetched asynchronously and applied by
    // resizeToClient once the client answers.
    if (transformTable != null) {
      UI.getCurrent().getPage().retrieveExtendedClientDetails((ExtendedClientDetailsReceiver & Serializable) this::resizeToClient);
      // The edit panel's own shortcuts are disabled while this dialog is open and enabled again
      // when it closes.
      addOpenedChangeListener((ComponentEventListener<OpenedChangeEvent> & Serializable) componentEvent -> onOpenedChanged(editColumnsPanel, componentEvent));

      mainLayout.setMargin(false);
      // Built enabled. Because transformColumn is non-null, the layout's constructor already runs
      // updateEditor through the type list's change listener.
      currentTransform = new TransformColumnDetailsLayout(transformColumn, isNew, true);
      mainLayout.addAndExpand(currentTransform);

      // Apply in this mode validates and saves only this one layout.
      applyButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) componentEvent -> applyEditColumns(editColumnsPanel, componentEvent));
      getFooter().add(cancelButton, validateButton, applyButton);
    } else if (canvasTransformTable != null) {
      setHeight("900px");
      setWidth("1400px");

      boolean pk = false;     
      String sourceColumnName = null;
      String targetColumnName = null;
      // Each column in the set fills the layout for its include-on type. The primary key flag and
      // the source and target names come from the last column iterated, so every column in the set
      // is expected to share them. The set must not be empty: the edit title in the constructor chain
      // reads its first element.
      for (ConfigCanvasTransformColumn canvasTransformColumn : canvasTransformColumnSet) {
        // Only the ALL layout takes the caller's isNew. Stored insert, update and delete columns
        // are already in the dialog's set, so they are passed isNew false, which lets
        // saveTransform remove them later if they are disabled.
        switch (canvasTransformColumn.getIncludeOn()) {
          case ALL:
            allColumnsTransform = new TransformColumnDetailsLayout(canvasTransformColumn, isNew, true);
            break;
          case INSERT:
            insertTransform = new TransformColumnDetailsLayout(canvasTransformColumn, false, true);
            break;
          case UPDATE:
            updateTransform = new TransformColumnDetailsLayout(canvasTransformColumn, false, true);
            break;
          case DELETE:
            deleteTransform = new TransformColumnDetailsLayout(canvasTransformColumn, false, true);
            break;
        }
        // These three values seed any include-on type that has no stored column, so every tab
        // offers the same pk flag and the same source and target names.
        pk = canvasTransformColumn.isPrimaryKey();
        sourceColumnName = canvasTransformColumn.getSourceColumnName();
        targetColumnName = canvasTransformColumn.getTargetColumnName();
      }

      // A missing type gets a fresh, disabled column (isNew true, enabled false), so it joins the
      // set only if the user picks a type for it. Existing ones set currentTransform, and the
      // order delete, update, insert, all lets the last match win. Example: a set holding only
      // INSERT and DELETE columns sets current to delete and then to insert, so the Insert tab
      // opens first.
      if (deleteTransform == null) {
        ConfigCanvasTransformColumn deleteTransformColumn = 
            canvasTransformTable.new ConfigCanvasTransformColumn(
                sourceColumnName, targetColumnName, pk);
        deleteTransformColumn.setIncludeOn(IncludeOnType.DELETE);
        deleteTransform = new TransformColumnDetailsLayout(deleteTransformColumn, true, false);
      } else {
        currentTransform = deleteTransform;
      }

      if (updateTransform == null) {
        ConfigCanvasTransformColumn updateTransformColumn = 
            canvasTransformTable.new ConfigCanvasTransformColumn(
                sourceColumnName, targetColumnName, pk);
        updateTransformColumn.setIncludeOn(IncludeOnType.UPDATE);
        updateTransform = new TransformColumnDetailsLayout(updateTransformColumn, true, false);
      } else {
        currentTransform = updateTransform;
      }

      if (insertTransform == null) {
        ConfigCanvasTransformColumn insertTransformColumn = 
            canvasTransformTable.new ConfigCanvasTransformColumn(
                sourceColumnName, targetColumnName, pk);
        insertTransformColumn.setIncludeOn(IncludeOnType.INSERT);
        insertTransform = new TransformColumnDetailsLayout(insertTransformColumn, true, false);
      } else {
        currentTransform = insertTransform;
      }

      if (allColumnsTransform == null) {
        ConfigCanvasTransformColumn allColumnsTransformColumn = 
            canvasTransformTable.new ConfigCanvasTransformColumn(
                sourceColumnName, targetColumnName, pk);
        // The ALL placeholder gets no explicit include-on value, unlike the three placeholders
        // above.
        allColumnsTransform = new TransformColumnDetailsLayout(allColumnsTransformColumn, true, false);
      } else {
        currentTransform = allColumnsTransform;
      }

      // ALL uses the enum text as it is; the others are capitalized from lower case, for example
      // INSERT becomes "Insert". Each badge reads "1" when the layout is enabled and "0" when it
      // is disabled.
      Tab allTab = new Tab(new Span(IncludeOnType.ALL.toString()), allColumnsTransform.createBadge());
      Tab insertTab = new Tab(new Span(StringUtils.capitalize(IncludeOnType.INSERT.toString().toLowerCase())), insertTransform.createBadge());
      Tab updateTab = new Tab(new Span(StringUtils.capitalize(IncludeOnType.UPDATE.toString().toLowerCase())), updateTransform.createBadge());
      Tab deleteTab = new Tab(new Span(StringUtils.capitalize(IncludeOnType.DELETE.toString().toLowerCase())), deleteTransform.createBadge());

      tabSheet = new TabSheet();
      try {
        // using reflection to set autoselect to false on the TabSheet's private tabs
        Field field = TabSheet.class.getDeclaredField("tabs");
        field.setAccessible(true);
        Method method = Tabs.class.getMethod("setAutoselect", boolean.class);
        Tabs innerTabs = (Tabs) field.get(tabSheet);
        // Any exception from the reflective lookup or call is dropped, and the inner Tabs then
        // keep their default autoselect setting.
        method.invoke(innerTabs, false);
      } catch (Exception ex) {
      }

      tabSheet.add(allTab, allColumnsTransform);
      tabSheet.add(insertTab, insertTransform);
      tabSheet.add(updateTab, updateTransform);
      tabSheet.add(deleteTab, deleteTransform);            

      tabSheet.setSizeFull();
      tabSheet.addClassName("no-padding");
      tabSheet.getStyle().set("padding-top", "8px");

      // Keeps currentTransform matched to the selected tab and builds or refreshes that tab's
      // editor.
      tabSheet.addSelectedChangeListener((ComponentEventListener<SelectedChangeEvent> & Serializable) componentEvent -> onSelectedTabChanged(componentEvent));      
      mainLayout.add(tabSheet);

      Anchor helpAnchor = canvas.createHelpAnchor("/doc/html/user-guide.html#_transform_configuration");
      helpAnchor.getStyle().set("margin-right", "auto");

      // Read-only mode gets a plain Close button. Otherwise Apply is wired to applyTransforms, and
      // Validate appears only while the current type is bsh.
      if (readOnly) {
        getFooter().add(helpAnchor,
            new Button(controller.getMessage("Close"), 
                (ComponentEventListener<ClickEvent<Button>> & Serializable) componentEvent -> closeDialog(componentEvent)));
      } else {
        applyButton.addClickListener(
            (ComponentEventListener<ClickEvent<Button>> & Serializable) componentEvent -> applyTransforms(controller, isNew, transformColumnsDialog, componentEvent));
        getFooter().add(helpAnchor, cancelButton, validateButton, applyButton);
      }
      
      /*
       * Ensure everything is properly set up based on selections.
       */
      if (allColumnsTransform.isTransformEnabled() && (currentTransform != allColumnsTransform)) {
        allColumnsTransform.updateEditor();
      }
      if (insertTransform.isTransformEnabled() && (currentTransform != insertTransform)) {
        insertTransform.updateEditor();
      }
      if (updateTransform.isTransformEnabled() && (currentTransform != updateTransform)) {
        updateTransform.updateEditor();
      }
      if (deleteTransform.isTransformEnabled() && (currentTransform != deleteTransform)) {
        deleteTransform.updateEditor();
      }
      tabSheet.setSelectedTab(tabSheet.getTab(currentTransform));
    }
  } // end constructor

  /**
   * Sends focus to the type list of the current layout. Both modes set currentTransform before
   * this can be called.
   */
  public void focusEditor() {
    currentTransform.focusTypeList();
  }

  /**
   * Runs only in canvas mode. At least one of the four layouts must be enabled. Validation
   * short-circuits: the first layout that fails selects its own tab and reports, and the later
   * ones are not checked. When a remove type is chosen, a new column, or one without a source, is
   * dropped from the dialog instead of being saved.
   */
  private void applyTransforms(ConsoleController controller, boolean isNew, 
      TransformColumnsDialog transformColumnsDialog, ClickEvent<Button> componentEvent) {
    if (!allColumnsTransform.isTransformEnabled() && !insertTransform.isTransformEnabled() 
        && !updateTransform.isTransformEnabled() && !deleteTransform.isTransformEnabled()) {
      CommonUiUtils.notify(controller.getMessage("Transform must be enabled for insert, update, and/or delete."));
    } else if (allColumnsTransform.validateTransform() && 
        insertTransform.validateTransform() && 
        updateTransform.validateTransform() &&
        deleteTransform.validateTransform()) {
      // Removal is detected when ALL is remove, or when insert, update and delete are all remove.
      // Example: ALL disabled and all three operations set to remove qualifies. If only insert and
      // update are remove, the normal save path runs.
      if (("remove".equals(allColumnsTransform.getSelectedType())) ||
          ("remove".equals(insertTransform.getSelectedType()) && 
              "remove".equals(updateTransform.getSelectedType()) && 
              "remove".equals(deleteTransform.getSelectedType()))) {
        String srcColumnName = allColumnsTransform.getConfigTransformColumn().getSourceColumnName();
        // A new column or one with no source name deletes the dialog's selected transforms and
        // closes. The diagram is refreshed only for an existing column.
        if (isNew || (srcColumnName == null)) {
          transformColumnsDialog.deleteSelectedTransforms();
          if (!isNew) {
            transformColumnsDialog.refreshDiagram();
          }
          close();
          return;
        } else {
          // An existing column with a source keeps its remove transforms. Each of the four columns
          // takes the source name as its target name, and then they go through the normal saves
          // below.
          allColumnsTransform.getConfigTransformColumn().setTargetColumnName(srcColumnName);
          insertTransform.getConfigTransformColumn().setTargetColumnName(srcColumnName);
          updateTransform.getConfigTransformColumn().setTargetColumnName(srcColumnName);
          deleteTransform.getConfigTransformColumn().setTargetColumnName(srcColumnName);
        }
      }
      // Each save writes its column when enabled. A disabled column is removed from the set when
      // it already existed, or is left out when it is new.
      allColumnsTransform.saveTransform();
      insertTransform.saveTransform();
      updateTransform.saveTransform();
      deleteTransform.saveTransform();
      // sourceColumnCleared is set only during the saves above, so this check must follow them.
      if (sourceColumnCleared) {
        transformColumnsDialog.selectionEvent(null, null);
      }
      transformColumnsDialog.refreshDiagram();
      close();
    }
  }

  /**
   * Handler for the read-only Close button.
   */
  private void closeDialog(ClickEvent<Button> componentEvent) {
    close();
  }

  /**
   * Maps the selected tab back to its layout. A disabled layout is always rebuilt, because its
   * help text describes the enabled state of the other tabs, which may have changed. A layout
   * never built, whose formLayout is still null, is built now. Otherwise only the validate
   * button's visibility is restored.
   */
  private void onSelectedTabChanged(SelectedChangeEvent componentEvent) {
    currentTransform = (TransformColumnDetailsLayout)tabSheet.getComponent(componentEvent.getSelectedTab());
    if (!currentTransform.isTransformEnabled() || currentTransform.formLayout == null) {
      currentTransform.updateEditor();
    } else {
      validateButton.setVisible("bsh".equals(currentTransform.getSelectedType()));
    }
  }

  /**
   * Edit-panel apply. saveTransform writes into the panel's own TransformColumn, so the grid is
   * refilled from the panel's column list to show the change.
   */
  private void applyEditColumns(TransformEditPanel.EditColumnsPanel editColumnsPanel,
      ClickEvent<Button> componentEvent) {
    if (currentTransform.validateTransform()) {      
      currentTransform.saveTransform();
      editColumnsPanel.getColumnsGrid().setItems(editColumnsPanel.getColumns());      
      close();
    }
   }

  /**
   * Static because it depends only on its arguments. Panel shortcuts are off while the dialog is
   * open and on once it closes.
   */
  private static void onOpenedChanged(TransformEditPanel.EditColumnsPanel editColumnsPanel,
      OpenedChangeEvent componentEvent) {
    editColumnsPanel.setShortcutsEnabled(!componentEvent.isOpened());
  }

  /**
   * Example: a window 1600 by 1000 pixels gives a dialog 1200px wide and 900px high.
   */
  private void resizeToClient(ExtendedClientDetails details) {
    setHeight((details.getWindowInnerHeight() - 100) + "px");
    setWidth((details.getWindowInnerWidth() - 400) + "px");
  }

  /**
   * Checks the current layout's script without running it; see the layout's validateScript.
   */
  private void validateScript(ClickEvent<Button> componentEvent) {
    currentTransform.validateScript();
  }

  private void cancel(ClickEvent<Button> componentEvent) {          
    close();
  }
  
  /**
   * Layout for editing one column transform. In the canvas, one instance is
   * kept for each include-on type (all, insert, update and delete), so that
   * changes made on any tab are kept until the dialog is applied.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  class TransformColumnDetailsLayout extends CustomSplitLayout {
    private static final long serialVersionUID = 1L;
    // Values of the JSON format radio group. saveTransform compares against them to decide which
    // header keys go into the expression.
    private final static String NO_HEADER = "No Header";
    private final static String DATA_HEADER = "Data Header";
    private final static String ID_AND_DATA_HEADER = "ID and Data Header";
    // Exactly one of these two is non-null: transformColumn in edit-panel mode,
    // configTransformColumn in canvas mode. Most branches in this class test which one is set.
    private TransformColumn transformColumn;
    private ConfigCanvasTransformColumn configTransformColumn;
    // The binders edit these copies; saveTransform writes the fields to the columns themselves.
    private TransformColumn editedTransformColumn;
    private ConfigCanvasTransformColumn editedConfigTransformColumn;
    // True for a column that the canvas has not yet stored. saveTransform then adds it to the
    // dialog's set instead of removing it when disabled.
    private boolean isNew;
    private VerticalLayout expressionLayout;
    // True only when the selected type matched no known branch in updateEditor, so saveTransform
    // reads the raw ace editor.
    private boolean rawEditor;
    // Replaced on every updateEditor through addHelpAndFields. A null value tells
    // onSelectedTabChanged that the editor has never been built.
    private FormLayout formLayout;
    private Binder<TransformColumn> transformBinder;
    private Binder<ConfigCanvasTransformColumn> configBinder;
    private AceEditor aceEditor;
    private Select<String> optionSelect;
    private ComboBox<String> comboBox;
    private MultiSelectComboBox<String> multiSelectComboBox;
    private RadioButtonGroup<String> radioGroup;
    private Span helpSpan;
    // Edit-panel mode only. It is a combo box of source table columns when that table can be
    // resolved, otherwise a text field. Its form item is hidden for types that need no source.
    private AbstractSinglePropertyField<?,String> sourceField;
    private FormItem sourceFormItem;
    private TextField valueField;
    private TextField idHeaderField;
    private TextField idColumnTextField;
    private TextField dataHeaderField;
    private Checkbox changesOnlyBox;
    private Checkbox ignoreNullsBox;
    private ListBox<String> typeList;
    // Filled lazily by loadSourceColumns and kept for the life of the layout. It stays null when
    // no source table or canvas table supplies names, and the bsh and json editors then fall back
    // to simpler fields.
    private String[] columnNames;

    // The type of transformColumn picks the mode: a TransformColumn means edit-panel, and anything
    // else is cast to a canvas column. When enabled is false the list starts on "<disabled>"
    // whatever type is stored.
    public TransformColumnDetailsLayout(Object transformColumn, boolean isNew, boolean enabled) { 
      String transformType;
      boolean includeOnAll;
      
      if (transformColumn instanceof TransformColumn) {
        this.transformColumn = (TransformColumn)transformColumn;
        editedTransformColumn = this.transformColumn.clone();
        transformType = this.transformColumn.getTransformType();
        includeOnAll = false;
      } else {
        configTransformColumn = (ConfigCanvasTransformColumn)transformColumn;
        editedConfigTransformColumn = canvasTransformTable.new ConfigCanvasTransformColumn(configTransformColumn.getSourceColumnName(),
            configTransformColumn.getTargetColumnName(), configTransformColumn.isPrimaryKey());
        editedConfigTransformColumn.setTransformOrder(configTransformColumn.getTransformOrder());
        transformType = configTransformColumn.getTransformType();
        // Captured for onTypeChanged, which uses it to decide whether enabling this tab disables
        // the ALL tab or the three per-operation tabs.
        includeOnAll = configTransformColumn.getIncludeOn().equals(IncludeOnType.ALL);
      }
      this.isNew = isNew;      
      setSizeFull();
      setSplitterPosition(18);
      expressionLayout = new VerticalLayout();
      expressionLayout.setSpacing(true);
      expressionLayout.setSizeFull();
      expressionLayout.getStyle().set("display", "block");
      expressionLayout.getStyle().set("overflow", "auto");

      // A TreeSet keeps the list sorted and merges duplicates. Only canvas layouts offer
      // "<disabled>". With an engine the types are its registered column transforms; without one
      // they are the built-ins plus any types imported into the canvas.
      Set<String> types = new TreeSet<>();
      if (configTransformColumn != null) {
        types.add(controller.getMessage("<disabled>"));      }
      if (symmetricEngine != null) {
        types.addAll(symmetricEngine.getTransformService().getColumnTransforms().keySet());        
      } else {
        types.addAll(TransformService.getBuiltInColumnTransformTypes());
        if (canvas != null) {
          types.addAll(canvas.getContext().getImportedTransformColumnTypeSet());
        }
      }
      // The stored type is always offered, even if no source above lists it.
      types.add(transformType);
      typeList = new ListBox<>();
      typeList.setItems(types);
      typeList.setWidth("95%");
      typeList.addClassName("shade-selection");
      typeList.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ListBox<String>, String>> & Serializable) componentEvent -> onTypeChanged(includeOnAll, componentEvent));
      typeList.setReadOnly(readOnly);
      addToPrimary(typeList);
      addToSecondary(expressionLayout);
      // This fires the change listener. In edit-panel mode that builds the editor at once. In
      // canvas mode tabSheet is still null, so nothing is built yet.
      typeList.setValue(enabled ? transformType : controller.getMessage("<disabled>"));
    }

    /*
     * Rebuilds the expression layout for the currently selected transform type.
     */
    public void updateEditor() {
      expressionLayout.removeAll();    
      validateButton.setVisible(false);

      // Removed and added back at the end so the secondary area shows the rebuilt layout.
      if (getChildren().collect(Collectors.toList()).contains(expressionLayout)) {
        remove(expressionLayout);
      }

      rawEditor = false;  
      String transformExpression;
      if (transformColumn != null) {
        transformExpression = transformColumn.getTransformExpression();
      } else {
        transformExpression = configTransformColumn.getTransformExpression();
      }

      // Only canvas layouts can be disabled. The help text reports the enabled state of the
      // insert, update and delete layouts and fills its %s slots in that order. Example: on the
      // ALL tab with insert and delete enabled, the text reads "Enabled for insert and delete
      // only." plus the hint to select a type.
      if (typeList.getValue().equals(controller.getMessage("<disabled>"))) {
        IncludeOnType includeOn = configTransformColumn.getIncludeOn();
        List<String> enabledList = new ArrayList<>();
        if (insertTransform != null && insertTransform.isTransformEnabled()) {
          enabledList.add(IncludeOnType.INSERT.toString().toLowerCase());          
        } 
        if (updateTransform != null && updateTransform.isTransformEnabled()) {
          enabledList.add(IncludeOnType.UPDATE.toString().toLowerCase());
        }
        if (deleteTransform != null && deleteTransform.isTransformEnabled()) {
          enabledList.add(IncludeOnType.DELETE.toString().toLowerCase());
        }
        String prefix = "";
        String suffix = "";
        // On the ALL tab all three operations may be enabled, which is the "separately" case.
        if (includeOn.equals(IncludeOnType.ALL)) {
          switch (enabledList.size()) {
            case 0:
              prefix = controller.getMessage("Disabled for insert, update, and delete.  ");
              break;
            case 1:
              prefix = controller.getMessage("Enabled for %s only. ", enabledList.toArray());
              break;
            case 2:
              prefix = controller.getMessage("Enabled for %s and %s only.  ", enabledList.toArray());
              break;
            case 3:
              prefix = controller.getMessage("Enabled for insert, update, and delete, separately.  ");
              break;                           
          }
          suffix = controller.getMessage("Select a transform type on the left to enable one transform for insert, update, and delete.");
        } else {
          // On an operation tab this layout is itself disabled and so missing from enabledList,
          // which is why at most two entries are possible and the switch below has no case 3.
          if (allColumnsTransform.isTransformEnabled()) {
              prefix = controller.getMessage("Enabled for insert, update, and delete.  ");
              suffix = controller.getMessage("Select a transform type on the left to enable a transform for %s only.", 
                  includeOn.toString().toLowerCase());                
          } else {
            switch (enabledList.size()) {
              case 0:
                prefix = controller.getMessage("Disabled for insert, update, and delete.  ");
                break;
              case 1:
                prefix = controller.getMessage("Enabled for %s only. ", enabledList.toArray());
                break;
              case 2:
                prefix = controller.getMessage("Enabled for %s and %s only.  ", enabledList.toArray());
                break;                
            }
            suffix = controller.getMessage("Select a transform type on the left to enable a transform for %s.", 
                includeOn.toString().toLowerCase());
          }
        }
        // Read-only viewers get only the status part, trimmed, without the hint to select a type.
        if (readOnly) {
          addHelpAndFields(prefix.trim());
        } else {
          addHelpAndFields(prefix + suffix);
        }
      } else if (typeList.getValue().equals("const")) {
        addHelpAndFields(
            "Constant Transform ('const'): This transformation type allows you to map a constant value "
            + "to the given target column. The constant itself is placed in transform_expression.");
        // Each ace-editor type builds a new editor filled with the stored expression;
        // saveTransform reads it back from the same field.
        aceEditor = ButtonFactory.createAceEditor();
        aceEditor.setSizeFull();
        aceEditor.setValue(transformExpression);
        aceEditor.setId("expression");
        NativeLabel expressionLabel = new NativeLabel("Expression");
        expressionLabel.setFor(aceEditor);
        expressionLayout.add(expressionLabel);
        expressionLayout.addAndExpand(aceEditor);
      } else if (typeList.getValue().equals("bsh")) {
        addHelpAndFields(
            "BeanShell Script Transform ('bsh'): This transformation allows you to provide a "
            + "BeanShell script in transform_expression and executes the script at the time of transformation.");
        HorizontalLayout menuLayout = new HorizontalLayout();

        MenuBar builtInVariableMenu = new MenuBar();
        builtInVariableMenu.getStyle().set("margin", "16px 0");
        MenuItem builtInVariables = builtInVariableMenu.addItem(controller.getMessage("Built-in Variables"));
        builtInVariables.add(ButtonFactory.getDropdownIcon());

        // Keys are display strings of the form "name - Type". The completion provider gets the map
        // with those types, and insertBuiltInVariable strips each key down to the name.
        Map<String, Class<?>> builtInVariableMap = new HashMap<>();
        builtInVariableMap.put(controller.getMessage("bshContext - Map<String, Object>"), Map.class);
        builtInVariableMap.put(controller.getMessage("channelId - String"), String.class);
        builtInVariableMap.put(controller.getMessage("context - DataContext"), DataContext.class);
        builtInVariableMap.put(controller.getMessage("currentValue - String"), String.class);
        builtInVariableMap.put(controller.getMessage("engine - ISymmetricEngine"), ISymmetricEngine.class);
        builtInVariableMap.put(controller.getMessage("includeOn - IncludeOnType"), IncludeOnType.class);
        builtInVariableMap.put(controller.getMessage("log - Logger"), Logger.class);
        builtInVariableMap.put(controller.getMessage("oldValue - String"), String.class);
        builtInVariableMap.put(controller.getMessage("sourceCatalogName - String"), String.class);
        builtInVariableMap.put(controller.getMessage("sourceDmlType - DataEventType"), DataEventType.class);
        builtInVariableMap.put(controller.getMessage("sourceDmlTypeString - String"), String.class);
        builtInVariableMap.put(controller.getMessage("sourceNode - Object"), Object.class);
        builtInVariableMap.put(controller.getMessage("sourceNodeExternalId - Object"), Object.class);
        builtInVariableMap.put(controller.getMessage("sourceNodeGroupId - Object"), Object.class);
        builtInVariableMap.put(controller.getMessage("sourceNodeId - Object"), Object.class);
        builtInVariableMap.put(controller.getMessage("sourceSchemaName - String"), String.class);
        builtInVariableMap.put(controller.getMessage("sourceTableName - String"), String.class);
        builtInVariableMap.put(controller.getMessage("sqlTemplate - ISqlTemplate"), ISqlTemplate.class);
        builtInVariableMap.put(controller.getMessage("targetNode - Object"), Object.class);
        builtInVariableMap.put(controller.getMessage("targetNodeExternalId - Object"), Object.class);
        builtInVariableMap.put(controller.getMessage("targetNodeGroupId - Object"), Object.class);
        builtInVariableMap.put(controller.getMessage("targetNodeId - Object"), Object.class);
        builtInVariableMap.put(controller.getMessage("transformedData - TransformedData"), TransformedData.class);
        builtInVariableMap.put(controller.getMessage("transformColumn - TransformColumn"), TransformColumn.class);
        List<String> variables = new ArrayList<>(builtInVariableMap.keySet());
        Collections.sort(variables);
        for (String variable : variables) {
          builtInVariables.getSubMenu()
              .addItem(variable, (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) componentEvent -> insertBuiltInVariable(componentEvent));
        }
        builtInVariableMenu.setEnabled(!readOnly);
        menuLayout.add(builtInVariableMenu);

        aceEditor = ButtonFactory.createAceEditor();
        aceEditor.addValueChangeListener(new AceCompletionProvider(aceEditor, builtInVariableMap));

        MenuBar dataVariableMenu = new MenuBar();
        dataVariableMenu.getStyle().set("margin", "16px 0");
        MenuItem dataVariables = dataVariableMenu.addItem(controller.getMessage("Data Variables"));
        dataVariables.add(ButtonFactory.getDropdownIcon());
        
        // Data variables are the source columns plus an "old_" copy of each, sorted and then
        // upper-cased. Example: columns id and name give ID, NAME, OLD_ID, OLD_NAME. The menu is
        // omitted when no source columns are known.
        loadSourceColumns();
        if (columnNames != null) {
          String[] oldColumnNames = new String[columnNames.length];
          for (int i = 0; i < columnNames.length; i++) {
            oldColumnNames[i] = "old_" + columnNames[i];
          }
          String[] allColumnNames = ArrayUtils.addAll(columnNames, oldColumnNames);
          Arrays.sort(allColumnNames);
          for (String columnName : allColumnNames) {
            dataVariables.getSubMenu()
                .addItem(columnName.toUpperCase(), (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) componentEvent -> insertDataVariable(componentEvent));
          }
          dataVariableMenu.setEnabled(!readOnly);
          menuLayout.add(dataVariableMenu);
        }
        expressionLayout.add(menuLayout);

        aceEditor.setMode(AceMode.java);
        aceEditor.setSizeFull();
        aceEditor.setValue(transformExpression);
        aceEditor.setId("expression");
        NativeLabel expressionLabel = new NativeLabel("Expression");
        expressionLabel.setFor(aceEditor);        
        expressionLayout.add(expressionLabel);
        expressionLayout.addAndExpand(aceEditor);
        // bsh is the only type that shows Validate.
        validateButton.setVisible(true);
      } else if (typeList.getValue().equals("java")) {
        addHelpAndFields(
            "Java Transform ('java'): Use Java code in the transform expression that is included in the "
            + "transform method of a class that extends JavaColumnTransform. The class is compiled whenever "
            + "the transform expression changes and kept in memory for runtime. The code must return a String "
            + "for the new value of the column being mapped.");
        aceEditor = ButtonFactory.createAceEditor();
        aceEditor.setMode(AceMode.java);
        aceEditor.setSizeFull();
        aceEditor.setValue(transformExpression);
        aceEditor.setId("expression");
        NativeLabel expressionLabel = new NativeLabel("Expression");
        expressionLabel.setFor(aceEditor);        
        expressionLayout.add(expressionLabel);
        expressionLayout.addAndExpand(aceEditor);
      } else if (typeList.getValue().equals("variable")) {
        addHelpAndFields(
            "Variable Transform ('variable'): This transformation type allows you to map a built-in "
            + "dynamic variable to the given target column. The variable name is placed in transform_expression.");
        // Options are sorted and the stored expression is selected when it matches one exactly.
        // Otherwise the first sorted option is preselected, because an empty selection is not
        // allowed.
        String[] options = VariableColumnTransform.getOptions();
        Arrays.sort(options);
        optionSelect = new Select<>();
        optionSelect.setItems(options);
        optionSelect.setWidth("50%");
        optionSelect.setEmptySelectionAllowed(false);
        for (String string : options) {
          if (transformExpression != null && transformExpression.equals(string)) {
            optionSelect.setValue(string);
          }
        }
        if (optionSelect.getValue() == null) {
          optionSelect.setValue(options[0]);
        }
        formLayout.addFormItem(optionSelect, "Enter Variable Value");
        addSpacer();
      } else if (typeList.getValue().equals("substr")) {
        addHelpAndFields(
            "Substring Transform ('substr'): This transformation computes a substring of "
            + "the source column data and uses the substring as the target column value. The "
            + "transform_expression can be a single integer ( n , the beginning index), or a "
            + "pair of comma-separated integers ( n,m - the beginning and ending index). "
            + "The transform behaves as the Java substring function would using the specified "
            + "values in transform_expression.");
        // valueField and dataHeaderField are reused here as the begin and end index fields, which
        // saveTransform joins with a comma.
        valueField = new TextField();
        valueField.setWidth("50%");
        formLayout.addFormItem(valueField, "Begin Index");
        dataHeaderField = new TextField();
        dataHeaderField.setWidth("50%");
        // Only an expression containing a comma is split into the two fields, at its first comma.
        // Any other expression fills only the begin field.
        if (transformExpression != null && transformExpression.contains(",")) {
          valueField.setValue(transformExpression.substring(0, transformExpression.indexOf(",")));
          dataHeaderField.setValue(transformExpression.substring(transformExpression.indexOf(",") + 1));
        } else if (transformExpression != null) {
          valueField.setValue(transformExpression);
        }
        formLayout.addFormItem(dataHeaderField, "End Index");
        addSpacer();
      } else if (typeList.getValue().equals("left")) {
        addHelpAndFields(
            "The Left Transform ('left') returns the first N characters");
        valueField = new TextField();
        valueField.setWidth("50%");
        formLayout.addFormItem(valueField, "Number of Characters");
        valueField.setValue(transformExpression == null ? "" : transformExpression);
        addSpacer();
      } else if (typeList.getValue().equals("trim")) {
        addHelpAndFields(
            "The Trim Transform ('trim') removes whitespace at the start and end of a string");
        addSpacer();
      } else if (typeList.getValue().equals("bleft")) {
        addHelpAndFields(
            "The Binary Left Transform ('bleft') returns characters that are part of the first N bytes");
        valueField = new TextField();
        valueField.setWidth("50%");
        formLayout.addFormItem(valueField, "Number of Bytes");
        valueField.setValue(transformExpression == null ? "" : transformExpression);
        addSpacer();
      } else if (typeList.getValue().equals("multiply")) {
        addHelpAndFields(
            "Multiplier Transform ('multiply'): This transformation allows for the creation of "
            + "multiple rows in the target table based on the transform_expression. This transform "
            + "type can only be used on a primary key column. The transform_expression is a SQL "
            + "statement that returns the list to be used to create the multiple targets.");
        aceEditor = ButtonFactory.createAceEditor();
        aceEditor.setSizeFull();
        aceEditor.setValue(transformExpression);
        aceEditor.setId("expression");
        NativeLabel expressionLabel = new NativeLabel("Expression");
        expressionLabel.setFor(aceEditor);        
        expressionLayout.add(expressionLabel);
        expressionLayout.addAndExpand(aceEditor);
      } else if (typeList.getValue().equals("lookup")) {
        addHelpAndFields(
            "Lookup Transform ('lookup'): This transformation determines the target column value "
            + "by using a query, contained in transform_expression to lookup the value in another "
            + "table. The query must return a single row, and the first column of the query is used "
            + "as the value. Your query references source column values by prefixing with a colon "
            + "(e.g., :MY_COLUMN).  If the transform is an EXTRACT transform you can reference "
            + "the source catalog using $(sourceCatalogName) or the source schema using $(sourceSchemaName).");
        aceEditor = ButtonFactory.createAceEditor();
        aceEditor.setMode(AceMode.sql);
        aceEditor.setSizeFull();
        aceEditor.setValue(transformExpression);
        aceEditor.setId("expression");
        NativeLabel expressionLabel = new NativeLabel("Expression");
        expressionLabel.setFor(aceEditor);        
        expressionLayout.add(expressionLabel);
        expressionLayout.addAndExpand(aceEditor);
      } else if (typeList.getValue().equals("clarionDateTime")) {
        addHelpAndFields(
            "Clarion Date Time ('clarionDateTime'): Convert a Clarion date with optional time into a timestamp. "
            + "Clarion dates are stored as the number of days since December 28, 1800, "
            + "while Clarion times are stored as hundredths of a second since midnight, plus one. "
            + "Use a source column of the Clarion date and a target column of the timestamp.");
        comboBox = new ComboBox<>();
        comboBox.setWidth("50%");
        comboBox.addCustomValueSetListener((ComponentEventListener<ComboBoxBase.CustomValueSetEvent<ComboBox<String>>> & Serializable) componentEvent -> addExpressionCustomValue(componentEvent));
        // In edit-panel mode the loop reads only the first table key of the panel and breaks,
        // taking column names from the table cache. In canvas mode the canvas table's source
        // columns are used.
        Collection<String> columnNames = null;
        if (transformTableLink != null) {
          for (Iterator<TransformTableNodeGroupLink> iterator = editColumnsPanel.getColumnsByTable().keySet().iterator(); iterator.hasNext();) {
            TransformTableNodeGroupLink transform =  iterator.next();
            Table table = controller.getSymmetricEngine().getDatabasePlatform().getTableFromCache(
                transform.getSourceCatalogName(), transform.getSourceSchemaName(), 
                transform.getSourceTableName(), false);
            if (table != null) {
              columnNames = Arrays.asList(table.getColumnNames());
            }
            break;
          }
        } else if (canvasTransformTable != null) {
          columnNames = canvasTransformTable.getSourceColumnNames();
        }
        if (columnNames != null) {
          boolean found = false;
          Set<String> expressionItems = new HashSet<>();
          String selectedItem = comboBox.getValue();
          for (String column: columnNames) {
            expressionItems.add(column);
            if (transformExpression != null && transformExpression.equals(column)) {
              selectedItem = column;
              found = true;
            }
          }
          // A stored expression that names no known column is kept as an extra item and selected,
          // so it is not lost on save. Example: "T_COL" when the columns are A and B adds T_COL
          // and selects it.
          if (!found && transformExpression != null) {
            expressionItems.add(transformExpression);
            selectedItem = transformExpression;
          } 
          setExpressionItems(expressionItems);
          comboBox.setValue(selectedItem);
        } 
        formLayout.addFormItem(comboBox, "Optional source column that contains the time"); 
        addSpacer();
      } else if (typeList.getValue().equals("columnsToRowsKey")) {
        addHelpAndFields(
            "Columns To Rows ('columnsToRowsKey'): Convert column values from a single source row " 
            + "into a row per column value at the target. Two column mappings are needed to complete "
            + "the work: use \"columnsToRowsKey\" to map which source column is used, and use " 
            + "\"columnsToRowsValue\" to map the value. The \"columnsToRowsKey\" mapping requires " 
            + "an expression in the format of \"column1=key1,column2=key2\" to list the source "
            + "column names and which key value is stored in the target column.");
        aceEditor = ButtonFactory.createAceEditor();
        aceEditor.setSizeFull();
        aceEditor.setValue(transformExpression);
        aceEditor.setId("expression");
        NativeLabel expressionLabel = new NativeLabel("Expression");
        expressionLabel.setFor(aceEditor);        
        expressionLayout.add(expressionLabel);
        expressionLayout.addAndExpand(aceEditor);
      } else if (typeList.getValue().equals("columnsToRowsValue")) {
        addHelpAndFields(
            "Columns To Rows ('columnsToRowsValue'): Convert column values from a single source row " 
            + "into a row per column value at the target. Two column mappings are needed to complete "
            + "the work: use \"columnsToRowsKey\" to map which source column is used, and use " 
            + "\"columnsToRowsValue\" to map the value. The \"columnsToRowsValue\" mapping sets "
            + "the column's value at the target and allows an optional expression: \"changesOnly=true\" "
            + "to convert only rows when the old and new values have changed; \"ignoreNulls=true\" "
            + "to convert only rows that are not null.");
        changesOnlyBox = new Checkbox("Changes Only");
        changesOnlyBox.setSizeFull();
        ignoreNullsBox = new Checkbox("Ignore Nulls");
        ignoreNullsBox.setSizeFull();
        // A comma splits the expression: the changesOnly flag is read from the part before it and
        // ignoreNulls from the part after. Example: "changesOnly=true,ignoreNulls=false" checks
        // only Changes Only. Without a comma, any "true" in the string checks the box whose key
        // appears.
        if (transformExpression != null) {
          if (transformExpression.contains("changesOnly")) {
            if (transformExpression.contains(",")) {
              if (transformExpression.substring(0, transformExpression.indexOf(",")).contains("true")) {
                changesOnlyBox.setValue(true);
              } else {
                changesOnlyBox.setValue(false);
              }
            } else {
              if (transformExpression.contains("true")) {
                changesOnlyBox.setValue(true);
              } else {
                changesOnlyBox.setValue(false);
              }
            }
          }
          if (transformExpression.contains("ignoreNulls")) {
            if (transformExpression.contains(",")) {
              if (transformExpression.substring(transformExpression.indexOf(",") + 1).contains("true")) {
                ignoreNullsBox.setValue(true);
              } else {
                ignoreNullsBox.setValue(false);
              }
            } else {
              if (transformExpression.contains("true")) {
                ignoreNullsBox.setValue(true);
              } else {
                ignoreNullsBox.setValue(false);
              }
            }
          }
        }
        formLayout.addFormItem(changesOnlyBox, new NativeLabel());
        formLayout.addFormItem(ignoreNullsBox, new NativeLabel());
        addSpacer();
      } else if (typeList.getValue().equals("parameter")) {
        addHelpAndFields(null);
        // Raw list. With an engine it holds the current parameter names; without one, the
        // parameter metadata keys plus the console defaults, sorted as strings.
        List parameterList = new ArrayList<>();
        if (symmetricEngine != null) {
          parameterList.addAll(symmetricEngine.getParameterService().getAllParameters().keySet());
        } else {
          parameterList.addAll(ParameterConstants.getParameterMetaData().keySet());
          parameterList.addAll(ConsoleProperties.getDefaultParameters().keySet());
        }
        Collections.sort(parameterList);
        String selectedItem = null;
        // The stored expression is selected when it is a known parameter; otherwise the first
        // sorted name is.
        if (transformExpression != null && parameterList.contains(transformExpression)) {
          selectedItem = transformExpression;
        } else {
          selectedItem = (String) parameterList.iterator().next();
        }
        optionSelect = new Select<>();
        optionSelect.setItems((List<String>) parameterList.stream().map(Object::toString).collect(Collectors.toList()));
        optionSelect.setWidth("50%");
        optionSelect.setValue(selectedItem);
        formLayout.addFormItem(optionSelect, "Parameters");
        addSpacer();
      } else if (typeList.getValue().equals("math")) {
        addHelpAndFields(
            "Mathematical Transform ('math'): This transformation allows you to perform mathematical "
            + "equations in the transform expression.");
        aceEditor = ButtonFactory.createAceEditor();
        aceEditor.setSizeFull();
        aceEditor.setValue(transformExpression);
        aceEditor.setId("expression");
        NativeLabel expressionLabel = new NativeLabel("Expression");
        expressionLabel.setFor(aceEditor);        
        expressionLayout.add(expressionLabel);
        expressionLayout.addAndExpand(aceEditor);
      } else if (typeList.getValue().equals("valueMap")) {
        addHelpAndFields(
            "Value Map Transform ('valueMap'): This transformation allows for simple value " 
            + "substitutions through use of the transform expression. The transform expression "
            + "should consist of a space separated list of value pairs of the format "
            + "sourceValue=TargetValue.");
        aceEditor = ButtonFactory.createAceEditor();
        aceEditor.setSizeFull();
        aceEditor.setValue(transformExpression);
        aceEditor.setId("expression");
        NativeLabel expressionLabel = new NativeLabel("Expression");
        expressionLabel.setFor(aceEditor);        
        expressionLayout.add(expressionLabel);
        expressionLayout.addAndExpand(aceEditor);
      } else if (typeList.getValue().equals("additive")) {
        addHelpAndFields(
            "Additive Transform ('additive'): This transformation type is used for numeric data. " 
            + "It computes the change between the old and new values on the source and then adds " 
            + "the change to the existing value in the target column. That is, target = target " 
            + "+ multiplier (source_new - source_old), where multiplier is a constant found in the " 
            + "transform_expression (default is 1 if not specified). For example, if the source "
            + "column changed from a 2 to a 4, the target column is currently 10, and the "
            + "multiplier is 3, the effect of the transform will be to change the target column " 
            + "to a value of 16 ( 10+3*(4-2) => 16 ). Note that, in the case of deletes, the new "
            + "column value is considered 0 for the purposes of the calculation.");
        valueField = new TextField();
        valueField.setWidth("50%");
        formLayout.addFormItem(valueField, "Multiplier");
        valueField.setValue(transformExpression == null ? "" : transformExpression);
        addSpacer();
      } else if (typeList.getValue().equals("copy")) {
        addHelpAndFields(
            "Copy Column Transform ('copy'): This transformation type copies the source column "
            + "value to the target column. This is the default behavior.");
        addSpacer();
      } else if (typeList.getValue().equals("copyIfChanged")) {
        addHelpAndFields(
            "Copy If Changed Transform ('copyIfChanged'): This transformation will copy the value " 
            + "to the target column if the source value has changed. More specifically, the copy will "
            + "occur if the the old value of the source does not equal the new value. " 
            + "If the old and new are, in fact, equal, then either the column will be ignored " 
            + "or the row will be ignored, based on the setting of the transform expression. "
            + "If the transform expression is equal to the string 'IgnoreColumn', the column " 
            + "will be ignored; otherwise, the row will be ignored.");
        valueField = new TextField();
        valueField.setWidth("50%");
        formLayout.addFormItem(valueField, "Expression");
        valueField.setValue(transformExpression == null ? "" : transformExpression);
        addSpacer();
      } else if (typeList.getValue().equals("identity")) {
        addHelpAndFields(
            "Identity Transform ('identity'): This transformation allows you to insert "
            + "into an identity column by computing a new identity, not copying the actual "
            + "identity value from the source.");
        addSpacer();
      } else if (typeList.getValue().equals("remove")) {
        addHelpAndFields(
            "Remove Column Transform ('remove'): This transformation type removes the source "
            + "column. This transform type is only valid for a table transformation type of "
            + "'IMPLIED' where all the columns from the source are automatically copied to the target.");
        addSpacer();
      } else if (typeList.getValue().equals("isNull")) {
        addHelpAndFields(
            "IsNull Value Transform ('isNull'): This transformation checks to see if "
            + "the source value is null and if so replaces it with the provided value.");
        valueField = new TextField();
        valueField.setWidth("50%");
        formLayout.addFormItem(valueField, "Replacement Value");
        valueField.setValue(transformExpression == null ? "" : transformExpression);
        addSpacer();
      } else if (typeList.getValue().equals("isEmpty")) {
          addHelpAndFields(
              "Is Empty Transform ('isEmpty'): This transformation checks to see if "
              + "a string is null or has a lenght of zero.  If either condition are met the replacement value will be used.");
          valueField = new TextField();
          valueField.setWidth("50%");
          formLayout.addFormItem(valueField, "Replacement Value");
          valueField.setValue(transformExpression == null ? "" : transformExpression);
          addSpacer();
      } else if (typeList.getValue().equals("isBlank")) {
        addHelpAndFields(
            "Is Blank Transform ('isBlank'): This transformation checks to see if "
            + "a string is null or has a lenght of zero AFTER trim().  If either condition are met the replacement value will be used.");
        valueField = new TextField();
        valueField.setWidth("50%");
        formLayout.addFormItem(valueField, "Replacement Value");
        valueField.setValue(transformExpression == null ? "" : transformExpression);
        addSpacer();
      } else if (typeList.getValue().equals("deletedColumns")) {
        addHelpAndFields(
            "Deleted Columns ('deletedColumns'): For an update, returns a comma-separated list of "
            + "columns names that were set to null.");
        addSpacer();
      } else if (typeList.getValue().equals("json")) {
        addHelpAndFields(
            "JSON Transform ('json'): This transformation converts the row to JSON format "
            + "with options to exclude columns, add a data header, or add an ID.");
        // parseExpression turns the stored expression into key and value pairs. The keys read here
        // are excludeColumnNames, idColumnName, dataHeader and idHeader.
        Map<String, String> transformExpressionMap = new HashMap<>();
        if (StringUtils.isNotBlank(transformExpression)) {
          transformExpressionMap.putAll(JsonColumnTransform.parseExpression(transformExpression));
        }
        loadSourceColumns();
        AbstractField<?, String> idColumnField;                
        // With known columns, excluded names are picked in a case-insensitive multi-select, and
        // stored exclusions that are not real columns are still offered. The same sorted set is
        // then cleared and refilled to feed the ID column combo. Without columns, plain text
        // fields take comma-separated names and the ID column.
        if (columnNames != null) {
          multiSelectComboBox = new MultiSelectComboBox<>();          
          multiSelectComboBox.setWidthFull();
          Set<String> columnNameSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);          
          columnNameSet.addAll(Arrays.asList(columnNames));
          Set<String> excludedColumnNameSet = new HashSet<>();
          if (transformExpressionMap.containsKey("excludeColumnNames")) {
            excludedColumnNameSet.addAll(Arrays.asList(transformExpressionMap.get("excludeColumnNames").split(",")));
            columnNameSet.addAll(excludedColumnNameSet);            
          }
          setJsonExcludeItems(new ArrayList<String>(columnNameSet));
          multiSelectComboBox.setValue(excludedColumnNameSet);
          formLayout.addFormItem(multiSelectComboBox, "Excluded Column Names");
          comboBox = new ComboBox<>();
          comboBox.setWidth("50%");
          columnNameSet.clear();
          columnNameSet.addAll(Arrays.asList(columnNames));
          if (transformExpressionMap.containsKey("idColumnName")) {
            columnNameSet.add(transformExpressionMap.get("idColumnName"));
          }
          setExpressionItems(columnNameSet);
          idColumnField = comboBox;
        } else {
          valueField = new TextField();
          valueField.setWidthFull();
          if (transformExpressionMap.containsKey("excludeColumnNames")) {
            valueField.setValue(transformExpressionMap.get("excludeColumnNames"));
          }
          formLayout.addFormItem(valueField, "Excluded Column Names (Comma-Separated)");
          idColumnTextField = new TextField();
          idColumnTextField.setWidth("50%");
          idColumnField = idColumnTextField;          
        }
        radioGroup = new RadioButtonGroup<>("Format");
        radioGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        radioGroup.setMinWidth("190px");
        radioGroup.getStyle().set("margin-top", "8px");
        radioGroup.setItems(NO_HEADER, DATA_HEADER, ID_AND_DATA_HEADER);
        Label exampleLabel = new Label();
        exampleLabel.getStyle()
          .set("font-family", "monospace")
          .set("font-size", "var(--lumo-font-size-xs)")
          .set("white-space", "pre")
          .set("margin-top", "20px");
        HorizontalLayout formatOptionsLayout = new HorizontalLayout(radioGroup, exampleLabel);
        formLayout.add(formatOptionsLayout);
        idHeaderField = new TextField();
        idHeaderField.setWidth("50%");
        FormItem idHeaderItem = formLayout.addFormItem(idHeaderField, "ID Header");
        FormItem idColumnItem = formLayout.addFormItem(idColumnField, "ID Column");
        dataHeaderField = new TextField();
        dataHeaderField.setWidth("50%");
        FormItem dataHeaderItem = formLayout.addFormItem(dataHeaderField, "Data Header");
        // The listener is added before the radio value is set, so the initial setValue below fires
        // it and hides the fields the stored format does not use.
        radioGroup.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) componentEvent -> updateExampleVisibility(idHeaderItem, 
            idColumnItem, dataHeaderItem, exampleLabel, componentEvent));
        // Format restored from the keys: dataHeader with idHeader means ID and data header,
        // dataHeader alone means data header, and neither means no header.
        if (transformExpressionMap.containsKey("dataHeader")) {
          dataHeaderField.setValue(transformExpressionMap.get("dataHeader"));
          if (transformExpressionMap.containsKey("idHeader")) {
            idHeaderField.setValue(transformExpressionMap.get("idHeader"));
            idColumnField.setValue(transformExpressionMap.get("idColumnName"));
            radioGroup.setValue(ID_AND_DATA_HEADER);
          } else {
            radioGroup.setValue(DATA_HEADER);
          }
        } else {
          radioGroup.setValue(NO_HEADER);
        }
        addSpacer();
      } else {           
        // Unknown or imported types get no help text and a raw expression editor; rawEditor tells
        // saveTransform to read it back.
        addHelpAndFields(null);
        aceEditor = ButtonFactory.createAceEditor();
        aceEditor.setSizeFull();
        aceEditor.setValue(transformExpression);
        aceEditor.setId("expression");
        NativeLabel expressionLabel = new NativeLabel("Expression");
        expressionLabel.setFor(aceEditor);        
        expressionLayout.add(expressionLabel);
        expressionLayout.addAndExpand(aceEditor);
        rawEditor = true;
      }
      // Fields not created by the chosen branch are null and skipped by setFieldsReadOnly.
      if (readOnly) {
        if (aceEditor != null) {
          aceEditor.setReadOnly(true);
        }
        setFieldsReadOnly(optionSelect, valueField, idHeaderField, idColumnTextField, dataHeaderField, 
            comboBox, multiSelectComboBox, radioGroup, changesOnlyBox, ignoreNullsBox);
      }
      // Hides the source field for types that need no source column; saveTransform then clears the
      // field before writing.
      if (sourceFormItem != null) {
        sourceFormItem.setVisible(requiresSourceColumn(getSelectedType()));
      }
      addToSecondary(expressionLayout);
    }

    // Builds the help span, a new form layout and a new binder on the edited copy, then the mode's
    // common fields. In edit-panel mode these are pk, source, target (required) and include-on. In
    // canvas mode they are pk and, in some cases, the transform order.
    private void addHelpAndFields(String helpString) {
      if (helpString != null) {
        helpSpan = new Span(helpString);
        if (transformColumn != null) {
          // Only edit-panel help is sized to the window; see resizeHelpSpan.
          UI.getCurrent().getPage().retrieveExtendedClientDetails((ExtendedClientDetailsReceiver & Serializable) this::resizeHelpSpan);
        }
        helpSpan.getStyle().set("margin-bottom", "-40px");
        expressionLayout.add(helpSpan);
      }
      HorizontalLayout horizontalLayout = new HorizontalLayout();
      formLayout = new FormLayout();
      formLayout.setWidth("50%");
      formLayout.setResponsiveSteps(new ResponsiveStep("0", 1, ResponsiveStep.LabelsPosition.TOP));
      Checkbox pk = new Checkbox(controller.getMessage("Primary Key"));
      pk.setWidthFull();
      if (transformColumn != null) {
        transformBinder = new Binder<>(TransformColumn.class);
        transformBinder.setBean(editedTransformColumn);
        transformBinder.forField(pk).bind("pk");
        formLayout.addFormItem(pk, new NativeLabel());
        ISymmetricDialect dbDialect = controller.getSymmetricEngine().getSymmetricDialect();
        Table sourceTable = null;
        Table targetTable = null;
        // Source and target tables are looked up only when the panel holds exactly one table. If
        // the cache lookup throws, both stay null and plain text fields are used.
        if (editColumnsPanel.getColumnsByTable().keySet().size() == 1) {
          TransformTable transformTable = editColumnsPanel.getColumnsByTable().keySet().iterator().next();
          try {
            sourceTable = dbDialect.getPlatform().getTableFromCache(transformTable.getSourceCatalogName(), 
                transformTable.getSourceSchemaName(), transformTable.getSourceTableName(), false); 
            targetTable = dbDialect.getPlatform().getTableFromCache(transformTable.getTargetCatalogName(), 
                transformTable.getTargetSchemaName(), transformTable.getTargetTableName(), false); 
          } catch (Exception ex) {            
          }
        }
        if (sourceTable != null) {
          List<String> sourceColumnNameList = new ArrayList<>();
          for (Column col : sourceTable.getColumns()) {
            sourceColumnNameList.add(col.getName());
          }
          ComboBox<String> sourceColumnNameCombo = new ComboBox<String>();
          sourceColumnNameCombo.setItems((ItemFilter<String> & Serializable) this::matchesSourceColumnItem, sourceColumnNameList);
          sourceColumnNameCombo.addCustomValueSetListener((ComponentEventListener<ComboBoxBase.CustomValueSetEvent<ComboBox<String>>> & Serializable) componentEvent -> addSourceCustomValue(sourceColumnNameCombo, componentEvent));
          sourceField = sourceColumnNameCombo;
        } else {
          sourceField = new TextField();
        }
        ((HasSize) sourceField).setWidth("50%");
        // Binding after setBean loads the field from the edited copy, and later writeBean copies
        // it to the real column.
        transformBinder.forField(sourceField).bind("sourceColumnName");
        sourceFormItem = formLayout.addFormItem(sourceField, controller.getMessage("Source"));
        NativeLabel targetColumnNameLabel = new NativeLabel(controller.getMessage("Target"));
        targetColumnNameLabel.setClassName("required");
        if (targetTable != null) {
          List<String> targetColumnNameList = new ArrayList<>();
          for (Column col : targetTable.getColumns()) {
            targetColumnNameList.add(col.getName());
          }
          ComboBox<String> targetColumnName = new ComboBox<String>();
          targetColumnName.setItems((ItemFilter<String> & Serializable) this::matchesTargetColumnItem, targetColumnNameList);
          targetColumnName.setWidth("50%");
          targetColumnName.addCustomValueSetListener((ComponentEventListener<ComboBoxBase.CustomValueSetEvent<ComboBox<String>>> & Serializable) componentEvent -> addTargetCustomValue(targetColumnName, componentEvent));
          // Both target variants are required; a blank value fails validateTransform and blocks
          // Apply.
          transformBinder.forField(targetColumnName).withValidator(
              (SerializablePredicate<String> & Serializable) value -> isNotBlankColumn(value), 
              controller.getMessage("The Target column is required.")).bind("targetColumnName");
          formLayout.addFormItem(targetColumnName, targetColumnNameLabel);
        } else {
          TextField targetColumnName = new TextField();
          targetColumnName.setWidth("50%");
          transformBinder.forField(targetColumnName).withValidator(
              (SerializablePredicate<String> & Serializable) value -> isNotBlankText(value), 
              controller.getMessage("The Target column is required.")).bind("targetColumnName");
          formLayout.addFormItem(targetColumnName, targetColumnNameLabel);
        }
        Select<IncludeOnType> includeOn = new Select<>();
        includeOn.setItems(IncludeOnType.values());
        // ALL is only a starting value; the binding below loads the column's stored include-on.
        includeOn.setValue(IncludeOnType.ALL);
        includeOn.setEmptySelectionAllowed(false);
        includeOn.setWidth("50%");
        transformBinder.forField(includeOn).bind("includeOn");
        formLayout.addFormItem(includeOn, controller.getMessage("Transform On"));
      } else {
        configBinder = new Binder<>(ConfigCanvasTransformColumn.class);
        configBinder.setBean(editedConfigTransformColumn);
        // The pk box and order field are disabled while the layout is disabled, so only enabled
        // transforms are edited.
        boolean enabled = !typeList.getValue().equals(controller.getMessage("<disabled>"));
        pk.setEnabled(enabled);
        pk.setReadOnly(readOnly);
        configBinder.forField(pk).bind("primaryKey");
        formLayout.addFormItem(pk, new NativeLabel());
        // Order is asked for only when the dialog holds more than one column, or holds one and
        // this column is new. Example: adding a first new column to a set of one existing column
        // shows it.
        int transformColumnCount = transformColumnsDialog.getTransformColumnSet().size();
        if (transformColumnCount > 1 ||
            (isNew && (transformColumnCount == 1))) {
          TextField transformOrder = new TextField();
          transformOrder.setWidth("50%");
          transformOrder.setAllowedCharPattern("[0-9]");
          transformOrder.setEnabled(enabled);
          transformOrder.setReadOnly(readOnly);
          // Only digits can be typed, the text is converted to an Integer, and an empty value
          // fails the non-null check.
          configBinder.forField(transformOrder).withConverter(
              new StringToIntegerConverter(controller.getMessage("Column Transform Order must be an integer.")))
              .withValidator(
                  (SerializablePredicate<Integer> & Serializable) value -> isNonNullOrder(value), 
                  controller.getMessage("%s is required.", "Column Transform Order"))
              .bind("transformOrder");
          formLayout.addFormItem(transformOrder, controller.getMessage("Column Transform Order"));
        }
      }
      horizontalLayout.add(formLayout);
      expressionLayout.add(horizontalLayout);
    }

    private void addSpacer() {
      // The expanding empty span takes the spare height so the fields above stay at the top.
      expressionLayout.addAndExpand(new Span());
    }

    private void setFieldsReadOnly(HasValue<?,?> ... fields) {
      for (HasValue<?,?> field : fields) {
        if (field != null) {
          field.setReadOnly(true);
        }
      }
    }
    
    // Reflects the state at call time. onTypeChanged replaces the badge whenever the type changes.
    public Span createBadge() {
      Span badge = 
          new Span(isTransformEnabled() ? "1" : "0");
      badge.getElement().getThemeList().add("badge contrast small");
      badge.getStyle().set("margin-left", "8px");
      return badge;
    }

    private void setExpressionItems(Set<String> itemSet) {
      ItemFilter<String> itemFilter = (ItemFilter<String> & Serializable) this::matchesExpressionItem;
      comboBox.setItems(itemFilter, itemSet);         
    }

    private void setJsonExcludeItems(Collection<String> itemCollection) {
      ItemFilter<String> itemFilter = (ItemFilter<String> & Serializable) this::matchesJsonExcludeItem;
      multiSelectComboBox.setItems(itemFilter, itemCollection);
    }

    // Loads column names at most once. Edit-panel mode reads the source table from the database
    // through the DDL reader; canvas mode copies the canvas table's source column names.
    private void loadSourceColumns() {
      if (columnNames == null) {
        if (transformTableLink != null) {
          Table table = 
              controller.getSymmetricEngine().getDatabasePlatform().getDdlReader().
              readTable(transformTableLink.getSourceCatalogName(), 
                  transformTableLink.getSourceSchemaName(), transformTableLink.getSourceTableName());
          if (table != null) {
            columnNames = table.getColumnNames();
          }
        } else if (canvasTransformTable != null) {
          Set<String> columns = canvasTransformTable.getSourceColumnNames();
          columnNames = columns.toArray(new String[columns.size()]);
        }
      }
    }

    // Example: "copy" or "substr" needs a source column and gives true, while "json" or "lookup"
    // gives false. Any type not named here, including "<disabled>", counts as needing one.
    private boolean requiresSourceColumn(String type) {
      return (!type.equals("const") && !type.equals("multiply") && 
          !type.equals("lookup") && !type.equals("columnsToRowsKey") && 
          !type.equals("columnsToRowsValue") && !type.equals("parameter") &&           
          !type.equals("deletedColumns") && !type.equals("json"));
    }

    // Only parses, never runs. The script is wrapped as the body of a method named test, and
    // parser.Line() is called until it reports end of input. Any parse exception's message is
    // shown to the user.
    public void validateScript() {
      try {
        bsh.Parser parser = new bsh.Parser(new StringReader("test() { " + aceEditor.getValue() + "}"));
        while (!parser.Line()) {
          continue;
        }
        CommonUiUtils.notify("Valid Bean Shell script.");
      } catch (Exception e) {
        CommonUiUtils.notify(e.getMessage());
      }
    }
    
    public void focusTypeList() {
      // Focus is set on the client by running JavaScript against the list's element.
      UI.getCurrent().getPage().executeJs("$0.focus()", typeList.getElement());
    }

    // Edit-panel layouts are always validated; canvas layouts only when enabled, so a disabled tab
    // counts as valid. A multiply transform also needs the pk flag on the edited copy. On failure
    // the layout selects its own tab, when there is one, before notifying.
    public boolean validateTransform() {
      if (transformColumn != null || isTransformEnabled()) {
        Binder binder = (transformBinder != null ? transformBinder : configBinder);
        if (binder.validate().isOk()) {
          if (typeList.getValue().equals("multiply") && 
              (transformColumn != null ? !editedTransformColumn.isPk() : !editedConfigTransformColumn.isPrimaryKey())) {
            if (tabSheet != null) {
              tabSheet.setSelectedTab(tabSheet.getTab(this));
            }
            CommonUiUtils.notify("Transform Column must be Primary Key for Multiplier");
            return false;
          } else {
            return true;
          }
        } else {
          if (tabSheet != null) {
            tabSheet.setSelectedTab(tabSheet.getTab(this));
          }          
          CommonUiUtils.notify("Failed to Apply Changes", "Ensure that all fields are valid");                    
          return false;
        }
      }
      return true;
    }

    // Each type family reads its own fields. Types with no expression field, such as trim, copy,
    // identity, remove, deletedColumns and "<disabled>", leave the expression null. Edit-panel
    // mode writes onto the panel's TransformColumn. Canvas mode writes onto the canvas column only
    // when enabled, and otherwise may remove it from the dialog's set.
    public void saveTransform() {
      String transformExpression = null;
      String type = typeList.getValue();
      if (type.equals("const") || type.equals("bsh") || type.equals("java") || 
          type.equals("multiply") || type.equals("lookup") || type.equals("columnsToRowsKey") ||
          type.equals("math") || type.equals("valueMap")) {
        transformExpression = aceEditor.getValue();
      } else if (type.equals("variable") || type.equals("parameter")) {
        transformExpression = optionSelect.getValue();
      } else if (type.equals("substr")) {                  
        // Begin and end are always joined with a comma. Example: begin 3 and an empty end give
        // "3,".
        transformExpression = "" + valueField.getValue() + "," + dataHeaderField.getValue();
      } else if (type.equals("bleft") || type.equals("left") || type.equals("additive") || 
          type.equals("copyIfChanged") || type.equals("isNull") || type.equals("isEmpty") || 
          type.equals("isBlank")) {
        transformExpression = valueField.getValue();
      } else if (type.equals("clarionDateTime")) {
        transformExpression = comboBox.getValue();
      } else if (type.equals("columnsToRowsValue")) {
        // Example: both boxes checked give "changesOnly=true,ignoreNulls=true", only Ignore Nulls
        // gives "ignoreNulls=true", and neither gives an empty string.
        transformExpression = "";
        if (changesOnlyBox.getValue()) {
          transformExpression += "changesOnly=true";
        }
        if (ignoreNullsBox.getValue()) {
          if (changesOnlyBox.getValue()) {
            transformExpression += ",ignoreNulls=true";
          } else {
            transformExpression += "ignoreNulls=true";
          }
        }
      } else if (type.equals("json")) {
        Map<String,String> transformExpressionMap = new HashMap<>();
        // The multi-select is used when column names were loaded, otherwise the text field,
        // matching the fields that updateEditor built.
        if (columnNames != null && !multiSelectComboBox.isEmpty()) {
          transformExpressionMap.put("excludeColumnNames", StringUtils.join(multiSelectComboBox.getValue(), ","));
        } else if (columnNames == null && !valueField.isEmpty()) {
          transformExpressionMap.put("excludeColumnNames", valueField.getValue());
        }
        if (!radioGroup.getValue().equals(NO_HEADER)) {
          transformExpressionMap.put("dataHeader", Objects.toString(dataHeaderField.getValue(), ""));
          if (radioGroup.getValue().equals(ID_AND_DATA_HEADER)) {
            transformExpressionMap.put("idHeader", Objects.toString(idHeaderField.getValue(), ""));
            // The ID column is written only when chosen; an empty ID column leaves that key out.
            AbstractField<?,String> idColumnField = columnNames != null ? comboBox : idColumnTextField;
            if (!idColumnField.isEmpty()) {
              transformExpressionMap.put("idColumnName", idColumnField.getValue());
            }
          }
        }
        // Each pair becomes a quoted "key==value" and pairs are joined by commas in HashMap order.
        // Example: dataHeader "data" alone gives "\"dataHeader==data\"".
        transformExpression = 
            transformExpressionMap.entrySet().stream().map(entry -> "\"" + entry.getKey() + "==" + entry.getValue() + "\"")
                        .collect(Collectors.joining(","));
      } else if (rawEditor) {
        transformExpression = aceEditor.getValue();
      }
      if (transformColumn != null) {
        transformColumn.setTransformType(type);
        transformColumn.setTransformExpression(transformExpression);
        // sourceFormItem always exists in edit-panel mode. A hidden source is cleared so that
        // writeBean stores an empty source for types that take none.
        if (!sourceFormItem.isVisible()) {
          sourceField.clear();
        }
        try {
          transformBinder.writeBean(transformColumn);
        } catch (ValidationException e) {
          // validation errors were already reported by validateTransform
          logger.warn("Failed to write to transformColumn", e);
        }
      } else {
        // The binder write copies pk and, where shown, the transform order from the edited copy
        // onto the canvas column.
        if (isTransformEnabled()) {
          configTransformColumn.setTransformType(type);
          configTransformColumn.setTransformExpression(transformExpression);
          try {
            configBinder.writeBean(configTransformColumn);
          } catch (ValidationException e) {
            // validation errors were already reported by validateTransform
            logger.warn("Failed to write to transform column", e);
          }
          // The source is dropped from the saved column, and the flag tells applyTransforms to
          // send the columns dialog its null selection event.
          if (!requiresSourceColumn(type)) {
            configTransformColumn.setSourceColumnName(null);
            sourceColumnCleared = true;
          }
          // A new enabled column joins the dialog's set. An existing disabled one is taken out,
          // while a new disabled one was never added.
          if (isNew) {
            transformColumnsDialog.getTransformColumnSet().add(configTransformColumn);
          }
        } else { // if !isTransformEnabled         
          if (!isNew) {
            transformColumnsDialog.getTransformColumnSet().remove(configTransformColumn);
          }
        }
      }
    }    

    public ConfigCanvasTransformColumn getConfigTransformColumn() {
      return configTransformColumn;
    }

    public String getSelectedType() {
      return typeList.getValue();      
    }

    // Compares against the localized "<disabled>" text, the same message that the type list
    // offers.
    public boolean isTransformEnabled() {
      return !controller.getMessage("<disabled>").equals(typeList.getValue());
    }

    // The change listener fires with isFromClient false, so the badge and editor update but no
    // further tabs are reset.
    public void resetToDisabled() {
      typeList.setValue(controller.getMessage("<disabled>"));
    }

    private boolean matchesJsonExcludeItem(String item, String filter) {
      return !CommonUiUtils.isFilteredOut(item, filter);
    }

    private boolean matchesExpressionItem(String item, String filter) {
      return !CommonUiUtils.isFilteredOut(item, filter);
    }

    // Backs the transform order check. The converter has already turned the text into an Integer,
    // so an empty field arrives here as null.
    private boolean isNonNullOrder(Integer value) {
      return value != null;
    }

    private boolean isNotBlankText(String value) {
      return !StringUtils.isBlank(value);
    }

    private boolean isNotBlankColumn(String value) {
      return !StringUtils.isBlank(value);
    }

    // Typing a value not in the list fetches every current item with an unfiltered query, adds the
    // typed name, resets the items and selects it. A name already present merges in the set.
    private void addTargetCustomValue(ComboBox<String> targetColumnName,
        ComboBoxBase.CustomValueSetEvent<ComboBox<String>> event) {
      Set<String> nameSet = (Set<String>) targetColumnName.getDataProvider().fetch(new Query())
          .collect(Collectors.toSet());
      nameSet.add(event.getDetail());
      targetColumnName.setItems((ItemFilter<String> & Serializable) this::matchesTargetCustomValue, nameSet);
      targetColumnName.setValue(event.getDetail());
    }

    private boolean matchesTargetCustomValue(String columnName, String filter) {
      return !CommonUiUtils.isFilteredOut(columnName, filter);
    }

    private boolean matchesTargetColumnItem(String columnName, String filter) {
      return !CommonUiUtils.isFilteredOut(columnName, filter);
    }

    // Same as the target version, for the source column combo.
    private void addSourceCustomValue(ComboBox<String> sourceColumnNameCombo,
        ComboBoxBase.CustomValueSetEvent<ComboBox<String>> event) {
      Set<String> nameSet = (Set<String>) sourceColumnNameCombo.getDataProvider().fetch(new Query())
          .collect(Collectors.toSet());
      nameSet.add(event.getDetail());
      sourceColumnNameCombo.setItems((ItemFilter<String> & Serializable) this::matchesSourceCustomValue, nameSet);
      sourceColumnNameCombo.setValue(event.getDetail());
    }

    private boolean matchesSourceCustomValue(String columnName, String filter) {
      return !CommonUiUtils.isFilteredOut(columnName, filter);
    }

    private boolean matchesSourceColumnItem(String columnName, String filter) {
      return !CommonUiUtils.isFilteredOut(columnName, filter);
    }

    private void resizeHelpSpan(ExtendedClientDetails details) {
      // Example: a window 1600 pixels wide makes the help text 820px wide.
      helpSpan.setWidth((details.getWindowInnerWidth() - 780) + "px");
    }

    // No header hides all three fields, data header shows only the data header field, and ID and
    // data header shows all three. The example label shows the matching JSON shape.
    private void updateExampleVisibility(FormItem idHeaderItem, FormItem idColumnItem, FormItem dataHeaderItem,
        Label exampleLabel, AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String> event) {
      boolean dataHeader = DATA_HEADER.equals(event.getValue());
      boolean idAndDataHeader = ID_AND_DATA_HEADER.equals(event.getValue());
      idHeaderItem.setVisible(idAndDataHeader);
      idColumnItem.setVisible(idAndDataHeader);
      dataHeaderItem.setVisible(dataHeader || idAndDataHeader);
      if (dataHeader) {
        exampleLabel.setText("{<br>  \"data_header\":{<br>    \"id\":\"example1\",<br>    \"first_name\":\"John\",<br>    \"last_name\":\"Doe\"<br>  }<br>}");
      } else if (idAndDataHeader) {
        exampleLabel.setText("{<br>  \"id_header\":\"example1\",<br>  \"data_header\":{<br>    \"id\":\"example1\",<br>    \"first_name\":\"John\",<br>    \"last_name\":\"Doe\"<br>  }<br>}");
      } else {
        exampleLabel.setText("{<br>  \"id\":\"example1\",<br>  \"first_name\":\"John\",<br>  \"last_name\":\"Doe\"<br>}");
      }
    }

    // Same custom-value handling as the column combos, for the expression combo used by
    // clarionDateTime and the JSON ID column.
    private void addExpressionCustomValue(ComboBoxBase.CustomValueSetEvent<ComboBox<String>> event) {
      Set<String> expressionSet = (Set<String>) comboBox.getDataProvider().fetch(new Query()).collect(Collectors.toSet());
      expressionSet.add(event.getDetail());
      setExpressionItems(expressionSet);
      comboBox.setValue(event.getDetail());
    }

    // Any non-null editor text, even an empty string, goes through replace at the current
    // selection. Only a null value sets the whole editor.
    private void insertDataVariable(ClickEvent<MenuItem> event) {
      String text = aceEditor.getValue();
      MenuItem item = event.getSource();
      if (text != null) {
        aceEditor.replaceTextAtCurrentSelection(item.getText());
      } else {
        aceEditor.setValue(item.getText());
      }
    }

    private void insertBuiltInVariable(ClickEvent<MenuItem> event) {
      String text = aceEditor.getValue();
      MenuItem item = event.getSource();
      // menu text is "name - type"; only the name goes into the script
      String variable = item.getText().substring(0, item.getText().indexOf(" "));
      if (StringUtils.isNotEmpty(text)) {
        aceEditor.replaceTextAtCurrentSelection(variable);
      } else {
        aceEditor.setValue(variable);
      }
    }

    // Edit-panel layouts just rebuild. Canvas layouts react only once tabSheet exists; during
    // canvas construction it is still null, so nothing happens then. Only a user's own change can
    // disable other tabs, which keeps resetToDisabled from setting off a chain of resets.
    private void onTypeChanged(boolean includeOnAll,
        AbstractField.ComponentValueChangeEvent<ListBox<String>, String> event) {
      if (transformColumn != null) {
        updateEditor();
      } else if (tabSheet != null) {
        updateEditor();
        Tab tab = tabSheet.getTab(this);
        // replace the tab's badge so it shows the new enabled state
        for (Component component : tab.getChildren().collect(Collectors.toList())) {
          if (component.getElement().getThemeList().contains("badge")) {
            component.removeFromParent();
          }
        }
        tab.add(createBadge());
        if (event.isFromClient() && isTransformEnabled()) {
          // the ALL transform and the insert, update and delete transforms exclude each other
          if (includeOnAll) {
            insertTransform.resetToDisabled();
            updateTransform.resetToDisabled();
            deleteTransform.resetToDisabled();
          } else {
            allColumnsTransform.resetToDisabled();
          }
        }
      }
    }
  } // end inner class
}
