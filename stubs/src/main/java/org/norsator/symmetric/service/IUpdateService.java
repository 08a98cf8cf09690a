/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

public interface IUpdateService {

    boolean isNewVersionAvailable();

    String getLatestVersion();

    String getDownloadUrl();
}
