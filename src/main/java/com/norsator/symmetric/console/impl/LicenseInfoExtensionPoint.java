/*
 * Reports licence facts as runtime properties. setSymmetricEngine must be called before
 * getRuntimeProperties, which reads the key text from an engine parameter and parses it. If
 * parsing yields null, it returns an empty map. Otherwise it fills license.holder, license.dates
 * and license.max, and a positive consumer amount makes both the dates and the limits read as
 * open-ended.
 */
package com.norsator.symmetric.console.impl;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.util.ISnapshotHelper;

public class LicenseInfoExtensionPoint implements
    IBuiltInExtensionPoint, ISymmetricEngineAware, ISnapshotHelper {

    /**
     * Null until setSymmetricEngine is called.
     */
    protected ISymmetricEngine symmetricEngine;

    public Map<String, String> getRuntimeProperties() {
        Map<String, String> map = new HashMap<String, String>();
        String keyStr = symmetricEngine.getParameterService().getString(ConsoleProperties.PACKED_TEXT_ONE);
        LicenseKey key = LicenseKeys.parseLicenseKey(keyStr, LicenseKey.class);
        // Without a key there are no licence facts to report.
        if (key == null) {
            return map;
        }
        // Strips the CN= and EMAILADDRESS= markers from the holder name and appends the subject in
        // parentheses. For example, CN=Ops with subject pro gives "Ops (pro)".
        map.put("license.holder", key.getHolder().toString().replaceAll("CN=", "").replaceAll("EMAILADDRESS=", "") + " (" + key.getSubject() + ")");

        if (key.getConsumerAmount() > 0) {
            map.put("license.dates", "forever");
        } else {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa");
            map.put("license.dates", df.format(key.getNotAfter()) + " to " + df.format(key.getIssueDate()));
        }

        String licenseMax = null;
        // Lists limits only when the consumer amount is zero or less and at least one limit is
        // non-negative. Each negative limit prints as unlimited, so -1, 5, -1 gives
        // "nodes=unlimited, tables=5, rows=unlimited".
        if (key.getConsumerAmount() <= 0 && (key.getMaxNodes() >= 0 || key.getMaxDatabases() >= 0 || key.getMaxConnections() >= 0)) {
            licenseMax = "nodes=" + formatLimit(key.getMaxNodes()) + ", tables="
                    + formatLimit(key.getMaxDatabases()) + ", rows="
                    + formatLimit(key.getMaxConnections());
        } else {
            licenseMax = "unlimited";
        }
        map.put("license.max", licenseMax);

        return map;
    }

    /**
     * A negative value means no limit; zero prints as 0.
     */
    protected String formatLimit(long max) {
        return max < 0 ? "unlimited" : "" + max;
    }

    public void setSymmetricEngine(ISymmetricEngine engine) {
        symmetricEngine = engine;
    }

}
