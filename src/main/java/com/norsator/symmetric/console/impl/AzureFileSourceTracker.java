package com.norsator.symmetric.console.impl;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobContainerClientBuilder;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.ListBlobsOptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.file.DirectorySnapshot;
import org.norsator.symmetric.file.IFileSourceTracker;
import org.norsator.symmetric.model.FileSnapshot;
import org.norsator.symmetric.model.FileSnapshot.LastEventType;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureFileSourceTracker implements IBuiltInExtensionPoint, ISymmetricEngineAware, IFileSourceTracker {

    final protected Logger logger = LoggerFactory.getLogger(new EncodedString(new long[]{-4866845549131977832L, 4567185722261300334L,
            -8078390729781362287L, 5366039680453012069L, 8562077812063453632L, 2596561224770536367L,
            7999322825931268602L}).toString());

    protected ISymmetricEngine engine;

    protected IParameterService parameterService;

    protected ISecurityService securityService;

    protected long startTime;

    private long lastProgressTs;

    @Override
    public boolean handlesDir(String baseDir) {
        return baseDir.startsWith("azure://");
    }

    @Override
    public boolean checkSourceDir(String baseDir) {
        // startTime marks the start of a tracking run, and both trackChanges and the progress log
        // report seconds elapsed since this call.
        startTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Builds a new client on each call from the account name and SAS token parameters. A token
     * written as enc: followed by ciphertext is decrypted by the security service first, and any
     * other value is used as is.
     */
    protected BlobContainerClient getContainerClient(String container) {
        String azureAccountName = parameterService.getString("file.sync.azure.account.name");
        String sasToken = parameterService.getString("file.sync.azure.sas.token");

        String azureSASToken = sasToken;
        if (azureSASToken != null && azureSASToken.startsWith("enc:")) {
            azureSASToken = securityService.decrypt(azureSASToken.substring("enc:".length()));
        }

        BlobContainerClient blobContainerClient = new BlobContainerClientBuilder()
                .endpoint("https://" + azureAccountName + ".blob.core.windows.net")
                .sasToken(azureSASToken)
                .containerName(container)
                .buildClient();

        return blobContainerClient;
    }

    @Override
    public DirectorySnapshot trackChanges(FileTriggerRouter fileTriggerRouter,
            DirectorySnapshot lastSnapshot, ProcessInfo processInfo, boolean useCrc) {
        DirectorySnapshot currentSnapshot = new DirectorySnapshot(fileTriggerRouter);
        BlobContainerClient blobContainerClient = getContainerClient(
                fileTriggerRouter.getFileTrigger().getBaseDir().replace("azure://", ""));

        // An empty prefix with the / delimiter lists only root-level entries. Each root name is
        // then used as the prefix of a nested listing, so a root blob is found by the listing of
        // its own name and a root virtual directory contributes what lies under it.
        String prefix = "";
        ListBlobsOptions options = new ListBlobsOptions().setPrefix(prefix);

        for (BlobItem blobItem : blobContainerClient.listBlobsByHierarchy("/", options, null)) {
            listBlobsRecursively(blobContainerClient, blobItem.getName(), fileTriggerRouter,
                    currentSnapshot, System.currentTimeMillis());
        }

        // The lastSnapshot argument is replaced by the snapshot the file sync service holds for
        // this trigger router, and only the differences from it are returned; the info log is
        // written only when something changed.
        lastSnapshot = engine.getFileSyncService().getDirectorySnapshot(fileTriggerRouter);
        DirectorySnapshot changes = lastSnapshot.diff(currentSnapshot);

        long runTime = (System.currentTimeMillis() - startTime) / 1000;

        if (changes.size() > 0) {
            logger.info("Tracked {} files in {} seconds.  Found {} files changed.",
                    currentSnapshot.size(), runTime, changes.size());
        }
        return changes;
    }

    /**
     * Adds each entry listed one level below prefix to currentSnapshot. Virtual directories
     * (prefix items) are added without the file filter and are descended into only when the
     * trigger recurses. Blobs are added only when the trigger's file filter accepts them. ts is
     * the time the current root listing began and is passed down unchanged to nested calls.
     */
    protected void listBlobsRecursively(BlobContainerClient blobContainerClient, String prefix,
            FileTriggerRouter fileTriggerRouter, DirectorySnapshot currentSnapshot,
            long ts) {
        String delimiter = "/";
        ListBlobsOptions options = new ListBlobsOptions().setPrefix(prefix);

        IOFileFilter fileFilter = fileTriggerRouter.getFileTrigger().createIOFileFilter();

        // Copy of ts captured by the lambda and handed to nested calls.
        long tss = ts;

        blobContainerClient.listBlobsByHierarchy(delimiter, options, null).forEach((BlobItem blob) -> {
            BlobClient blobClient = blobContainerClient.getBlobClient(blob.getName());

            if (blob.isPrefix()) {
                AzureBlobFile azureFile = new AzureBlobFile(blob.getName(), blobClient, false);

                FileSnapshot fileSnapshot = new FileSnapshot(fileTriggerRouter, azureFile,
                        LastEventType.CREATE, false);

                currentSnapshot.add(fileSnapshot);

                if (fileTriggerRouter.getFileTrigger().isRecurse()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Recursing directory {}", azureFile.toString());
                    }
                    listBlobsRecursively(blobContainerClient, blob.getName(), fileTriggerRouter,
                            currentSnapshot, tss);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Not recursing directory {}", azureFile.toString());
                    }                  
                }              
            } else {
                AzureBlobFile azureFile = new AzureBlobFile(blob.getName(), blobClient, true);

                if (fileFilter.accept(azureFile)) {
                    logger.debug("Found file {}", azureFile.toString());
                    FileSnapshot fileSnapshot = new FileSnapshot(fileTriggerRouter, azureFile,
                            LastEventType.CREATE, false);
                    currentSnapshot.add(fileSnapshot);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Not accepting file {}", azureFile.toString());
                    }                  
                }            
            }
        });
        // Logs progress when this level took more than a minute after ts or the last progress log.
        if ((System.currentTimeMillis() - Math.max(ts, lastProgressTs)) > 60000) {
            logger.info("File tracker has been processing for {} seconds.  The following "
                    + "stats have been gathered: {}", (System.currentTimeMillis() - startTime) / 1000,
                    "{ fileCount=" + currentSnapshot.size()
                    + " }");
            lastProgressTs = System.currentTimeMillis();
        }
    }

    @Override
    public boolean handlesFile(File file) {
        // Only files built by this tracker are read through getInputStream.
        return file instanceof AzureBlobFile;
    }

    @Override
    public File createSourceFile(FileSnapshot snapshot) {
        FileTriggerRouter fileTriggerRouter = engine.getFileSyncService().getFileTriggerRouter(
                snapshot.getTriggerId(), snapshot.getRouterId(), false);
        BlobContainerClient blobContainerClient = getContainerClient(
                fileTriggerRouter.getFileTrigger().getBaseDir().replace("azure://", ""));

        AzureBlobFile azureFile;
        String blobName = snapshot.getFileName();
        String dir = snapshot.getRelativeDir();
        dir = dir + '/';

        if (!snapshot.getFileName().endsWith("/")) {
            BlobClient blobClient = blobContainerClient.getBlobClient(dir + blobName);
            azureFile = new AzureBlobFile(dir + blobName, blobClient, true);
        } else {
            BlobClient blobClient = blobContainerClient.getBlobClient(dir + blobName);
            azureFile = new AzureBlobFile(dir + blobName, blobClient, false);
        }

        return azureFile;
    }

    @Override
    public InputStream getInputStream(File file) throws IOException {
        // The cast relies on handlesFile having accepted this file; any other File type fails with
        // ClassCastException.
        AzureBlobFile azureFile = (AzureBlobFile) file;

        String container = azureFile.getContainerName();

        BlobContainerClient blobContainerClient = getContainerClient(container);

        String dir = container + '/';

        // Removing container/ from the path gives the blob name; for example, path
        // reports/docs/a.txt in container reports gives docs/a.txt, and a path without that
        // segment is used unchanged.
        String blobName = file.getPath().replace(dir, "");

        BlobClient blobClient = blobContainerClient.getBlobClient(blobName);

        // A missing blob is reported as IOException before any stream is opened.
        if (blobClient.exists()) {
            return blobClient.openInputStream();
        } else {
            throw new IOException("Blob not found.");
        }
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        // Must run before any other method, since parameterService and securityService are set
        // only here.
        this.engine = engine;

        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();
    }
}
