/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.ext;

import java.util.ArrayList;
import java.util.List;

/**
 * A registered extension point and what it implements.
 */
public class ExtensionPointMetaData {

    protected Object extensionPoint;

    protected String name;

    protected List<Class<?>> types;

    protected boolean installed;

    protected boolean builtIn;

    protected String extraInfo;

    public ExtensionPointMetaData(Object extensionPoint, String name, List<Class<?>> types, boolean installed, boolean builtIn,
            String extraInfo) {
        this.extensionPoint = extensionPoint;
        this.name = name;
        this.types = types;
        this.installed = installed;
        this.builtIn = builtIn;
        this.extraInfo = extraInfo;
    }

    public Object getExtensionPoint() {
        return extensionPoint;
    }

    public String getName() {
        return name;
    }

    /**
     * The simple names of the extension interfaces it implements.
     */
    public String getTypeText() {
        List<String> names = new ArrayList<>();
        for (Class<?> type : types) {
            if (type.isInterface() && (type.getName().startsWith("org.norsator.symmetric.") || type.getName().startsWith("com."))) {
                names.add(type.getSimpleName());
            }
        }
        return String.join(", ", names);
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public boolean isBuiltIn() {
        return builtIn;
    }

    public String getExtraInfo() {
        return extraInfo;
    }
}
