/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.extension;

public interface IExtensionPoint {
}
