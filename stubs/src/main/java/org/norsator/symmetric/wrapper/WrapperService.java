/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.wrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Runs the server as a child process of this program, with the memory and Java options of its
 * configuration file ("java.max.memory" in megabytes, "java.options" separated by spaces).
 * Installing it as an operating system service is not available in this stand-in.
 */
public class WrapperService {

    /**
     * The server's Java settings.
     */
    public static class WrapperConfig {

        protected String maxMemory = "1024";

        protected List<String> options = new ArrayList<>();

        public String getMaxMemory() {
            return maxMemory;
        }

        public List<String> getOptions() {
            return options;
        }
    }

    private static WrapperService instance;

    protected WrapperConfig config = new WrapperConfig();

    protected String home;

    protected String jarFile;

    protected Process process;

    public static synchronized WrapperService getInstance() {
        if (instance == null) {
            instance = new WrapperService();
        }
        return instance;
    }

    public void loadConfig(String home, String configFile, String jarFile) throws IOException {
        this.home = home;
        this.jarFile = jarFile;
        config = new WrapperConfig();
        File file = new File(configFile);
        if (file.exists()) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
            config.maxMemory = properties.getProperty("java.max.memory", config.maxMemory);
            for (String option : properties.getProperty("java.options", "").split("\\s+")) {
                if (!option.isEmpty()) {
                    config.options.add(option);
                }
            }
        }
    }

    public WrapperConfig getConfig() {
        return config;
    }

    public boolean isPrivileged() {
        return true;
    }

    public void relaunchAsPrivileged(String className) {
    }

    public boolean isInstalled() {
        return false;
    }

    public synchronized boolean isRunning() {
        return process != null && process.isAlive();
    }

    public long getWrapperPid() {
        return ProcessHandle.current().pid();
    }

    public synchronized long getServerPid() {
        return process == null ? 0 : process.pid();
    }

    public synchronized void start() throws IOException {
        if (isRunning()) {
            return;
        }
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath());
        command.add("-Xmx" + config.maxMemory + "m");
        command.addAll(config.options);
        command.add("-jar");
        command.add(jarFile);
        process = new ProcessBuilder(command).directory(home == null ? null : new File(home)).inheritIO().start();
    }

    public synchronized void stop() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }

    public void install() {
        throw new UnsupportedOperationException("Installing the server as an operating system service is not available");
    }

    public void uninstall() {
        throw new UnsupportedOperationException("The server is not installed as an operating system service");
    }
}
