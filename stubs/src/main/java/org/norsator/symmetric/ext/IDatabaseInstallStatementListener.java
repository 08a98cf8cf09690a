/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.ext;

import org.norsator.extension.IExtensionPoint;

public interface IDatabaseInstallStatementListener extends IExtensionPoint {

    void sqlApplied(String engineName, String sql, int statementNumber, int totalStatements);
}
