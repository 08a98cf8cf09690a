/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.extension;

/**
 * Marks an extension point that ships with the program and is registered without configuration.
 */
public interface IBuiltInExtensionPoint extends IExtensionPoint {
}
