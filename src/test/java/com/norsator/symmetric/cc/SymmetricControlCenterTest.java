package com.norsator.symmetric.cc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

        SwingUtilities.invokeAndWait(panel.installButton::doClick);
        JDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isVisible() && ((JDialog) window).getContentPane().getComponent(0)
                        instanceof JOptionPane) {
                    dialog = (JDialog) window;
                }
            }
        }
        Object message = ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage();
        assertTrue(message.toString().contains("operating system service is not available"), message.toString());
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    /**
     * A SYM_HOME whose wrapper jar, built here, runs a server that waits until it is stopped, and
     * whose PATH holds an xdg-open that writes the address it is given to a file.
     */
    private Process launch(Path home, String mainClass) throws Exception {
        Files.createDirectories(home.resolve("conf"));
        Files.createDirectories(home.resolve("lib"));
        Files.createDirectories(home.resolve("bin"));
        Files.copy(Path.of(getClass().getResource("/sym-home/conf/symmetric-server.properties").toURI()),
                home.resolve("conf/symmetric-server.properties"));
        Files.writeString(home.resolve("conf/sym_service.conf"), "java.max.memory=32\n");
        Path source = Files.writeString(home.resolve("Server.java"),
                "public class Server { public static void main(String[] a) throws Exception { Thread.sleep(600000); } }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", home.toString(), source.toString()));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Server");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(home.resolve("lib/symmetric-wrapper.jar")), manifest)) {
            jar.putNextEntry(new JarEntry("Server.class"));
            jar.write(Files.readAllBytes(home.resolve("Server.class")));
        }
        Path xdgOpen = Files.writeString(home.resolve("bin/xdg-open"), "#!/bin/sh\necho \"$@\" > \"$0.url\"\n");
        xdgOpen.toFile().setExecutable(true);
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), mainClass)
                .directory(home.toFile()).inheritIO();
        builder.environment().put("SYM_HOME", home.toString());
        builder.environment().put("PATH", home.resolve("bin") + File.pathSeparator + System.getenv("PATH"));
        return builder.start();
    }

    @Test
    void serverIsStartedTheConsoleOpenedAndTheServerStopped(@TempDir Path home) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        Process launcher = launch(home, getClass().getName());
        try {
            assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, launcher.exitValue());
        } finally {
            launcher.destroyForcibly();
        }
        assertEquals("http://localhost:31415", Files.readString(home.resolve("bin/xdg-open.url")).strip());
    }

    /**
     * Run in its own process by the test above: clicks Start, Open once the server runs, then Stop,
     * and exits with 0 when the window showed each step.
     */
    public static void main(String[] args) throws Exception {
        SymmetricControlCenter.main(args);
        await(() -> SymmetricControlCenter.frame == null ? ""
                : ((SymmetricControlCenter) SymmetricControlCenter.frame.getContentPane()).runButton.getText(), SymmetricControlCenter.START);
        SymmetricControlCenter panel = (SymmetricControlCenter) SymmetricControlCenter.frame.getContentPane();
        SwingUtilities.invokeAndWait(panel.runButton::doClick);
        await(() -> panel.serverTextLabel.getText().replaceFirst(" PID .*", " PID"), "Server is running as PID");
        assertTrue(panel.openButton.isEnabled());
        SwingUtilities.invokeAndWait(panel.openButton::doClick);
        await(() -> String.valueOf(Files.exists(Path.of("bin/xdg-open.url"))), "true");
        SwingUtilities.invokeAndWait(panel.runButton::doClick);
        await(() -> panel.serverTextLabel.getText(), "Server is stopped");
        System.exit(0);
    }

    @Test
    void exitsWith16WhenAnUpgradeIsPending(@TempDir Path home) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        Files.createDirectories(home.resolve("tmp"));
        Files.writeString(home.resolve("tmp/upgrade.tmp"), "");
        Process launcher = launch(home, SymmetricControlCenter.class.getName());
        try {
            assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
            assertEquals(16, launcher.exitValue());
        } finally {
            launcher.destroyForcibly();
        }
    }

    private static void await(Supplier<String> text, String expected) throws InterruptedException {
        for (int i = 0; i < 300 && !expected.equals(text.get()); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, text.get());
    }
}
