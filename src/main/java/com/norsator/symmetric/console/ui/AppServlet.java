package com.norsator.symmetric.console.ui;

import com.norsator.symmetric.SymmetricBoot;
import com.vaadin.flow.spring.SpringServlet;

/**
 * The console's Vaadin servlet, mapped to /app/* and /VAADIN/* by SymmetricBootConfig; routes and
 * views come from the Spring application context.
 */
public class AppServlet extends SpringServlet {

    private static final long serialVersionUID = 1L;

    public AppServlet() {
        super(SymmetricBoot.getApplicationContext(), false);
    }

}
