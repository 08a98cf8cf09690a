/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import org.norsator.properties.TypedProperties;

public interface IParameterService {

    String getString(String key);

    TypedProperties getAllParameters();
}
