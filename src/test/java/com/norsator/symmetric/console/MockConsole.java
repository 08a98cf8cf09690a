package com.norsator.symmetric.console;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.Routes;
import com.github.mvysny.kaributesting.v10.spring.MockSpringServlet;
import com.vaadin.flow.component.UI;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;

import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.springframework.web.context.WebApplicationContext;

/**
 * A mock Vaadin session on the console's routes whose servlet context holds the engine holder,
 * as the engine servlet puts it there.
 */
public final class MockConsole {

    private MockConsole() {
    }

    public static void setUp(WebApplicationContext context, SymmetricEngineHolder holder) {
        MockVaadin.setup(UI::new, new MockSpringServlet(new Routes().autoDiscoverViews("com.norsator.symmetric.console.ui"), context, UI::new) {
            private static final long serialVersionUID = 1L;

            @Override
            public void init(ServletConfig servletConfig) throws ServletException {
                servletConfig.getServletContext().setAttribute(ServletUtils.ENGINE_HOLDER_ATTRIBUTE, holder);
                super.init(servletConfig);
            }
        });
    }
}
