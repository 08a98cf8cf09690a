/*
 * Shows the REST API area of the console. Each refresh clears the content and calls
 * RestApiKeyFilter.loadRestProperties before checking the rest.api.enable parameter. When the
 * parameter is on, the panel embeds the Swagger UI in a frame. When it is off, the panel shows a
 * warning with an Enable button. After the user confirms, that button saves the parameter under
 * the console user's id and swaps in the frame without a further refresh.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.security.RestApiKeyFilter;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.IFrame;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.function.SerializableConsumer;

import java.io.Serializable;
import java.net.URL;

import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestApiPanel extends PanelLayout implements TitleKeyed, ConsoleView {

    final Logger logger = LoggerFactory.getLogger(getClass());	         
	
    private static final long serialVersionUID = 1L;
    
    protected IParameterService parameterService;
	
    public RestApiPanel(ConsoleController controller) {
        super(controller, null, "Call REST API operations to manage this server or test functionality.");
		parameterService = controller.getSymmetricEngine()
		        .getParameterService();
	} 
	
	public void init() {
	}
	
	public String getTitleKey() {
		return "REST API";
	}	
	
	/**
	 * Clearing the content first makes each refresh replace the earlier frame or warning instead
	 * of stacking a second copy below it.
	 */
	public void onRefresh(Object...params) {
	    content.removeAll();

		RestApiKeyFilter.loadRestProperties();

		if (parameterService.is("rest.api.enable")) {
			content.add(getSwaggerFrame());
		} else {
			HorizontalLayout hlay = new HorizontalLayout();
			Span warningSpan = new Span("REST API is not enabled.");
			warningSpan.setClassName("v-label-marked");
			hlay.add(warningSpan);
			hlay.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, warningSpan);
			Button button = new Button("Enable");
			button.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)event -> {
				new ConfirmDialog(
					controller.getMessage("Confirm"),
					"Enable the REST API?", 
					controller.getMessage("Ok"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable)confirmEvent -> {
						// The value is stored as the string "true". The warning row is then
						// removed and the frame added here directly, so the change shows without
						// calling onRefresh again.
						parameterService.saveParameter("rest.api.enable", Boolean.TRUE.toString(), controller.getConsoleUser().getUserId());
					    content.removeAll();
						content.add(getSwaggerFrame());
					}, 
					controller.getMessage("Cancel"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable)cancelEvent -> {}
					).open();
			});
			hlay.add(button);
			content.add(hlay);			
		}
		
	}

	protected IFrame getSwaggerFrame() {
	    // fetchCurrentURL is asynchronous, so the frame is returned with no src yet, and the
	    // source is filled in later by the callback. For example, a page path "/console/app"
	    // becomes "/console/swagger-ui/index.html#/rest-service"; String.replace changes every
	    // occurrence of "/app" in the path.
	    IFrame e = new IFrame();
		// Point the frame at the Swagger UI served next to the console application path
		UI.getCurrent().getPage().fetchCurrentURL(
				(SerializableConsumer<URL> & Serializable)given -> e.setSrc(given.getPath().replace("/app", "/swagger-ui/index.html#/rest-service")));
		e.setSizeFull();
		return e;
	}
	
	@Override
	public boolean onExit(Runnable exitClosure) {
	  // Returning true lets the user leave this view at once, since it holds no unsaved input.
	  return true;
	}
    
    public String getDocAnchor() {
        return null;
    }  	
	
}
