/*
 * Provides one shared AbstractVersion subclass that reports the artifact name symmetric-pro;
 * getInstance returns the instance created when the class loads.
 */
package com.norsator.symmetric.console;

import org.norsator.util.AbstractVersion;

public class ProVersion extends AbstractVersion {

	static ProVersion instance = new ProVersion();
	
    protected String getArtifactName() {
        return "symmetric-pro";
    }
    
    public static ProVersion getInstance() {
        return instance;
    }

}
