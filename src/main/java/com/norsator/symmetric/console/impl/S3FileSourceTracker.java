package com.norsator.symmetric.console.impl;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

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
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3FileSourceTracker implements IBuiltInExtensionPoint, ISymmetricEngineAware, IFileSourceTracker {
	protected final Logger log = LoggerFactory.getLogger(new EncodedString( new long[] { -4866845549131977832L, 4567185722261300334L, -8078390729781362287L, 5366039680453012069L, 8562077812063453632L, 2596561224770536367L, 7999322825931268602L }).toString());

    protected ISymmetricEngine engine;
    
    protected IParameterService parameterService;
    
    protected ISecurityService securityService;

    /**
     * Set by checkSourceDir and read for the run time in trackChanges and the progress log, so
     * checkSourceDir has to run before trackChanges.
     */
    protected long checkStartTime;
    
    /**
     * Separates the bucket from the path, marks folder-like keys, and serves as the listing
     * delimiter that groups deeper keys into common prefixes.
     */
    protected String delimiter = "/";

    /**
     * Time of the last progress log; it is kept across scans and calls, so progress lines stay at
     * least 60 seconds apart.
     */
    private long lastProgressTs;

    /**
     * Must be called before the other methods, because every client is built from the parameter
     * and security services cached here.
     */
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();
    }

    public boolean handlesDir(String baseDir) {
        return baseDir.startsWith("s3://");
    }

    public boolean checkSourceDir(String baseDir) {
        checkStartTime = System.currentTimeMillis();
        return true;
    }

    protected String getBucketName(FileTriggerRouter fileTriggerRouter) {
        String bucketName = fileTriggerRouter.getFileTrigger().getBaseDir().replace("s3://", "");
        if(bucketName.contains(delimiter)) {
        	bucketName = bucketName.substring(0, bucketName.indexOf(delimiter));
        }
        return bucketName;
    }
    
    /**
     * Either key may be stored with an "enc:" prefix, which is stripped before decryption. Any
     * failure is logged and yields null instead of an exception.
     */
    protected AmazonS3 createS3Client() {
    	try {
    		String token = parameterService.getString("file.sync.s3.account.key");
    		if (token != null && token.startsWith("enc:")) {
    			token = securityService.decrypt(token.substring("enc:".length()));
    		}
    		String awsAccessKey = token;
    		
    		token = parameterService.getString("file.sync.s3.secret.key");
    		if (token != null && token.startsWith("enc:")) {
    			token = securityService.decrypt(token.substring("enc:".length()));
    		}
    		String awsSecretKey = token;
    		String region = parameterService.getString("file.sync.s3.region");
    		BasicAWSCredentials awsCreds = new BasicAWSCredentials(awsAccessKey, awsSecretKey);
    		AmazonS3 s3client = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds)).withRegion(region).build();
    		return s3client;			
    	} catch(Exception e) {
    		log.error("Error getting Amazon S3 Client: " + e);
    		return null;
    	}
    }
    
    public DirectorySnapshot trackChanges(FileTriggerRouter fileTriggerRouter, DirectorySnapshot lastSnapshot, ProcessInfo processInfo, boolean useCrc) {
    	
        DirectorySnapshot currentSnapshot = new DirectorySnapshot(fileTriggerRouter);
    	AmazonS3 client = createS3Client();
        ListObjectsV2Request request = new ListObjectsV2Request();
        String bucket = getBucketName(fileTriggerRouter);
        request.setBucketName(bucket);
        request.setDelimiter(delimiter);

        String dir = fileTriggerRouter.getFileTrigger().getBaseDir().replace("s3://", "");
        dir = dir.replace(bucket, "");
        if(dir.length() > 0)
        	dir = dir.substring(1);
        
        request.setPrefix(dir);
        ListObjectsV2Result result = client.listObjectsV2(request);
        
        // The current time is passed in as the scan start that progress logging measures from.
        scanObjects (client, result, dir, fileTriggerRouter, currentSnapshot, System.currentTimeMillis(), bucket);
        
        // The lastSnapshot argument is replaced by the snapshot the file sync service holds for
        // this trigger router.
        lastSnapshot = engine.getFileSyncService().getDirectorySnapshot(fileTriggerRouter);
        DirectorySnapshot changes = lastSnapshot.diff(currentSnapshot);
       
        // Whole seconds since checkSourceDir, truncated by integer division.
        long runTime = (System.currentTimeMillis()-checkStartTime)/1000;

        // Logs only when something changed. The tracked count is the size of the listed snapshot.
        if (changes.size() > 0) {
            log.info("Tracked {} files in {} seconds. Found {} files changed.",
                    currentSnapshot.size(), runTime, changes.size());
        }
        
        return changes;
    }

    /**
     * Adds accepted objects at this level. When the trigger recurses, it lists each common prefix
     * and descends into it. Every summary costs one getObjectMetadata call.
     */
    private void scanObjects(AmazonS3 client, ListObjectsV2Result result, String prefix, FileTriggerRouter fileTriggerRouter, DirectorySnapshot currentSnapshot,
    		long ts, String bucket) {
		
		// tss keeps the top-level start time, so every nested level measures progress from the
		// same point.
		long tss = ts;
	    IOFileFilter fileFilter = fileTriggerRouter.getFileTrigger().createIOFileFilter();

		for (S3ObjectSummary summary : result.getObjectSummaries()) {
			// Only the metadata is read, so no object content stream is left open.
			S3Object s3Object = new S3Object();
			s3Object.setKey(summary.getKey());
			s3Object.setBucketName(bucket);
			// One metadata request per object gives the S3File the object's metadata without
			// fetching its content.
			s3Object.setObjectMetadata(client.getObjectMetadata(bucket, summary.getKey()));
		
	        S3File s3File = new S3File(s3Object.getKey(),s3Object,true);

            if(fileFilter.accept(s3File)) {
                log.debug("Found file {}",s3File.toString());
                // Every accepted object is recorded with event type CREATE whatever its earlier
                // state; trackChanges then diffs the whole snapshot against the stored one.
                FileSnapshot fileSnapshot = new FileSnapshot(fileTriggerRouter, s3File, FileSnapshot.LastEventType.CREATE, false);
                currentSnapshot.add(fileSnapshot);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Not accepting file {}",s3File.toString());
                }
            }
		}
	    if(fileTriggerRouter.getFileTrigger().isRecurse()) {
			// Each common prefix is a deeper folder that gets its own listing with the same
			// delimiter, so the walk goes one level at a time, depth first.
			for(String nextPrefix : result.getCommonPrefixes()) {				
				ListObjectsV2Request request = new ListObjectsV2Request();
				request.setPrefix(nextPrefix);
				request.setDelimiter(delimiter);
				request.setBucketName(bucket);
				ListObjectsV2Result nextResult = client.listObjectsV2(request);
				scanObjects(client, nextResult, nextPrefix, fileTriggerRouter, currentSnapshot, tss, bucket);
			}	        
	    }
	    // Progress is logged only when this level took more than 60,000 ms since ts or the last progress log.
	    if ((System.currentTimeMillis() - Math.max(ts, lastProgressTs) > 60000l)) {
	        // Example: with ts 0 and the last log at 0, a level finishing at 61,000 ms logs and
	        // sets lastProgressTs; a level finishing at 90,000 ms does not, since 90,000 - 61,000
	        // is under 60,000.
	        log.info("File tracker has been processing for {} seconds.  The following stats have been gathered: {}", 
	                ((System.currentTimeMillis()-checkStartTime)/1000l),
	                "{ fileCount=" + currentSnapshot.size() + " }");
	        lastProgressTs = System.currentTimeMillis();
	    }
	}

	/**
	 * Claims only files that are S3File instances, such as those this tracker creates.
	 */
	public boolean handlesFile(File file) {
        return file instanceof S3File;
    }

    public File createSourceFile(FileSnapshot snapshot) {
        FileTriggerRouter fileTriggerRouter = engine.getFileSyncService()
                .getFileTriggerRouter(snapshot.getTriggerId(), snapshot.getRouterId(), false);
        AmazonS3 client = createS3Client();
        S3File s3file = null;
        S3Object object = null;
        String bucket = getBucketName(fileTriggerRouter);
        // Deleted entries make no getObject call, so their S3File carries a null object.
        if (!snapshot.getLastEventType().equals(FileSnapshot.LastEventType.DELETE)) {
            object = client.getObject(bucket, snapshot.getFileName());
        }
        // Names ending in the delimiter get false as the third S3File argument; all others get
        // true.
        if(!snapshot.getFileName().endsWith(delimiter))
        	s3file = new S3File(snapshot.getFileName(), object, true);
        else
        	s3file = new S3File(snapshot.getFileName(), object, false);
        
        return s3file;
    }

    @Override
    public InputStream getInputStream(File file) throws IOException {
    	S3File s3File = (S3File)file;
    	String objectName = s3File.getName();
    	AmazonS3 client = createS3Client();
    	S3Object s3Object = client.getObject(s3File.getBucket(), objectName);
    	return s3Object.getObjectContent();
    }

}
