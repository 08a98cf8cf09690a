/*
 * Node that also records an engine file name and a registration URL; the empty constructor leaves
 * both null, and all other node state comes from Node.
 */
package com.norsator.symmetric.console.model;

import org.norsator.symmetric.model.Node;

public class NodeEngine extends Node {

   
	private static final long serialVersionUID = 1L;
	private String engineFileName;
	private String registrationUrl;
	
    public NodeEngine() {
  
    }
    
    public String getEngineFileName() {
        return engineFileName;
    }

    public void setEngineFileName(String engineFileName) {
        this.engineFileName = engineFileName;
    }
        
    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }
    

}
