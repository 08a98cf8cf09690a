/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ExtensionPointMetaData;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.Extension;
import org.norsator.symmetric.service.IExtensionService;
import org.norsator.util.SimpleClassCompilerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registry of extension points. The project's built-in extension points are listed, one
 * class name a line, in the class path resources {@value #BUILT_IN_LIST}; each is created with
 * its public no-argument constructor (or one that takes the engine), handed the engine when it is
 * {@link ISymmetricEngineAware}, and indexed under every interface and superclass it has.
 * Extensions saved from the console (Java or BeanShell) are registered too, and kept in the
 * extension table, whose extensions the engine registers again when it is set up.
 */
public class ExtensionService implements IExtensionService {

    public static final String BUILT_IN_LIST = "META-INF/services/org.norsator.extension.IExtensionPoint";

    private static final Logger log = LoggerFactory.getLogger(ExtensionService.class);

    protected ISymmetricEngine engine;

    protected Map<Class<?>, List<Object>> extensionsByType = new LinkedHashMap<>();

    protected List<ExtensionPointMetaData> metaData = new ArrayList<>();

    protected Map<String, Extension> extensions = new ModelTable<>(() -> engine.getSqlTemplate(),
            () -> engine.getParameterService().getTablePrefix(), "extension", Extension.class, Extension::new,
            "extension_order, extension_id").asMap(Extension::getExtensionId);

    protected Map<String, Object> extensionInstances = new HashMap<>();

    public ExtensionService(ISymmetricEngine engine) {
        this.engine = engine;
    }

    /**
     * The class names listed in every resource of that name on the class path, without repeats.
     */
    public static List<String> readClassList(String resource) {
        Set<String> names = new LinkedHashSet<>();
        try {
            Enumeration<URL> urls = ExtensionService.class.getClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.replaceAll("#.*", "").trim();
                        if (!line.isEmpty()) {
                            names.add(line);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + resource, e);
        }
        return new ArrayList<>(names);
    }

    /**
     * A new object of the class, made with its no-argument constructor, or else with one that
     * takes the engine.
     */
    public static Object instantiate(String className, ISymmetricEngine engine) {
        try {
            Class<?> clazz = Class.forName(className, true, ExtensionService.class.getClassLoader());
            try {
                Constructor<?> constructor = clazz.getConstructor();
                return constructor.newInstance();
            } catch (NoSuchMethodException e) {
                Constructor<?> constructor = clazz.getConstructor(ISymmetricEngine.class);
                return constructor.newInstance(engine);
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalStateException("Could not create the extension point " + className, e);
        }
    }

    /**
     * Registers the extension points of a class list resource.
     */
    public void registerFromList(String resource) {
        for (String className : readClassList(resource)) {
            addExtensionPoint(instantiate(className, engine), true);
        }
    }

    @Override
    public void addExtensionPoint(Object extension) {
        addExtensionPoint(extension, extension instanceof IBuiltInExtensionPoint);
    }

    protected void addExtensionPoint(Object extension, boolean builtIn) {
        addExtensionPoint(extension, extension.getClass().getSimpleName(), builtIn, null);
    }

    protected synchronized void addExtensionPoint(Object extension, String name, boolean builtIn, String extraInfo) {
        if (extension instanceof ISymmetricEngineAware) {
            ((ISymmetricEngineAware) extension).setSymmetricEngine(engine);
        }
        List<Class<?>> types = new ArrayList<>();
        collectTypes(extension.getClass(), types);
        for (Class<?> type : types) {
            List<Object> list = extensionsByType.computeIfAbsent(type, t -> new ArrayList<>());
            if (!list.contains(extension)) {
                list.add(extension);
            }
        }
        metaData.add(new ExtensionPointMetaData(extension, name, types, true, builtIn, extraInfo));
    }

    protected static void collectTypes(Class<?> clazz, List<Class<?>> types) {
        if (clazz == null || clazz == Object.class || types.contains(clazz)) {
            return;
        }
        types.add(clazz);
        for (Class<?> type : clazz.getInterfaces()) {
            collectTypes(type, types);
        }
        collectTypes(clazz.getSuperclass(), types);
    }

    @Override
    public synchronized void removeExtensionPoint(Object extension) {
        for (List<Object> list : extensionsByType.values()) {
            list.remove(extension);
        }
        metaData.removeIf(m -> m.getExtensionPoint() == extension);
    }

    @Override
    public synchronized <T> T getExtensionPoint(Class<T> extensionClass) {
        List<Object> list = extensionsByType.get(extensionClass);
        return list == null || list.isEmpty() ? null : extensionClass.cast(list.get(0));
    }

    @Override
    public synchronized <T> List<T> getExtensionPointList(Class<T> extensionClass) {
        List<T> result = new ArrayList<>();
        for (Object extension : extensionsByType.getOrDefault(extensionClass, Collections.emptyList())) {
            result.add(extensionClass.cast(extension));
        }
        return result;
    }

    @Override
    public synchronized List<ExtensionPointMetaData> getExtensionPointMetaData() {
        return new ArrayList<>(metaData);
    }

    @Override
    public synchronized List<Extension> getExtensions() {
        return new ArrayList<>(extensions.values());
    }

    /**
     * Stores the extension and, when it is enabled, registers what it defines in place of its
     * earlier version.
     */
    @Override
    public synchronized void saveExtension(Extension extension) {
        if (extension.getCreateTime() == null) {
            extension.setCreateTime(new Date());
        }
        extension.setLastUpdateTime(new Date());
        extensions.put(extension.getExtensionId(), extension);
        register(extension);
    }

    /**
     * Registers the saved extensions; the engine does so once its tables are installed.
     */
    public synchronized void registerSavedExtensions() {
        for (Extension extension : getExtensions()) {
            register(extension);
        }
    }

    /**
     * Registers what the extension defines, when it is enabled, in place of its earlier version.
     */
    protected void register(Extension extension) {
        Object old = extensionInstances.remove(extension.getExtensionId());
        if (old != null) {
            removeExtensionPoint(old);
        }
        if (extension.isEnabled() && extension.getExtensionText() != null) {
            try {
                Object instance = createExtension(extension);
                extensionInstances.put(extension.getExtensionId(), instance);
                addExtensionPoint(instance, extension.getExtensionId(), false, extension.getExtensionType());
            } catch (Exception e) {
                log.error("Could not register the extension {}", extension.getExtensionId(), e);
            }
        }
    }

    protected Object createExtension(Extension extension) throws Exception {
        if (Extension.EXTENSION_TYPE_BSH.equals(extension.getExtensionType())) {
            Class<?> type = Class.forName(extension.getInterfaceName(), true, ExtensionService.class.getClassLoader());
            bsh.Interpreter interpreter = new bsh.Interpreter();
            interpreter.set("engine", engine);
            interpreter.eval(extension.getExtensionText());
            return interpreter.getInterface(type);
        }
        return getCompiledClass(extension.getExtensionText());
    }

    @Override
    public void saveExtensionAsCopy(Extension extension) {
        extension.setCreateTime(null);
        saveExtension(extension);
    }

    @Override
    public synchronized void renameExtension(String oldId, Extension extension) {
        deleteExtension(oldId);
        saveExtension(extension);
    }

    @Override
    public synchronized void deleteExtension(String extensionId) {
        extensions.remove(extensionId);
        Object instance = extensionInstances.remove(extensionId);
        if (instance != null) {
            removeExtensionPoint(instance);
        }
    }

    /**
     * Compiles Java source that declares one public class and returns a new object of it; compile
     * errors are thrown as a {@link SimpleClassCompilerException} with their diagnostics.
     */
    @Override
    public Object getCompiledClass(String javaCode) throws Exception {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("public\\s+class\\s+(\\w+)").matcher(javaCode);
        if (!matcher.find()) {
            throw new IllegalArgumentException("The code must declare a public class");
        }
        String className = matcher.group(1);
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        StandardJavaFileManager standard = compiler.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8);
        Map<String, ByteArrayOutputStream> classes = new HashMap<>();
        ForwardingJavaFileManager<StandardJavaFileManager> fileManager = new ForwardingJavaFileManager<StandardJavaFileManager>(standard) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String name, JavaFileObject.Kind kind, FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        classes.put(name, out);
                        return out;
                    }
                };
            }
        };
        JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///" + className + ".java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return javaCode;
            }
        };
        List<String> options = new ArrayList<>();
        options.add("-classpath");
        options.add(System.getProperty("java.class.path"));
        boolean ok = compiler.getTask(null, fileManager, diagnostics, options, null, List.of(source)).call();
        if (!ok) {
            List<Diagnostic<? extends JavaFileObject>> errors = new ArrayList<>();
            for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
                if (diagnostic.getKind() == Diagnostic.Kind.ERROR) {
                    errors.add(diagnostic);
                }
            }
            throw new SimpleClassCompilerException(errors);
        }
        ClassLoader loader = new ClassLoader(ExtensionService.class.getClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                ByteArrayOutputStream bytes = classes.get(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                byte[] code = bytes.toByteArray();
                return defineClass(name, code, 0, code.length);
            }
        };
        return loader.loadClass(className).getConstructor().newInstance();
    }
}
