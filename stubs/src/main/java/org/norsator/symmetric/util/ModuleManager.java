/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.util;

import java.util.ArrayList;
import java.util.List;

import org.norsator.extension.IProgressListener;

/**
 * Installs optional modules from the module repository. No module repository is reachable from
 * this stand-in: nothing is available or installed, and installing reports that.
 */
public class ModuleManager {

    private static ModuleManager instance;

    public static synchronized ModuleManager getInstance() {
        if (instance == null) {
            instance = new ModuleManager();
        }
        return instance;
    }

    public List<String> listAll() {
        return new ArrayList<>();
    }

    public List<String> list() {
        return new ArrayList<>();
    }

    public void install(String moduleId) {
        install(moduleId, null);
    }

    public void install(String moduleId, IProgressListener listener) {
        throw new ModuleException("Module " + moduleId + " is not available: no module repository can be reached");
    }

    public void upgrade(String moduleId) {
        throw new ModuleException("Module " + moduleId + " is not installed");
    }

    public void remove(String moduleId) {
        throw new ModuleException("Module " + moduleId + " is not installed");
    }

    public List<String> listFiles(String moduleId) {
        throw new ModuleException("Module " + moduleId + " is not installed");
    }

    public List<String> listDependencies(String moduleId) {
        throw new ModuleException("Module " + moduleId + " is not available: no module repository can be reached");
    }
}
