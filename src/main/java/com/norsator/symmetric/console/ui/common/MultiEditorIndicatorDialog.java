/*
 * Keeps the six indicator flags of a ChangeIndicatorField in step with the form fields of a
 * multi-field editor dialog. Each form field's position maps to one flag, in this order: before
 * insert, update, delete, then after insert, update, delete. A flag is set when its field holds
 * non-blank text. valueChanged and updateValues both walk the form fields in order and set each
 * flag through configureIndicator. Both then call rootField.update() once after all the flags are
 * set.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.HasValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("serial")
public class MultiEditorIndicatorDialog extends MultiEditorDialog implements HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> {
  private static final long serialVersionUID = 1L;
  
  public MultiEditorIndicatorDialog(String title, List<String> descriptions,
      ChangeIndicatorField rootField, List<HasValue<?, String>> formFields, int numberOfColumns,
      boolean allOnSamePage, final ConsoleController controller) {
      super(title, descriptions, rootField, formFields, numberOfColumns, allOnSamePage, controller);
  }

  /**
   * Sets/unsets indicator value in list that initiated the dialog.
   * 
   * @param value
   *            Value that will determine which indicator to set/unset.
   * @param index
   *            Index of indicator we want to set/unset - choose between 0-5 (Before: 0-2, After: 3-5)
   */
  private void configureIndicator(String value, int index) {
    // The cast relies on the root field being a ChangeIndicatorField, the only root type the
    // constructor accepts.
    ChangeIndicatorField controlField = (ChangeIndicatorField) this.rootField;

    // The index follows form-field order, and any index above 4, not just 5, falls to default and
    // drives the after-delete flag. A value that is null, empty or only whitespace clears the
    // flag, so "  " unmarks it.
    switch (index) {
      case 0:
        if (value != null && !StringUtils.isBlank(value)) {
          controlField.markBInsert(true);
        } else {
          controlField.markBInsert(false);
        }
        break;
      case 1:
        if (value != null && !StringUtils.isBlank(value)) {
          controlField.markBUpdate(true);
        } else {
          controlField.markBUpdate(false);
        }
        break;
      case 2:
        if (value != null && !StringUtils.isBlank(value)) {
          controlField.markBDelete(true);
        } else {
          controlField.markBDelete(false);
        }
        break;
      case 3:
        if (value != null && !StringUtils.isBlank(value)) {
          controlField.markAInsert(true);
        } else {
          controlField.markAInsert(false);
        }
        break;
      case 4:
        if (value != null && !StringUtils.isBlank(value)) {
          controlField.markAUpdate(true);
        } else {
          controlField.markAUpdate(false);
        }
        break;
      default:
        if (value != null && !StringUtils.isBlank(value)) {
          controlField.markADelete(true);
        } else {
          controlField.markADelete(false);
        }
        break;
    }
  }

  @Override
  public void valueChanged(HasValue.ValueChangeEvent<String> event) {
    for (int i = 0; i < this.formFields.size(); i++) {
      String value = formFields.get(i).getValue();
      configureIndicator(value, i);
    }
    
    this.rootField.update();
  }

  @Override
  public void updateValues() {
    for (int i = 0; i < this.formFields.size(); i++) {
      String value = formFields.get(i).getValue();
      // Null values are skipped, leaving both the text field at the same position and its flag
      // unchanged.
      if (value != null) {
        textFields.get(i).setValue(value);
        configureIndicator(value, i);
      }
    }
    
    this.rootField.update();
  }
}
