/*
 * A desktop Swing panel that shows and controls a locally installed server through a
 * WrapperService instance: it reports version, base directory, run state, HTTP/HTTPS/JMX
 * endpoints, automatic startup and max memory, and offers start/stop, install/uninstall and
 * open-browser buttons. A RefreshWorker polls refresh() in the background, which re-reads the
 * service state and conf/symmetric-server.properties and rewrites every label, icon and button
 * text. Button clicks arrive in actionPerformed, which dispatches on the button's current text.
 * Service actions run on a separate Runner thread while a ProgressWorker animates a progress
 * dialog; the Runner then cancels the dialog and calls refresh() to restore the buttons.
 */
package com.norsator.symmetric.cc;

import com.norsator.symmetric.console.ProVersion;
import com.sun.jna.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.wrapper.WrapperService;

public class SymmetricControlCenter extends JPanel implements ActionListener {
    
    static {
        // Runs once when the class is loaded, before main, so the log4j.sym.home property holds
        // SYM_HOME, or the current directory when the variable is unset, before any other code
        // here executes.
        String symHome = System.getenv("SYM_HOME");
        if (symHome == null) {
            symHome = ".";
        }
        System.setProperty("log4j.sym.home", symHome);
    }

    private static final long serialVersionUID = 1L;

    /**
     * These labels double as commands: actionPerformed and Runner compare a button's text against
     * them, so refresh() must set the buttons to exactly these strings.
     */
    final static String INSTALL = "Install Service";
    
    final static String UNINSTALL = "Uninstall Service";
    
    final static String START = "Start Server";
    
    final static String STOP = "Stop Server";
    
    final static String STATUS = "Status";
    
    final static String OPEN = "Open Web Console";
    
    /**
     * Shared by every instance and used as the parent for message dialogs; it stays null until
     * displayGUI creates the window, and refresh() does nothing until it is visible.
     */
    static JFrame frame;

    String symHome;
    
    WrapperService wrapper;
    
    /**
     * Created per service action in actionPerformed and cancelled by the Runner thread once that
     * action ends.
     */
    ProgressWorker progressWorker;
    
    /**
     * httpPort, httpsPort, isHttp and isHttps are written by each refresh() from the properties
     * file and read when the web console is opened.
     */
    String httpPort;
    
    String httpsPort;
    
    boolean isHttp;
    
    boolean isHttps;
    
    /**
     * Set once in the constructor; when false, the install action only shows a message instead of
     * running.
     */
    boolean isPrivileged;
    
    JButton installButton = new JButton("----");
    
    JButton runButton = new JButton("----");
    
    JButton openButton = new JButton(OPEN);
    
    JLabel serverStopLabel;
    
    JLabel serverRunLabel;
    
    JLabel serverTextLabel = new JLabel("----");
    
    JLabel httpStopLabel;
    
    JLabel httpRunLabel;
    
    JLabel httpTextLabel = new JLabel("----");

    JLabel httpsStopLabel;
    
    JLabel httpsRunLabel;
    
    JLabel httpsTextLabel = new JLabel("----");

    JLabel jmxStopLabel;
    
    JLabel jmxRunLabel;
    
    JLabel jmxTextLabel = new JLabel("----");        
    
    JLabel installLabel = new JLabel("----");

    JLabel memoryLabel = new JLabel("----");
    
    /**
     * statusDisabled is the dim placeholder; statusOn marks a running endpoint, statusOff a
     * stopped server, and statusEnabled a configured endpoint while the server is stopped.
     */
    ImageIcon statusOn, statusOff, statusDisabled, statusEnabled;
    
