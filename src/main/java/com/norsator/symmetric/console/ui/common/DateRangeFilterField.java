/*
 * Edits a date filter on one property. It has a select for the operator (greater,
 * greater-or-equal, less, less-or-equal or between), a start picker, and an end picker shown only
 * for between. Each picker has its own Binder whose validator requires a value and, for between,
 * that start is strictly before end. The two validators share the startBinderValid and
 * endBinderValid flags and call each other, so both pickers show the same range result.
 * onFilterApplied validates, converts the chosen times to UTC through ButtonFactory, and passes a
 * FilterCriterion to the window.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.datetimepicker.DateTimePicker;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.binder.Binder;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.vaadin.ui.common.Label;

@SuppressWarnings("serial")
public class DateRangeFilterField extends FilterEditor {
  private static final long serialVersionUID = 1L;

  private ConsoleController controller;
  
  private Select<FilterOption> options;
  private DateTimePicker startDateTimePicker;
  private DateTimePicker endDateTimePicker;
  /**
   * Scratch values for the range check. updateDate fills them in the system-default zone, and
   * onFilterApplied later overwrites them with UTC-converted values.
   */
  private Date startDate;
  private Date endDate;

  private Binder<LocalDateTime> startBinder;
  /**
   * Last result of each validator; when the two differ, a validator knows the other picker still
   * shows an older result.
   */
  private boolean startBinderValid = false;
  private Binder<LocalDateTime> endBinder;
  private boolean endBinderValid = false;

  public DateRangeFilterField(final ConsoleController controller, String propertyId) {
     
    setSpacing(true);
    
    this.controller = controller;
    this.propertyId = propertyId;
    // The title comes from the camel-case property id, so createTime becomes Create Time.
    title = StringUtils.capitalize(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(propertyId), " "));

    titleLabel = new Label("<b>" + title + "</b>");
    titleLabel.setWidth("100px");
    titleLabel.getStyle().set("margin-top", "8px");
    add(titleLabel);

    List<FilterOption> optionList = new ArrayList<FilterOption>();
    optionList.add(FilterOption.GREATER);
    optionList.add(FilterOption.GREATER_EQUAL);
    optionList.add(FilterOption.LESS);
    optionList.add(FilterOption.LESS_EQUAL);
    optionList.add(FilterOption.BETWEEN);
    options = new Select<FilterOption>();
    options.setItems(optionList);
    options.setEmptySelectionAllowed(false);
    // A non-between operator is preselected, which is why the end picker starts hidden.
    options.setValue(FilterOption.GREATER);
    options.setWidth("200px");
    add(options);
    
    startBinder = new Binder<LocalDateTime>();
    startDateTimePicker = new DateTimePicker();
    startDateTimePicker.setDatePlaceholder("Date");
    startDateTimePicker.setTimePlaceholder("Time");
    startDateTimePicker.setStep(Duration.ofMinutes(1));
    startDateTimePicker.setLocale(new Locale("sv", "AX"));
    startDateTimePicker.setWidth("400px");
    // For operators other than between, only the required check matters. The range test runs only
    // when both pickers hold values, so an empty side never reports a bad range.
    startBinder.forField(startDateTimePicker).asRequired("Please Enter a Date").withValidator(value -> {
      if(options.getValue().equals(FilterOption.BETWEEN)) {
        if (startDateTimePicker.getValue() != null && endDateTimePicker.getValue() != null){
          updateDate();
          // The test is strict, so equal start and end times fail: 10:00 to 10:00 is rejected.
          startBinderValid = startDate.compareTo(endDate) < 0;
        } else {
          startBinderValid = true;
        }
      } else{
        startBinderValid = true;
      }
      
      // revalidate the end picker so both pickers show the same range result
      if (options.getValue().equals(FilterOption.BETWEEN) && (startBinderValid != endBinderValid)) {
        // Once endBinder's validator has run, both flags hold the same comparison result, so it
        // does not call back into startBinder and the exchange ends after one round.
        endBinder.validate();
      }
      return startBinderValid;
    }, "Please Enter a Valid Date Range").bind(value -> value, (value, newValue) -> value = newValue);
    startDateTimePicker.setRequiredIndicatorVisible(false);
    
    List<Integer> hours = new ArrayList<Integer>();
    List<Integer> minutes = new ArrayList<Integer>();
    for(int h = 0; h < 24; h++) {
      hours.add(h);
    }
    
    for(int m = 0; m < 60; m++) {
      minutes.add(m);
    }

    endBinder = new Binder<LocalDateTime>();
    endDateTimePicker = new DateTimePicker();
    endDateTimePicker.setDatePlaceholder("End Date");
    endDateTimePicker.setTimePlaceholder("End Time");
    endDateTimePicker.setStep(Duration.ofMinutes(1));
    endDateTimePicker.setVisible(false);
    endDateTimePicker.setLocale(new Locale("sv", "AX"));
    endDateTimePicker.setWidth("400px");
    endBinder.forField(endDateTimePicker).asRequired("Please Enter a Date").withValidator(value -> {
      if (startDateTimePicker.getValue() != null && endDateTimePicker.getValue() != null){
        updateDate();
        // Uses the same strict start-before-end test as the start validator, so both flags agree
        // once each has run.
        endBinderValid = startDate.compareTo(endDate) < 0;
      } else {
        endBinderValid = true;
      }
      
      // revalidate the start picker so both pickers show the same range result
      if (startBinderValid != endBinderValid) {
        startBinder.validate();
      }
      
      return endBinderValid;
    }, "Please Enter a Valid Date Range").bind(value -> value, (value, newValue) -> value = newValue);
    endDateTimePicker.setRequiredIndicatorVisible(false);
    endDateTimePicker.setVisible(false);
    
    VerticalLayout pickerLayout = new VerticalLayout(startDateTimePicker, endDateTimePicker);
    pickerLayout.setWidth(null);
    pickerLayout.setPadding(false);
    add(pickerLayout);
    
    // Changing the operator shows or hides the end picker and relabels the start picker. A picker
    // that already has a value is revalidated at once, so a range error left from the previous
    // operator is cleared or raised.
    options.addValueChangeListener(event -> {
      if (event.getValue().equals(FilterOption.BETWEEN)){
        endDateTimePicker.setVisible(true);
        startDateTimePicker.setDatePlaceholder("Start Date");
        startDateTimePicker.setTimePlaceholder("Start Time");
        
        if (endDateTimePicker.getValue() != null) {
          endBinder.validate();
        }
      }else{
        endDateTimePicker.setVisible(false);
        startDateTimePicker.setDatePlaceholder("Date");
        startDateTimePicker.setTimePlaceholder("Time");
        
        if (startDateTimePicker.getValue() != null) {
          startBinder.validate();
        }
      }
      
      startDateTimePicker.setRequiredIndicatorVisible(false);
    });
    
    add(applyButton);
  }
  
  @Override
  public void onFilterApplied() {
    if (startDateTimePicker.getValue() == null) {
      startDateTimePicker.setRequiredIndicatorVisible(true);
    }
    
    if (endDateTimePicker.getValue() == null) {
      endDateTimePicker.setRequiredIndicatorVisible(true);
    }

    // The non-short-circuit & still runs the end check when the start check fails, so both pickers
    // show their errors together; the end binder is consulted only for between.
    if (startBinder.validate().isOk() & 
        (!options.getValue().equals(FilterOption.BETWEEN) || endBinder.validate().isOk())) {
      FilterCriterion filterCriterion = new FilterCriterion();
      filterCriterion.setPropertyId(propertyId);
      List<Object> values = new ArrayList<Object>();
      
      // The stored values are converted to UTC, unlike the system-zone values updateDate uses for
      // comparing. Only between adds a second value, so values holds one or two dates.
      startDate = ButtonFactory.convertInputDateToUTC(controller, startDateTimePicker.getValue());
      values.add(startDate);

      if (options.getValue().equals(FilterOption.BETWEEN)){
        endDate = ButtonFactory.convertInputDateToUTC(controller, endDateTimePicker.getValue());
        values.add(endDate);
      }

      filterCriterion.setValues(values);
      filterCriterion.setOption(options.getValue());

      window.applyFilter(filterCriterion);
    }
    
    startDateTimePicker.setRequiredIndicatorVisible(false);
    endDateTimePicker.setRequiredIndicatorVisible(false);
  }
  
  /**
   * Converts picker values in the JVM default zone for the validators' comparison. Callers check
   * first that both pickers hold values, because a null picker value cannot be converted here.
   */
  private void updateDate() {
    startDate = Date.from(
        startDateTimePicker.getValue().atZone(ZoneId.systemDefault()).toInstant());
    if (options.getValue().equals(FilterOption.BETWEEN)) {
      endDate = Date.from(
          endDateTimePicker.getValue().atZone(ZoneId.systemDefault()).toInstant());
    }
  }
}
