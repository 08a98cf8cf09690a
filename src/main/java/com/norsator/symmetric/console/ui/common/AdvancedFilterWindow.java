/*
 * A resizable dialog that gathers filter criteria from editor components and passes them to a
 * FilterApplier when OK or Enter is pressed. Each editor given to the constructor or to
 * createDynamicFilters gets a reference back to this window, so it can call applyFilter.
 * applyFilter merges the criterion into filterCriteria and shows it as a removable tag in
 * filterTags. The criteria list and the tags are changed together: tag removal, merging and clear
 * update both. Close and Escape only close the dialog without calling the applier.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.FlexLayout.FlexWrap;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.vaadin.ui.common.Label;

public class AdvancedFilterWindow extends BaseDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Receives filterCriteria from applyFilters.
     */
    private FilterApplier filterSource;

    /**
     * Holds only FilterTagLayout children, since removeFilterTag casts each child to that type.
     */
    private FlexLayout filterTags;

    private VerticalLayout filterListLayout;

    /**
     * Editor currently shown beside the "Additional" select; it is replaced whenever another title
     * is chosen.
     */
    private FilterEditor dynamicFilter;

    /**
     * Criteria built so far. Merging changes entries in place rather than replacing them.
     */
    private List<FilterCriterion> filterCriteria;

    /**
     * Placeholder that is hidden once a criterion is applied and shown again when the list becomes
     * empty or is cleared.
     */
    private Span noFilters;

    /**
     * Kept so toggleShortcutListener can remove and re-add the Escape shortcut; it is null while
     * removed.
     */
    private ShortcutRegistration cancelShortcutRegistration;

    public AdvancedFilterWindow(ConsoleController controller, List<FilterEditor> filters,
            FilterApplier filterSource) {
        super(controller, "Advanced Filter");

        this.filterSource = filterSource;

        filterCriteria = new ArrayList<FilterCriterion>();

        setCloseOnEsc(true);
        setWidth("70%");
        setHeight("80%");
        setResizable(true);

        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setMargin(false);
        mainLayout.setWidthFull();

        Scroller filterPanel = new Scroller();

        VerticalLayout header = new VerticalLayout();
        header.setMargin(false);
        header.getStyle().set("padding", "0 16px");
        {
            HorizontalLayout filterHeader = new HorizontalLayout();
            
            Button clearButton = ButtonFactory.createLinkButton("Clear");
            clearButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> clear());
            filterHeader.add(clearButton);
            
            noFilters = new Span("(No Filters)");
            filterHeader.add(noFilters);
            
            filterTags = new FlexLayout();
            filterTags.setFlexWrap(FlexWrap.WRAP);
            filterTags.getElement().setAttribute("theme", "spacing");
            filterHeader.add(filterTags);
            
            header.add(filterHeader);
            
            Label divider = new Label("<hr />");
            divider.setWidthFull();
            header.add(divider);
        }
        mainLayout.add(header);

        filterListLayout = new VerticalLayout();
        filterListLayout.setWidth(null);
        filterListLayout.setClassName("filter_list_layout");
        filterListLayout.setSpacing(true);
        filterListLayout.getStyle().set("margin", "0 16px").set("padding", "0 16px");
        // The back-reference lets each editor report its criterion through applyFilter.
        for (FilterEditor filter : filters) {
            filterListLayout.add(filter);
            filter.setFilterWindow(this);
        }

        filterPanel.setContent(filterListLayout);
        filterPanel.setHeight("150px");
        filterPanel.setWidthFull();
        filterPanel.getStyle().set("margin", "0");
        mainLayout.add(filterPanel);
        mainLayout.expand(filterPanel);

        Button closeButton = new Button(controller.getMessage("Close"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());

        // OK applies before closing, whereas Close only closes.
        Button okButton = ButtonFactory.createPrimaryButton(controller.getMessage("OK"), 
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                applyFilters();
                close();
        });

        // Registered on the current UI and bound to this dialog's lifecycle, so construction needs
        // a current UI.
        cancelShortcutRegistration = UI.getCurrent().addShortcutListener(
                (Command & Serializable) () -> close(), Key.ESCAPE).bindLifecycleTo(this);

        // Enter behaves exactly like the OK button.
        UI.getCurrent().addShortcutListener(
                (Command & Serializable) () -> {
                    applyFilters();
                    close();
                }, Key.ENTER).bindLifecycleTo(this);

        addAndExpand(mainLayout);
        getFooter().add(closeButton, okButton);

    }

    /**
     * Passes the window's own list rather than a copy made here.
     */
    protected void applyFilters() {
        filterSource.applyFilters(filterCriteria);
    }

    /**
     * Entry point for editors: hides the placeholder, then adds or merges the criterion.
     */
    public void applyFilter(FilterCriterion filterCriterion) {
        noFilters.setVisible(false);
        addOrMergeFilter(filterCriterion);
    }

    /**
     * The tag's button removes both the tag and its criterion. The list removal matches by equals,
     * and the placeholder returns when nothing is left.
     */
    protected void addFilterTag(FilterCriterion filterCriterion) {

        FilterTagLayout tagLayout = new FilterTagLayout(controller, filterCriterion);

        tagLayout.addButtonClickListerner((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            filterTags.remove(tagLayout);
            filterCriteria.remove(filterCriterion);
            if (filterCriteria.isEmpty()) {
                noFilters.setVisible(true);
            }
        });

        filterTags.add(tagLayout);
    }

    /**
     * Appends an "Additional" row to the filter list: a select of editor titles plus the editor
     * whose title was picked, shown with its own title hidden.
     */
    public void createDynamicFilters(List<FilterEditor> filters) {

        FlexLayout dynamicLayout = new FlexLayout();
        dynamicLayout.getElement().setAttribute("theme", "spacing");
        dynamicLayout.setFlexWrap(FlexWrap.WRAP);

        Label titleLabel = new Label("<b>Additional</b>");
        titleLabel.setWidthFull();
        dynamicLayout.add(titleLabel);

        List<String> optionList = new ArrayList<String>();
        for (FilterEditor filter : filters) {
            optionList.add(filter.getTitle());
            filter.setFilterWindow(this);
        }
        Select<String> options = new Select<String>();
        options.setItems(optionList);
        options.setWidth("200px");
        options.getStyle().set("margin", "0 16px 0 0");
        options.setEmptySelectionAllowed(false);
        options.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> & Serializable) event -> {
                // Drop the previously chosen editor first, so at most one editor from this row is
                // shown at once.
                if (dynamicFilter != null) {
                    dynamicLayout.remove(dynamicFilter);
                }
                // Matching is by title. If several editors share the chosen title, each is added
                // and the last becomes dynamicFilter.
                for (FilterEditor filter : filters) {
                    if (filter.getTitle().equals(event.getValue())) {
                        filter.setTitleVisible(false);
                        dynamicLayout.add(filter);
                        dynamicFilter = filter;
                    } 
                }
        });
        dynamicLayout.add(options);
        
        filterListLayout.add(dynamicLayout);
    }
    
    /**
     * Each existing criterion on the same property that can absorb the new one gets the new values
     * appended, its option widened, and its tag rebuilt; the new criterion itself is then not
     * stored. Example: existing EQUALS "a" on x plus new EQUALS "b" on x gives values [a, b] and
     * the option IN_LIST. If nothing merges, the new criterion is stored with its own tag.
     */
    protected void addOrMergeFilter(FilterCriterion newCriterion) {

        List<FilterCriterion> propertyFilters = getPropertyFilters(newCriterion.getPropertyId()); 

        boolean merged = false;
        for (int r = 0; r < propertyFilters.size(); r++) {

            FilterCriterion originalCriterion = propertyFilters.get(r);

            if (canMergeCriteria(newCriterion, originalCriterion)) {

                // Remove the old tag before adding the rebuilt one, so the criterion is not shown
                // twice.
                removeFilterTag(originalCriterion);
                mergeValues(originalCriterion, newCriterion);

                // Widen only when more than one value results. For example, EQUALS "a" merged with
                // EQUALS "a" stays a single value and remains EQUALS.
                if (newCriterion.getOption() == FilterOption.EQUALS && originalCriterion.getValues().size() > 1) {
                    originalCriterion.setOption(FilterOption.IN_LIST);
                } else if (newCriterion.getOption() == FilterOption.NOT_EQUALS && originalCriterion.getValues().size() > 1) {
                    originalCriterion.setOption(FilterOption.NOT_IN_LIST);
                }

                addFilterTag(originalCriterion);                    
                merged = true;
            }
        }
        if (!merged) {
            filterCriteria.add(newCriterion);
            addFilterTag(newCriterion);
        }
    }

    /**
     * Appends each value of filterCriterion that is not already present by equals or identity,
     * through the list returned by getValues, so that list must accept additions. Example: [1, 2]
     * merged with [2, 3] becomes [1, 2, 3]. New values must be non-null, since equals is called on
     * them.
     */
    protected void mergeValues(FilterCriterion originalFilter, FilterCriterion filterCriterion) {
        for (Object newValue : filterCriterion.getValues()) {
            boolean contains = false;
            for (int o = 0; o < originalFilter.getValues().size(); o++) {
                Object original = originalFilter.getValues().get(o);
                if (newValue.equals(original) || newValue == original) {
                    contains = true;
                } 
            }
            if (!contains) {
                originalFilter.getValues().add(newValue);
            }
        }
    }

    /**
     * EQUALS merges into EQUALS or IN_LIST, and NOT_EQUALS merges into NOT_EQUALS or NOT_IN_LIST.
     * IN_LIST and NOT_IN_LIST merge only into the same option, so a new IN_LIST never merges into
     * an EQUALS. Every other option never merges.
     */
    protected boolean canMergeCriteria(FilterCriterion newCriterion, FilterCriterion originalCriterion) {
        boolean canMerge = false;
        FilterOption newOption = newCriterion.getOption();
        FilterOption originalOption = originalCriterion.getOption();
        canMerge = 
                (newOption == FilterOption.EQUALS && (
                        originalOption == FilterOption.EQUALS || 
                        originalOption == FilterOption.IN_LIST)) 
                || 
                ((newOption == FilterOption.IN_LIST || newOption == FilterOption.NOT_IN_LIST) && 
                        newOption == originalOption)
                ||
                (newOption == FilterOption.NOT_EQUALS && (
                        originalOption == FilterOption.NOT_EQUALS || 
                        originalOption == FilterOption.NOT_IN_LIST));
        return canMerge;
    }

    /**
     * Builds a separate list, so addOrMergeFilter can loop over it while the field changes. Stored
     * criteria need a non-null property id, since equals is called on it.
     */
    protected List<FilterCriterion> getPropertyFilters(String propertyId) {
        List<FilterCriterion> criteria = new ArrayList<FilterCriterion>();
        for (FilterCriterion filterCriterion : filterCriteria) {
            if (filterCriterion.getPropertyId().equals(propertyId)) {
                criteria.add(filterCriterion);
            }
        }
        return criteria;
    }

    /**
     * Removes only the first tag whose criterion is equal; does nothing if none matches.
     */
    protected void removeFilterTag(FilterCriterion filterCriterion) {
        FilterTagLayout toRemove = null;
        for (int c = 0; c < filterTags.getComponentCount(); c++) {
            FilterTagLayout filterTag = (FilterTagLayout) filterTags.getComponentAt(c);
            if (filterTag.getFilterCriterion().equals(filterCriterion)) {
                toRemove = filterTag;
                break;
            }
        }
        if (toRemove != null) {
            filterTags.remove(toRemove);
        }
    }

    /**
     * Empties the criteria and tags but leaves the editors and the chosen dynamic editor in place.
     */
    protected void clear() {
        filterCriteria.clear();
        filterTags.removeAll();
        noFilters.setVisible(true);
    }
    
    /**
     *  Removes the ESCAPE shortcut listener while opened is true and
     *  re-adds it when opened is false.
     */
    public void toggleShortcutListener(boolean opened) {
        // The null checks make a repeated call with the same flag do nothing. A re-added shortcut
        // is again bound to this dialog's lifecycle.
        if (opened && cancelShortcutRegistration != null) {
            cancelShortcutRegistration.remove();
            cancelShortcutRegistration = null;
        } else if (!opened && cancelShortcutRegistration == null) {
            cancelShortcutRegistration = UI.getCurrent().addShortcutListener(
                    (Command & Serializable) () -> close(), Key.ESCAPE).bindLifecycleTo(this);
        }
    }

}
