/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.norsator.extension.IProgressListener;

/**
 * Installs optional modules from a local module repository into ./lib. The repository is the
 * folder that the system property {@value #REPOSITORY_PROPERTY} names (./modules when unset), with
 * one folder per module id that holds the module's files. Installing copies them into ./lib and
 * lists them in ./lib/&lt;module id&gt;.module, which marks the module as installed.
 */
public class ModuleManager {

    public static final String REPOSITORY_PROPERTY = "symmetric.module.repository";

    private static ModuleManager instance;

    public static synchronized ModuleManager getInstance() {
        if (instance == null) {
            instance = new ModuleManager();
        }
        return instance;
    }

    protected Path repository() {
        return Paths.get(System.getProperty(REPOSITORY_PROPERTY, "modules"));
    }

    protected Path lib() {
        return Paths.get("lib");
    }

    protected Path installed(String moduleId) {
        return lib().resolve(moduleId + ".module");
    }

    protected static List<String> names(File dir, boolean directories) {
        List<String> names = new ArrayList<>();
        File[] files = dir.listFiles(file -> file.isDirectory() == directories);
        for (File file : files == null ? new File[0] : files) {
            names.add(file.getName());
        }
        names.sort(null);
        return names;
    }

    /**
     * The modules of the repository and the installed ones.
     */
    public List<String> listAll() {
        TreeSet<String> ids = new TreeSet<>(names(repository().toFile(), true));
        ids.addAll(list());
        return new ArrayList<>(ids);
    }

    public List<String> list() {
        List<String> ids = new ArrayList<>();
        for (String name : names(lib().toFile(), false)) {
            if (name.endsWith(".module")) {
                ids.add(name.substring(0, name.length() - ".module".length()));
            }
        }
        return ids;
    }

    public void install(String moduleId) {
        install(moduleId, null);
    }

    public void install(String moduleId, IProgressListener listener) {
        if (list().contains(moduleId)) {
            throw new ModuleException("Module is already installed");
        }
        copy(moduleId, listener);
    }

    /**
     * Replaces the installed files with the module's files in the repository.
     */
    public void upgrade(String moduleId) {
        List<String> files = listFiles(moduleId);
        listDependencies(moduleId);
        delete(files);
        copy(moduleId, null);
    }

    public void remove(String moduleId) {
        List<String> files = listFiles(moduleId);
        files.add(installed(moduleId).getFileName().toString());
        delete(files);
    }

    /**
     * The installed files of the module, by their names in ./lib.
     */
    public List<String> listFiles(String moduleId) {
        if (!Files.isRegularFile(installed(moduleId))) {
            throw new ModuleException("Module " + moduleId + " is not installed");
        }
        try {
            return new ArrayList<>(Files.readAllLines(installed(moduleId)));
        } catch (IOException e) {
            throw new ModuleException("Could not read the files of module " + moduleId + ": " + e.getMessage());
        }
    }

    /**
     * The files that the module's folder in the repository holds.
     */
    public List<String> listDependencies(String moduleId) {
        File dir = repository().resolve(moduleId).toFile();
        if (!dir.isDirectory()) {
            throw new ModuleException("Module " + moduleId + " is not available in the module repository " + repository().toAbsolutePath());
        }
        return names(dir, false);
    }

    protected void copy(String moduleId, IProgressListener listener) {
        List<String> files = listDependencies(moduleId);
        try {
            Files.createDirectories(lib());
            for (int i = 0; i < files.size(); i++) {
                Files.copy(repository().resolve(moduleId).resolve(files.get(i)), lib().resolve(files.get(i)),
                        StandardCopyOption.REPLACE_EXISTING);
                if (listener != null) {
                    listener.checkpoint(null, i + 1, files.size());
                }
            }
            Files.write(installed(moduleId), files);
        } catch (IOException e) {
            throw new ModuleException("Could not install module " + moduleId + ": " + e.getMessage());
        }
    }

    protected void delete(List<String> files) {
        try {
            for (String file : files) {
                Files.deleteIfExists(lib().resolve(file));
            }
        } catch (IOException e) {
            throw new ModuleException("Could not delete a module file: " + e.getMessage());
        }
    }
}
