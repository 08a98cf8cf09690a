/*
 * Runs the console's own cleanup during the incoming purge. It disables long-inactive users,
 * deletes old console events, table stats, resolved monitor events and finished compare records,
 * removes old support snapshot zips, and replaces the SAML service certificate when due. Each step
 * reads its retention from the engine's parameter service and turns it into a cutoff time before
 * now. Each database step then passes that cutoff to a statement from the SQL map built in
 * setSymmetricEngine, so that setter must run before any purge. Only purgeIncoming does work; the
 * other three hooks return zero.
 */
package com.norsator.symmetric.console.service.impl;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.properties.TypedProperties;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.IPurgeListener;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.impl.ISqlMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsolePurgeListener implements IBuiltInExtensionPoint, IPurgeListener, ISymmetricEngineAware {

    protected final Logger log = LoggerFactory.getLogger(ConsolePurgeListener.class);
    
    private ISymmetricEngine engine;
    
    private ISqlMap sqlMap;
    
    /**
     * FastDateFormat is thread-safe, so this one shared instance formats every cutoff written to
     * the log.
     */
    private FastDateFormat fastFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
    
    /**
     * Floor for the table stats retention: 7 days × 24 hours × 60 minutes.
     */
    private final int MINS_IN_ONE_WEEK = 10080;

    @Override
    public long beforePurgeOutgoing(boolean force) {
        return 0;
    }

    @Override
    public long beforePurgeIncoming(boolean force) {
        return 0;
    }
    
    @Override
    public long purgeOutgoing(boolean force) {
        return 0;
    }

    @Override
    public long purgeIncoming(boolean force) {
        // The total mixes database rows, deleted files and the 0 or 1 from certificate rotation.
        // Steps run in this order, and an exception from one propagates and skips the steps after
        // it.
        long rowsPurged = 0;
        
        rowsPurged += disableInactiveConsoleUsers();
        rowsPurged += purgeConsoleEvents();
        rowsPurged += purgeTableStats();
        rowsPurged += purgeSnapshotFiles();
        rowsPurged += purgeMonitorEvents();
        rowsPurged += purgeCompareRequests();
        rowsPurged += rotateSamlCertificate();
        
        return rowsPurged;
    }

    protected int disableInactiveConsoleUsers() {
        // The day count is multiplied by a long, so the product is a long and can't overflow int;
        // zero or a negative setting skips the step.
        long maxMsInactive = engine.getParameterService().getInt("console.user.disable.inactive.days") * DateUtils.MILLIS_PER_DAY;
        int rows = 0;
        if (maxMsInactive > 0) {
            Date purgeBefore = new Date(System.currentTimeMillis()-maxMsInactive);
            log.info("Disabling inactive console users older than {}", fastFormat.format(purgeBefore));
            // The statement only touches enabled, non-admin users who have logged in at least once
            // and whose last login is before the cutoff.
            rows += engine.getSqlTemplate().update(sqlMap.getSql("purgeConsoleUserSql"), purgeBefore);
            if (rows > 0) {
                log.info("Disabled {} inactive console users", rows);
            }
        }
        return rows;
    }
    
    protected int purgeConsoleEvents() {
        String nodeId = engine.getNodeService().findIdentityNodeId();
        int rowsPurged = 0;
        // A node with no identity yet has no events of its own to purge, so the step is skipped
        // and 0 is returned.
        if (nodeId != null) {
            // Falls back to one minute, so by default only the most recent minute of events is
            // kept.
            int retentionTimeInMinutes = engine.getParameterService().getInt("console.events.purge.retention.period", 1);
            Date purgeBefore = DateUtils.addMinutes(new Date(), -retentionTimeInMinutes);
            log.info("Purging console events older than {}", fastFormat.format(purgeBefore));
            // Arguments are bound in the order the SQL expects: node id first, then the cutoff.
            rowsPurged += engine.getSqlTemplate().update(sqlMap.getSql("purgeConsoleEventSql"), nodeId, purgeBefore);
            if (rowsPurged > 0) {
                log.info("Purged {} console events", rowsPurged);
            }
        }
        return rowsPurged;
    }

    
    protected long purgeTableStats() {
        // Retention can't go below one week: a setting of 1440 minutes becomes max(1440, 10080) =
        // 10080, so stats ending more than seven days ago are removed.
        long maxMsInactive = Integer.max(engine.getParameterService().getInt("purge.stats.retention.minutes"), MINS_IN_ONE_WEEK) * DateUtils.MILLIS_PER_MINUTE;
        long rowsPurged = 0;
        Date purgeBefore = new Date(System.currentTimeMillis()-maxMsInactive);
        log.info("Purging table stats older than {}", fastFormat.format(purgeBefore));
        rowsPurged += engine.getSqlTemplate().update(sqlMap.getSql("purgeTableStatSql"), purgeBefore);
        if (rowsPurged > 0) {
            log.info("Purged {} table stats", rowsPurged);
        }
        return rowsPurged;
    }
    
    protected int purgeSnapshotFiles() {
        int snapshotMinutes = engine.getParameterService().getInt("purge.snapshot.file.retention.minutes");
        // MILLIS_PER_MINUTE is a long, so the product stays in long. A setting of zero makes every
        // zip modified before now a candidate for deletion.
        long snapshotOldestTime = System.currentTimeMillis() 
                - (snapshotMinutes * DateUtils.MILLIS_PER_MINUTE);
        log.info("Purging support snapshot files older than {}", fastFormat.format(snapshotOldestTime));
        // Snapshots live in a snapshots folder under the engine's temp directory; if that isn't a
        // directory, the count stays 0.
        File snapshotsDir = new File(engine.getParameterService().getTempDirectory(), "snapshots");
        int snapshotPurgeCount = 0;
        if (snapshotsDir.isDirectory()) {
            // Only .zip files directly in the folder are listed; subfolders are not searched.
            Collection<File> files = FileUtils.listFiles(snapshotsDir, new String[] { "zip" }, false);
            for (File file: files) {
                if (file.lastModified() < snapshotOldestTime) {
                    file.delete();
                    snapshotPurgeCount++;
                }
            }
        }
        if (snapshotPurgeCount > 0) {
            log.info("Purged {} support snapshot files", snapshotPurgeCount);
        }
        return snapshotPurgeCount;
    }
    
    protected long purgeMonitorEvents() {
        Calendar retentionCutoff = Calendar.getInstance();
        // Negating the setting moves the calendar back that many minutes; the SQL then removes
        // only resolved events older than that cutoff.
        retentionCutoff.add(Calendar.MINUTE, -engine.getParameterService().getInt("purge.monitor.event.retention.minutes"));
        log.info("Purging monitor events that are older than {}", fastFormat.format(retentionCutoff.getTime()));
        long count = engine.getSqlTemplate().update(sqlMap.getSql("deleteMonitorEventSql"), new Object[] { retentionCutoff.getTime() });
        if (count > 0) {
            log.info("Purged {} monitor events", count);
        }
        return count;
    }
    
    @SuppressWarnings("deprecation")
    protected long purgeCompareRequests() {
        // One cutoff is shared by all three deletes, so requests, statuses and table statuses are
        // trimmed against the same moment.
        Calendar retentionCutoff = Calendar.getInstance();
        retentionCutoff.add(Calendar.MINUTE, -engine.getParameterService().getInt("purge.compare.request.retention.minutes"));
        log.info("Purging compare requests that are older than {}", fastFormat.format(retentionCutoff.getTime()));
        long count = engine.getSqlTemplate().update(sqlMap.getSql("deleteCompareRequestSql"),
                new Object[] { retentionCutoff.getTime() });
        if (count > 0) {
            log.info("Purged {} compare requests", count);
        }
        // count is reused for each following statement, so each result is added to the running
        // total before it is overwritten.
        long total = count;
        log.info("Purging compare statuses that are older than {}", fastFormat.format(retentionCutoff.getTime()));
        count = engine.getSqlTemplate().update(sqlMap.getSql("deleteCompareStatusSql"),
                new Object[] { retentionCutoff.getTime() });
        if (count > 0) {
            log.info("Purged {} compare statuses", count);
        }
        total += count;
        log.info("Purging compare table statuses that are older than {}", fastFormat.format(retentionCutoff.getTime()));
        // Table statuses are selected by an OK status rather than by a completed flag.
        count = engine.getSqlTemplate().update(
                sqlMap.getSql("deleteCompareTableStatusSql"),
                new Object[] { retentionCutoff.getTime() });
        if (count > 0) {
            log.info("Purged {} compare table statuses", count);
        }
        return total + count;
    }
    
    @SuppressWarnings("deprecation")
    protected int rotateSamlCertificate() {
        boolean deleteCert = false;
        // Starting with install true and delete false means that, when there is no current
        // certificate, a new one is installed without deleting anything.
        boolean installCert = true;
        final int retired = 0;
        final int replaced = 1;
        IParameterService parameterService = engine.getParameterService();
        // Defaults are a 9125-day lifetime and a 30-day rotation window. A zero window waits for
        // expiry, and a negative window waits until the certificate has been expired that many
        // days.
        int lifetimeInDays = parameterService.getInt("console.auth.saml.sp.cert.lifetime.days", 9125);
        int maxDaysBeforeRotation = parameterService.getInt("console.auth.saml.sp.cert.rotate.days", 30);
        ISecurityService securityService = engine.getSecurityService();
        X509Certificate samlCert = securityService.getCurrentSamlSslCert();
        Date expirationDate = null;
        
        if (maxDaysBeforeRotation > 0) {
            log.info("Rotating SAML certificate if it expires within {} day" + 
                    (maxDaysBeforeRotation == 1 ? "" : "s"), maxDaysBeforeRotation);
        } else if (maxDaysBeforeRotation == 0) {
            log.info("Rotating SAML certificate if it has expired");
        } else {
            log.info("Rotating SAML certificate if it expired more than {} day" + 
                    (maxDaysBeforeRotation == -1 ? "" : "s") + " ago", -maxDaysBeforeRotation);
        }
        if (samlCert != null) {
            // One day is added to the start, so a certificate longer than the lifetime by under a
            // day isn't replaced. With a 365-day lifetime, a 365-day certificate gives 364 < 365
            // and is kept, while a 400-day certificate gives 399 > 365 and is replaced.
            long createdMs = samlCert.getNotBefore().getTime() + 24 * 60 * 60 * 1000;
            expirationDate = samlCert.getNotAfter();
            long expiresMs = expirationDate.getTime();
            long lifetimeInMs = lifetimeInDays * (24L * 60 * 60 * 1000);
            // The long literal widens the multiplication, so large day counts don't overflow int.
            long maxMsBeforeRotation = maxDaysBeforeRotation * (24L * 60 * 60 * 1000);
            // Install new certificate if the current one expires within the rotation window OR 
            // if a lifetime is set and is shorter than the current cert's lifetime.
            installCert = expiresMs-System.currentTimeMillis() <= maxMsBeforeRotation || 
                    (lifetimeInMs > 0 && expiresMs - createdMs > lifetimeInMs);
            // Only an existing certificate is deleted; expirationDate is set whenever this is
            // true, so the later log line can use it.
            deleteCert = installCert;
        }
        
        if (installCert) {
            if (deleteCert) {
                try {
                    securityService.deleteKeystoreEntry("saml");
                    if (expirationDate.after(new Date())) {
                        log.info("Deleted SAML certificate set to expire on {}", 
                                fastFormat.format(expirationDate));
                    } else {
                        log.info("Deleted SAML certificate which expired on {}", 
                                fastFormat.format(expirationDate));
                    }
                } catch (Exception e) {
                    log.error("SAML certificate rotation failed: " +
                            "Failed to delete certificate", e);
                    // If deletion throws, nothing is installed and 0 is returned.
                    return retired;
                }
            }
            // The host handed to the new certificate is looked up under host.bind.name in the JVM
            // system properties.
            String host = new TypedProperties(System.getProperties()).get("host.bind.name",
                    System.getProperty("host.bind.name", null));
            securityService.installDefaultSamlSslCert(host, lifetimeInDays);
            // The log reports 9125 days when the lifetime setting is zero or negative.
            log.info("Installed new SAML certificate which will expire in {} day" + 
                    (lifetimeInDays == 1 ? "" : "s"), lifetimeInDays > 0 ? lifetimeInDays : 9125);
            return replaced;
        }
        return retired;
    }
    
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        // The SQL map is built from the engine's database platform and table prefix; purge steps
        // that run before this call would hit a null map.
        this.sqlMap = new ConsolePurgeListenerSqlMap(engine.getSymmetricDialect().getPlatform(), engine.getTablePrefix());
    }
    
}
