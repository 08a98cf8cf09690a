/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

public interface IModelObject extends Serializable {

    Date getCreateTime();

    Date getLastUpdateTime();
}
