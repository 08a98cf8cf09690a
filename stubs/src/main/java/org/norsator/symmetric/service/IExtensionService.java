/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import java.util.List;

import org.norsator.symmetric.ext.ExtensionPointMetaData;
import org.norsator.symmetric.model.Extension;

/**
 * The registry of extension points: the project's built-in ones, listed in its
 * META-INF/services resources, and those added at run time.
 */
public interface IExtensionService {

    <T> T getExtensionPoint(Class<T> extensionClass);

    <T> List<T> getExtensionPointList(Class<T> extensionClass);

    void addExtensionPoint(Object extension);

    void removeExtensionPoint(Object extension);

    List<ExtensionPointMetaData> getExtensionPointMetaData();

    List<Extension> getExtensions();

    void saveExtension(Extension extension);

    void saveExtensionAsCopy(Extension extension);

    void renameExtension(String oldId, Extension extension);

    void deleteExtension(String extensionId);

    Object getCompiledClass(String javaCode) throws Exception;
}
