package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.AbstractSinglePropertyField;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.Tag;

/**
 * Integer slider from min to max in steps of one, drawn by the browser's range input. The value
 * reaches the server when the user lets go of the handle.
 */
@Tag("input")
public class Slider extends AbstractSinglePropertyField<Slider, Integer> implements HasSize, HasStyle {

    private static final long serialVersionUID = 1L;

    private final int min;

    private boolean pin;

    public Slider(int min, int max) {
        super("value", min, String.class, Slider::toInteger, String::valueOf);
        this.min = min;
        getElement().setAttribute("type", "range");
        getElement().setAttribute("min", String.valueOf(min));
        getElement().setAttribute("max", String.valueOf(max));
        getElement().setAttribute("step", "1");
        setSynchronizedEvent("change");
        addValueChangeListener(event -> updatePin());
        setPresentationValue(min);
    }

    private static Integer toInteger(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        return (int) Math.round(Double.parseDouble(value));
    }

    /**
     * With the pin on, the current value shows as the slider's tooltip.
     */
    public void setPin(boolean pin) {
        this.pin = pin;
        updatePin();
    }

    private void updatePin() {
        if (pin) {
            getElement().setAttribute("title", String.valueOf(getValue() != null ? getValue() : min));
        } else {
            getElement().removeAttribute("title");
        }
    }

}
