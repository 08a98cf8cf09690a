/*
 * Runs as a background worker that installs a module through ModuleManager, then puts each of the
 * module's files on the system class loader's search path. Any exception from installing, listing
 * files or changing the classpath is stored in the exception field, and doWork returns false. doUI
 * does nothing with the result.
 */
package com.norsator.symmetric.console.ui.common;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.norsator.symmetric.util.ModuleManager;

import com.norsator.symmetric.console.ui.common.WorkerDialog.Worker;

public class ModuleInstallTask implements Worker<Boolean> {

    final Log logger = LogFactory.getLog(getClass());

    protected String moduleId;

    protected Exception exception;

    public ModuleInstallTask(String moduleId) {
        this.moduleId = moduleId;
    }

    @Override
    public Boolean doWork() {

        boolean isSuccess = false;

        try {
            ModuleManager.getInstance().install(moduleId);
            for (String fileName : ModuleManager.getInstance().listFiles(moduleId)) {
                addFileToClasspath(fileName);
            }
            // Reached only if every file was added. Files added before a failure stay on the
            // classpath.
            isSuccess = true;
        } catch (Exception e) {
            exception = e;
        }

        return isSuccess;
    }

    @Override
    public void doUI(Boolean isSuccess) {

    }

    protected void addFileToClasspath(String fileName) throws Exception {
        try {
            // Get the system class loader and its class
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            Class<?> clazz = cl.getClass();
            // Points into the jar named fileName inside a lib directory relative to the working
            // directory, for example "jar:file:lib/x.jar!/" where the separator is "/".
            URL url = new URL("jar:" + "file:lib" + File.separator + fileName + "!/");
            // Returning early for a URL the loader already has keeps repeated installs from adding
            // the same jar twice. The cast requires a URLClassLoader; any other loader throws a
            // ClassCastException, which escapes unwrapped and is recorded by doWork.
            Iterator<URL> iterator = Arrays.asList(((URLClassLoader) cl).getURLs()).iterator();
            while (iterator.hasNext()) {
                if (iterator.next().equals(url)) {
                    return;
                }
            }
            // Get the protected addURL method from the parent URLClassLoader class
            Method method = clazz.getSuperclass().getDeclaredMethod("addURL", new Class<?>[] { URL.class });
            // Run protected addURL method to add JAR to classpath
            method.setAccessible(true);
            method.invoke(cl, new Object[] { url });

        } catch (NoSuchMethodException | IllegalAccessException | MalformedURLException | InvocationTargetException e) {
            // Checked reflection and URL errors are wrapped so callers see a single exception
            // type.
            throw new Exception(e);
        }
    }
}
