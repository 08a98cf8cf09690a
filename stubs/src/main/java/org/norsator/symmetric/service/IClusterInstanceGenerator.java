/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import org.norsator.extension.IExtensionPoint;

public interface IClusterInstanceGenerator extends IExtensionPoint {

    String generateInstanceId();

    boolean isValid(String instanceId);
}
