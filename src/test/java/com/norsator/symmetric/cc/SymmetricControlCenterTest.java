package com.norsator.symmetric.cc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Opens the launcher window on the test SYM_HOME (sym-home in the test resources). It needs a display,
 * e.g. xvfb-run, and is skipped without one.
 */
class SymmetricControlCenterTest {

    @AfterEach
    void closeWindow() throws Exception {
        if (SymmetricControlCenter.frame != null) {
            SwingUtilities.invokeAndWait(SymmetricControlCenter.frame::dispose);
        }
    }

    @Test
    void windowOpensAndStatusPanelShowsServerAndConfig() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        System.setProperty("SYM_HOME", new File(getClass().getResource("/sym-home").toURI()).getPath());
        SwingUtilities.invokeAndWait(() -> {
            try {
                SymmetricControlCenter.displayGUI();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        SymmetricControlCenter panel = (SymmetricControlCenter) SymmetricControlCenter.frame.getContentPane();
        // The JMX line is the last that a status pass fills in.
        await(() -> panel.jmxTextLabel.getText(), "JMX on port 9999");
        assertEquals("Server is stopped", panel.serverTextLabel.getText());
        assertEquals(SymmetricControlCenter.START, panel.runButton.getText());
        assertEquals(SymmetricControlCenter.INSTALL, panel.installButton.getText());
        assertEquals("No", panel.installLabel.getText());
        assertEquals("2 GB", panel.memoryLabel.getText());
        assertEquals("HTTP on port 31415", panel.httpTextLabel.getText());
        assertEquals("HTTPS is disabled", panel.httpsTextLabel.getText());
    }

    private static void await(Supplier<String> text, String expected) throws InterruptedException {
        for (int i = 0; i < 100 && !expected.equals(text.get()); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, text.get());
    }
}
