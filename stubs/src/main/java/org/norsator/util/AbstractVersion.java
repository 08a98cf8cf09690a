/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.util;

/**
 * The version of an artifact, read from the Implementation-Version of the jar that holds the
 * subclass; when it runs from classes, the version of the stand-in's version resource.
 */
public abstract class AbstractVersion {

    protected abstract String getArtifactName();

    public String version() {
        String version = getClass().getPackage().getImplementationVersion();
        return version != null ? version : org.norsator.symmetric.Version.version();
    }
}
