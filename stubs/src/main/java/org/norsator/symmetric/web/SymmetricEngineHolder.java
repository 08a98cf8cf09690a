/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.IDatabaseInstallStatementListener;
import org.norsator.symmetric.util.PropertiesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the engines that this web application runs, by engine name: one for each properties
 * file in the engines folder, each started on its own thread, and those installed later. Each
 * engine gets the holder's deployment type.
 */
public class SymmetricEngineHolder {

    private static final Logger log = LoggerFactory.getLogger(SymmetricEngineHolder.class);

    private final Map<String, ServerSymmetricEngine> engines = new ConcurrentHashMap<>();

    private final Map<String, FailedEngineInfo> enginesFailed = new ConcurrentHashMap<>();

    private final Set<String> enginesStarting = ConcurrentHashMap.newKeySet();

    private boolean multiServerMode = true;

    private String deploymentType;

    public Map<String, ServerSymmetricEngine> getEngines() {
        return engines;
    }

    public boolean isMultiServerMode() {
        return multiServerMode;
    }

    public void setMultiServerMode(boolean multiServerMode) {
        this.multiServerMode = multiServerMode;
    }

    public void setDeploymentType(String deploymentType) {
        this.deploymentType = deploymentType;
    }

    protected File[] findEngineFiles() {
        File[] files = new File(PropertiesUtil.getEnginesDir()).listFiles((dir, name) -> name.endsWith(".properties"));
        return files == null ? new File[0] : files;
    }

    public boolean areEnginesConfigured() {
        return !engines.isEmpty() || !enginesFailed.isEmpty() || !enginesStarting.isEmpty() || findEngineFiles().length > 0;
    }

    public boolean areEnginesStarting() {
        return !enginesStarting.isEmpty();
    }

    public int getNumerOfEnginesStarting() {
        return enginesStarting.size();
    }

    public Set<String> getEnginesStartingNames() {
        return new LinkedHashSet<>(enginesStarting);
    }

    public boolean hasAnyEngineInitialized() {
        for (ServerSymmetricEngine engine : engines.values()) {
            if (engine.isInitialized()) {
                return true;
            }
        }
        return false;
    }

    public boolean areEnginesInError() {
        return !enginesFailed.isEmpty();
    }

    public Set<String> getEnginesFailedNames() {
        return new LinkedHashSet<>(enginesFailed.keySet());
    }

    public Map<String, FailedEngineInfo> getEnginesFailed() {
        return new LinkedHashMap<>(enginesFailed);
    }

    public int getEngineCount() {
        Set<String> names = new LinkedHashSet<>(engines.keySet());
        names.addAll(enginesFailed.keySet());
        return names.size();
    }

    /**
     * Starts an engine for each properties file of the engines folder, each on its own thread.
     */
    public void start() {
        for (File file : findEngineFiles()) {
            String name = StringUtils.removeEnd(file.getName(), ".properties");
            enginesStarting.add(name);
            Thread thread = new Thread(() -> startEngine(name, file), "engine-start-" + name);
            thread.start();
        }
    }

    protected ServerSymmetricEngine startEngine(String fileName, File file) {
        ServerSymmetricEngine engine = null;
        String name = fileName;
        try {
            engine = new ServerSymmetricEngine(file);
            engine.setDeploymentType(deploymentType);
            name = engine.getEngineName();
            enginesStarting.add(name);
            engines.put(name, engine);
            enginesFailed.remove(name);
            engine.start();
            return engine;
        } catch (RuntimeException | LinkageError e) {
            log.error("The engine {} failed to start", name, e);
            enginesFailed.put(name, new FailedEngineInfo(name, file.getAbsolutePath(), e.getMessage(), e));
            return null;
        } finally {
            enginesStarting.remove(fileName);
            enginesStarting.remove(name);
        }
    }

    public void stop() {
        for (ServerSymmetricEngine engine : engines.values()) {
            engine.destroy();
        }
        engines.clear();
    }

    /**
     * Stops the engine of that name if it runs, and starts it again from its properties file.
     */
    public void restart(String engineName) {
        ServerSymmetricEngine engine = engines.remove(engineName);
        String fileName = null;
        if (engine != null) {
            engine.destroy();
            fileName = engine.getPropertiesFile() == null ? null : engine.getPropertiesFile().getAbsolutePath();
        }
        FailedEngineInfo failed = enginesFailed.remove(engineName);
        if (fileName == null && failed != null) {
            fileName = failed.getPropertyFileName();
        }
        if (fileName == null) {
            File found = PropertiesUtil.findPropertiesFileForEngineWithName(engineName);
            fileName = found == null ? null : found.getAbsolutePath();
        }
        if (fileName != null) {
            File file = new File(fileName);
            enginesStarting.add(engineName);
            new Thread(() -> startEngine(engineName, file), "engine-start-" + engineName).start();
        }
    }

    public String getEngineName(Properties properties) {
        String name = properties.getProperty("engine.name");
        if (StringUtils.isBlank(name)) {
            name = properties.getProperty("group.id") + "-" + properties.getProperty("external.id");
        }
        return name;
    }

    public ISymmetricEngine install(Properties properties) {
        return install(properties, null);
    }

    /**
     * Writes the engine's properties file to the engines folder and starts the engine; the
     * listener hears of each statement that installs its tables. Null when it could not start.
     */
    public ISymmetricEngine install(Properties properties, IDatabaseInstallStatementListener listener) {
        String name = getEngineName(properties);
        Properties engineProperties = new Properties();
        engineProperties.putAll(properties);
        engineProperties.setProperty("engine.name", name);
        File file = new File(PropertiesUtil.getEnginesDir(), name + ".properties");
        try (OutputStream out = new FileOutputStream(file)) {
            engineProperties.store(out, "Installed by the console");
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
        enginesStarting.add(name);
        ServerSymmetricEngine engine = null;
        try {
            engine = new ServerSymmetricEngine(file);
            engine.setDeploymentType(deploymentType);
            if (listener != null) {
                engine.getExtensionService().addExtensionPoint(listener);
            }
            engines.put(name, engine);
            engine.start();
            return engine;
        } catch (RuntimeException e) {
            log.error("Failed to install the engine {}", name, e);
            enginesFailed.put(name, new FailedEngineInfo(name, file.getAbsolutePath(), e.getMessage(), e));
            return null;
        } finally {
            if (engine != null && listener != null) {
                engine.getExtensionService().removeExtensionPoint(listener);
            }
            enginesStarting.remove(name);
        }
    }

    /**
     * Drops the engine's tables, forgets it and deletes its properties file.
     */
    public void uninstallEngine(ISymmetricEngine engine) {
        String name = engine.getEngineName();
        File file = engine instanceof ServerSymmetricEngine ? ((ServerSymmetricEngine) engine).getPropertiesFile() : null;
        engine.uninstall();
        engines.remove(name);
        enginesFailed.remove(name);
        if (file == null) {
            file = PropertiesUtil.findPropertiesFileForEngineWithName(name);
        }
        if (file != null) {
            file.delete();
        }
    }
}