    public SymmetricControlCenter() throws IOException {
        
        // SYM_HOME is taken from the environment first, then from a system property; with neither
        // set the panel cannot be built.
        symHome = System.getenv("SYM_HOME");
        
        if (symHome == null) {
            symHome = System.getProperty("SYM_HOME");
        }
                
        if (symHome == null) {
            throw new RuntimeException("Missing SYM_HOME environment variable");
        }
                
        wrapper = WrapperService.getInstance();
        // The service configuration must be loaded before the privilege check and before refresh()
        // reads getConfig().
        loadConfig();
        
        isPrivileged = wrapper.isPrivileged();
        if (! isPrivileged) {
            // Asks the wrapper to relaunch this class with elevated rights; construction continues
            // afterwards, so this instance still builds its UI unprivileged.
            wrapper.relaunchAsPrivileged(this.getClass().getName());
        }
        
        setOpaque(true);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

        statusOn = new ImageIcon(ImageIO.read(getClass().getResource("/status_on.png")));
        statusOff = new ImageIcon(ImageIO.read(getClass().getResource("/status_off.png")));
        statusEnabled = new ImageIcon(ImageIO.read(getClass().getResource("/status_enabled.png")));
        statusDisabled = new ImageIcon(ImageIO.read(getClass().getResource("/status_disabled.png")));

        serverStopLabel = new JLabel(statusDisabled);
        serverRunLabel = new JLabel(statusDisabled);

        httpStopLabel = new JLabel(statusDisabled); 
        httpRunLabel = new JLabel(statusDisabled);
        
        httpsStopLabel = new JLabel(statusDisabled); 
        httpsRunLabel = new JLabel(statusDisabled);

        jmxStopLabel = new JLabel(statusDisabled); 
        jmxRunLabel = new JLabel(statusDisabled);
        
        Border border = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        int fill = GridBagConstraints.NONE, anchor = GridBagConstraints.LINE_START,
                anchorEnd = GridBagConstraints.LINE_END;
        Insets insets = new Insets(0, 5, 5, 5);
        Insets indentInsets = new Insets(0, 15, 5, 5);
        Dimension buttonDim = new Dimension(170, 40);

        
        // Header
        JPanel headerViewP = new JPanel();
        BufferedImage image = ImageIO.read(getClass().getResource("/SymmetricDS_header.png"));
        headerViewP.add(new JLabel(new ImageIcon(image)), BorderLayout.PAGE_START);

        add(headerViewP);
        add(Box.createVerticalStrut(12));
        
        // General
        JPanel generalP = new JPanel();
        generalP.setLayout(new GridBagLayout());
        generalP.setBorder(BorderFactory.createTitledBorder(border));

        generalP.add(new JLabel("Version:"), 
                new GridBagConstraints(0, 0, 1, 1, 0, 0, anchor, fill, insets, 0, 0));
        JLabel versionLabel = new JLabel(ProVersion.getInstance().version());
        versionLabel.setFont(versionLabel.getFont().deriveFont(Font.BOLD));
        generalP.add(versionLabel, 
                new GridBagConstraints(1, 0, 1, 1, 0, 0, anchor, fill, indentInsets, 0, 0));
        
        generalP.add(new JLabel("Base Directory:"), 
                new GridBagConstraints(0, 1, 1, 1, 0, 0, anchor, fill, insets, 0, 0));
        JLabel baseDirLabel = new JLabel();
        baseDirLabel.setFont(baseDirLabel.getFont().deriveFont(Font.BOLD));
        // symHome is non-null here, so this branch only shows the warning when the variable is set
        // to an empty string.
        if (StringUtils.isEmpty(symHome)) {
            baseDirLabel.setText("Missing SYM_HOME environment variable");
            baseDirLabel.setForeground(Color.RED);
        } else {
            baseDirLabel.setText(symHome);
        }
        generalP.add(baseDirLabel, 
                new GridBagConstraints(1, 1, 1, 1, 1, 0, anchor, fill, indentInsets, 0, 0));
        
        add(generalP);
        add(Box.createVerticalStrut(12));
        
        // Controls
        JPanel statusP = new JPanel();
        statusP.setLayout(new GridBagLayout());
        statusP.setBorder(BorderFactory.createTitledBorder(border, STATUS));
        
        // Four columns per row: stop icon, run icon, description, and a button in column 3 that
        // spans two rows and has weightx 1, so it is pushed to the right edge.
        statusP.add(serverStopLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, anchor, fill, insets, 0, 0));
        statusP.add(serverRunLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, anchor, fill, insets, 0, 0));
        statusP.add(serverTextLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0, anchor, fill, indentInsets, 
                0, 0));        
        statusP.add(runButton, new GridBagConstraints(3, 0, 1, 2, 1, 0, anchorEnd, fill, insets, 0, 0));

        statusP.add(httpStopLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, anchor, fill, insets, 0, 0));
        statusP.add(httpRunLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, anchor, fill, insets, 0, 0));
        statusP.add(httpTextLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, anchor, fill, indentInsets, 0, 0));

        statusP.add(httpsStopLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, anchor, fill, insets, 0, 0));
        statusP.add(httpsRunLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, anchor, fill, insets, 0, 0));
        statusP.add(httpsTextLabel, new GridBagConstraints(2, 2, 1, 1, 0, 0, anchor, fill, indentInsets, 0, 0));        
        statusP.add(openButton, new GridBagConstraints(3, 2, 1, 2, 1, 0, anchorEnd, fill, insets, 0, 0));

        statusP.add(jmxStopLabel, new GridBagConstraints(0, 3, 1, 1, 0, 0, anchor, fill, insets, 0, 0));
        statusP.add(jmxRunLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0, anchor, fill, insets, 0, 0));
        statusP.add(jmxTextLabel, new GridBagConstraints(2, 3, 1, 1, 0, 0, anchor, fill, indentInsets, 0, 0));
        
        runButton.addActionListener(this);
        runButton.setPreferredSize(buttonDim);
        openButton.addActionListener(this);
        openButton.setPreferredSize(buttonDim);
        add(statusP);
        add(Box.createVerticalStrut(18));

        // Options
        JPanel optionsP = new JPanel();
        optionsP.setLayout(new GridBagLayout());
        optionsP.setBorder(BorderFactory.createTitledBorder(border));
        optionsP.add(new JLabel("Automatic startup:"), 
                new GridBagConstraints(0, 0, 1, 1, 0, 0, anchor, fill, insets, 0, 0));        
        installLabel.setFont(installLabel.getFont().deriveFont(Font.BOLD));
        installLabel.setPreferredSize(new Dimension(150, 20));
        optionsP.add(installLabel, 
                new GridBagConstraints(1, 0, 1, 1, 0, 0, anchor, fill, indentInsets, 0, 0));
        
        optionsP.add(new JLabel("Max memory:"), 
                new GridBagConstraints(0, 1, 1, 1, 0, 0, anchor, fill, insets, 0, 0));
        optionsP.add(memoryLabel, 
                new GridBagConstraints(1, 1, 1, 1, 0, 0, anchor, fill, insets, 0, 0));

        optionsP.add(installButton, new GridBagConstraints(3, 0, 1, 2, 1, 0, anchorEnd, fill, insets, 0, 0));
        installButton.addActionListener(this);
        installButton.setPreferredSize(buttonDim);
        add(optionsP);

        RefreshWorker refreshWorker = new RefreshWorker();
        // Starts the polling loop; its first refresh() usually runs before the frame exists and
        // therefore changes nothing.
        refreshWorker.execute();

    }
    
    /**
     * For SYM_HOME /opt/sym this passes /opt/sym, /opt/sym/conf/sym_service.conf and
     * /opt/sym/lib/symmetric-wrapper.jar; a read failure is rethrown unchecked.
     */
    protected void loadConfig() {
        try {            
            wrapper.loadConfig(symHome, symHome + File.separator + "conf" + File.separator + 
                    "sym_service.conf", symHome + File.separator + "lib" + File.separator + 
                    "symmetric-wrapper.jar");    
        } catch (IOException e) {
            throw new RuntimeException(e);
        }    
    }
    
    public void actionPerformed(ActionEvent e) {
        // The clicked button's visible text selects the action, so it depends on the text
        // refresh() last assigned.
        String text = ((JButton) e.getSource()).getText();
        
        if (text.equals(SymmetricControlCenter.OPEN)) {
            // The host is taken from host.bind.name in the server properties file, falling back to
            // the same system property and then to localhost.
            String hostname = null;
            File serverPropertiesFile = new File(symHome + File.separator + "conf" + 
                    File.separator + "symmetric-server.properties");
            if (serverPropertiesFile.exists()) {
                TypedProperties serverProperties = new TypedProperties(serverPropertiesFile);
                hostname = serverProperties.get("host.bind.name", 
                        System.getProperty("host.bind.name", "localhost"));
            } else {
                hostname = System.getProperty("host.bind.name", "localhost");
            }            
            if (hostname.equals("0.0.0.0")) {
                hostname = "localhost";
            }
            String cmd = (isHttp ? "http" : "https") + "://" + hostname +
                    ":" + (isHttp ? httpPort : httpsPort);
            
            // Open  URL to web console
            if (Platform.isWindows()) {
                // The URL is handed to the platform's default opener; exec(String) splits the
                // command on whitespace, so the URL must contain none.
                cmd = "cmd /c start " + cmd;
            } else if (Platform.isMac()) {
                cmd = "open " + cmd;
            } else if (Platform.isWindows()) {
                // already handled
            } else {
                cmd = "xdg-open " + cmd;                        
            }
            try {
                Runtime.getRuntime().exec(cmd);
            } catch (IOException ex) {
                // A failure to launch the opener is shown to the user rather than thrown from the
                // event thread.
                JOptionPane.showMessageDialog(frame, ex);
            }
        } else {

            if (text.equals(SymmetricControlCenter.INSTALL) && ! isPrivileged) {

                // Only the wording of the message depends on the operating system; the check
                // itself is isPrivileged.
                String privUser = "root";
                if (System.getProperty("os.name").startsWith("Windows")) {
                    privUser = "Administrator";
                }
                JOptionPane.showMessageDialog(frame, "You must be " + privUser + " to install the service.");
                
            } else {
                
                // Buttons will be re-enabled when service starts/stops or fails
                // Install/Uninstall buttons dealt with in refresh()
                runButton.setEnabled(false);
                // All three buttons stay disabled until the Runner's final refresh() resets them
                // from the service state.
                openButton.setEnabled(false);
                installButton.setEnabled(false);
                
                // Prepare progress dialog
                progressWorker = new ProgressWorker(this, text);
                progressWorker.execute();
                
                // Reloaded before each service action so edits to sym_service.conf since startup
                // take effect.
                loadConfig();

                // Execute thread
                Runner runner = new Runner(text);
                runner.start();
                
            }   
        }
    }
    
    /**
     * Executes one service action off the event dispatch thread so the window stays responsive
     * while the wrapper works.
     */
    class Runner extends Thread {
        
        private String text;
        
        Runner(String text) {
            this.text = text;
        }
        
        @Override
        public void run() {

            try {
                // An unmatched text performs no action but still reaches the cancel and refresh
                // below.
                if (text.equals(SymmetricControlCenter.START)) {
                    wrapper.start();
                } else if (text.equals(SymmetricControlCenter.STOP)) {
                    wrapper.stop();
                } else if (text.equals(SymmetricControlCenter.INSTALL)) {
                    wrapper.install();
                } else if (text.equals(SymmetricControlCenter.UNINSTALL)) {
                    wrapper.uninstall();
                }
            } catch (Exception e) {
                // Both exceptions and errors stop the progress dialog and are shown in a dialog,
                // then execution falls through to the normal cleanup.
                progressWorker.cancel();
                JOptionPane.showMessageDialog(frame, e);
            } catch (Error e) {
                progressWorker.cancel();
                JOptionPane.showMessageDialog(frame, e);
            }
            
            progressWorker.cancel();
            // Re-enables the buttons and updates their texts for the new state, ending the
            // disabled period begun in actionPerformed.
            refresh();
        }
    }
     
    /**
     * Drives a time-based progress dialog rather than real progress: 26 steps of 240 ms give at
     * most about 6.2 seconds, ending early once cancel() is called.
     */
    class ProgressWorker extends SwingWorker<Void, Void> {

        private ProgressMonitor dialog;
        
        private boolean isCancel;
        
        public ProgressWorker(Component parent, String message) {
            dialog = new ProgressMonitor(parent, message, null, 0, 25);
            // With a 100 ms decision time the dialog appears almost immediately instead of after
            // the default delay.
            dialog.setMillisToDecideToPopup(100);
        }
        
        /**
         * Only sets a flag; the loop in doInBackground checks it before each step, so the dialog
         * closes within one 240 ms sleep.
         */
        public void cancel() {
            isCancel = true;
        }
        
        @Override
        public Void doInBackground() {
            for (int i = 0; i <= 25 && ! isCancel; i++) {
                dialog.setProgress(i);
                try {
                    Thread.sleep(240);
                } catch (Exception e) {
                    break;
                }
            }        
            // Reached both on cancel and after the last step, so the dialog is always closed when
            // the worker ends.
            dialog.close();
            return null;
        }
    }

    /**
     * Polls refresh() until the thread is interrupted: the first pause is 150 ms so the display
     * fills in soon after the window appears, then every 5 seconds.
     */
    class RefreshWorker extends SwingWorker<Void, Void> {

        int sleepMs = 150;
        
        @Override
        public Void doInBackground() {
            for (;;) {
                refresh();
                try {
                    Thread.sleep(sleepMs);
                    // Set after the first sleep, so every later iteration waits the longer
                    // interval.
                    sleepMs = 5000;
                } catch (Exception e) {
                    break;
                }
            }
            return null;
        }
    }
    
    /**
     * Synchronized because both the RefreshWorker and each Runner thread call it, so their label
     * and button updates cannot interleave.
     */
    synchronized protected void refresh() {
        // Exit with code 16 when an upgrade marker file is present
        if (new File("tmp/upgrade.tmp").exists()) {
            System.exit(0x10);
        }
        
        // Before displayGUI shows the window this method skips all work.
        if (frame != null && frame.isVisible()) {
            boolean isInstalled = wrapper.isInstalled();
            installLabel.setText(isInstalled ? "Yes" : "No");
            if (isInstalled) {
                installButton.setText(SymmetricControlCenter.UNINSTALL);
            } else {
                installButton.setText(SymmetricControlCenter.INSTALL);
            }
            
            boolean isRunning = wrapper.isRunning();        
            serverStopLabel.setIcon(isRunning ? statusDisabled : statusOff);
            serverRunLabel.setIcon(isRunning ? statusOn : statusDisabled);        
            if (isRunning) {
                // Shows both process IDs, the wrapper's first and then the server's.
                serverTextLabel.setText("Server is running as PID " + wrapper.getWrapperPid() + ", " + 
                      wrapper.getServerPid());        
            } else {
                serverTextLabel.setText("Server is stopped");        
            }
            runButton.setEnabled(true);

            // The value is read as megabytes: 512 shows "512 MB", 2000 shows "2 GB", 1500 shows
            // "1.50 GB"; a non-numeric value leaves memory 0 and is shown verbatim with " MB".
            String maxMemory = wrapper.getConfig().getMaxMemory();
            int memory = 0;
            try {
                memory = Integer.parseInt(maxMemory);
            } catch (NumberFormatException ex) {
            }
            if (memory < 1000) {
                memoryLabel.setText(maxMemory + " MB");
            } else {
                if (memory % 1000 == 0) {
                    memoryLabel.setText(memory / 1000 + " GB");
                } else {
                    // %.2f follows the default locale, so the decimal separator may be a comma.
                    memoryLabel.setText(String.format("%.2f", memory / 1000f) + " GB");
                }
            }
            
            if (isRunning) {
                runButton.setText(SymmetricControlCenter.STOP);
                openButton.setEnabled(true);
                // Installing or uninstalling is blocked while the server runs, with a tooltip
                // explaining why.
                installButton.setEnabled(false);
                installButton.setToolTipText("Stop server first before installing service.");
            } else {
                runButton.setText(SymmetricControlCenter.START);
                openButton.setEnabled(false);
                installButton.setEnabled(true);
                installButton.setToolTipText(null);
            }
            
            try {
                Properties prop = new Properties();
                // The properties file is re-read on every refresh, so port or enable changes show
                // up within one polling interval.
                try (FileReader reader = new FileReader(symHome + File.separator + "conf" + 
                        File.separator + "symmetric-server.properties")) {
                    prop.load(reader);
                }
                
                httpPort = prop.getProperty("http.port");
                // parseBoolean gives false for a missing key or any text other than "true" in any
                // case, so that endpoint is shown as disabled.
                isHttp = Boolean.parseBoolean(prop.getProperty("http.enable"));
                httpStopLabel.setIcon(isHttp ? statusDisabled : statusEnabled);
                // When enabled, the run icon is on while the server runs and shows the enabled
                // state while stopped; when disabled it stays dim and the stop column shows the
                // enabled icon.
                httpRunLabel.setIcon(isHttp ? (isRunning ? statusOn : statusEnabled) : statusDisabled);
                httpTextLabel.setText(isHttp ? "HTTP on port " + httpPort : "HTTP is disabled");            
                
                httpsPort = prop.getProperty("https.port");
                isHttps = Boolean.parseBoolean(prop.getProperty("https.enable"));
                httpsStopLabel.setIcon(isHttps ? statusDisabled : statusEnabled);
                httpsRunLabel.setIcon(isHttps ? (isRunning ? statusOn : statusEnabled) : statusDisabled);
                httpsTextLabel.setText(isHttps ? "HTTPS on port " + httpsPort : "HTTPS is disabled");

                List<String> options = wrapper.getConfig().getOptions();
                boolean isJmx = false;
                int jmxPort = 0;
                for (String option : options) {
                    // An option such as -Dcom.sun.management.jmxremote marks JMX as enabled; the
                    // port comes from a separate option.
                    if (option.endsWith("com.sun.management.jmxremote")) {
                        isJmx = true;
                    }
                    if (option.contains("com.sun.management.jmxremote.port")) {
                        try {
                            // For -Dcom.sun.management.jmxremote.port=9999 the text after the
                            // first '=' gives 9999; an option without '=' or a non-numeric value
                            // is logged and the port stays 0.
                            jmxPort = Integer.parseInt(option.split("=")[1]);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                jmxStopLabel.setIcon(isJmx ? statusDisabled : statusEnabled);
                jmxRunLabel.setIcon(isJmx ? (isRunning ? statusOn : statusEnabled) : statusDisabled);
                jmxTextLabel.setText(isJmx ? "JMX on port " + jmxPort : "JMX is disabled");            

            } catch (IOException ex) {
                // A missing or unreadable properties file is reported in a dialog and leaves the
                // HTTP, HTTPS and JMX rows as they were.
                JOptionPane.showMessageDialog(frame, ex);
            }
        }        
    }    
    
    protected static void displayGUI() throws IOException {
        
        // The constructor already starts the RefreshWorker; it only begins updating once frame is
        // assigned and shown below.
        SymmetricControlCenter panel = new SymmetricControlCenter();
        URL iconUrl = SymmetricControlCenter.class.getResource("/SymmetricDS_icon.png");

        frame = new JFrame("SymmetricDS Pro Control Center");
        // Closing the window ends the whole JVM, which also stops the background refresh loop.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setContentPane(panel);
        frame.setIconImage(new ImageIcon(iconUrl).getImage());
        frame.setMinimumSize(new Dimension(580, 400));
        frame.pack();
        frame.setVisible(true);
    }
 
    public static void main(String[] args) {
        try {
          // Uses the native look and feel when available; any failure is ignored and the default
          // look and feel stays.
          UIManager.setLookAndFeel(
            UIManager.getSystemLookAndFeelClassName());
        } 
        catch (Exception ex) { }
        
        // Building the panel and window is queued on the event dispatch thread, as Swing requires
        // for creating components.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    displayGUI();
                } catch (Exception e) {
                    e.printStackTrace();
                    // frame may still be null here, so the error dialog then has no owning window.
                    JOptionPane.showMessageDialog(frame, e);
                }
            }
        });
    }
}
