/*
 * Uploads one staged file to an S3 bucket under its bare file name and can later delete that
 * object. uploadFile builds the client from static keys and either a custom endpoint or a region,
 * waits for the transfer, and stores the client and the key in fields. deleteUploadedObject reuses
 * both, so it must follow uploadFile. AWS errors during the transfer or the delete are logged
 * rather than thrown.
 */
package com.norsator.symmetric.console.impl;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3Uploader {

	 private final Logger logger = LoggerFactory.getLogger(S3Uploader.class);

	 /**
	  * Set before the transfer starts, so after a failed upload it still names the object and a
	  * later delete is still attempted.
	  */
	 private String uploadedKey;
	 
	 protected AmazonS3 s3Client;
	 
	 public List<String> listRegions() {
        List<String> list = new ArrayList<String>();
        List<Region> regions = RegionUtils.getRegions();
        // A null region list yields an empty list.
        if (regions!=null) {
            for (Region region : regions) {
                list.add(region.getName());
            }
        }
        return list;
	 }
	 
	 public Regions getRegion(String regionName) {   
	     // Regions.fromName throws IllegalArgumentException for a name it does not know.
	     return Regions.fromName(regionName);
	 }
	 
	 public void uploadFile(IStagedResource stagedInputFile, String s3Bucket, String s3AccessKey, String s3SecretKey, String s3Endpoint, String s3Region) {
		 BasicAWSCredentials awsCreds = new BasicAWSCredentials(s3AccessKey, s3SecretKey);
         AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                 .withCredentials(new AWSStaticCredentialsProvider(awsCreds));
         // A built client cannot change its endpoint, so the override goes on the builder, which
         // takes either an endpoint with its signing region or a region alone.
         if(StringUtils.isNotBlank(s3Endpoint)) {
            builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(s3Endpoint, s3Region));
         } else {
            builder.withRegion(s3Region);
         }
         s3Client = builder.build();
                 
         TransferManager tm = TransferManagerBuilder.standard()
                 .withS3Client(s3Client)
                 .build();
         // Only the file name becomes the key, so files with the same name in different
         // directories map to the same object.
         uploadedKey = stagedInputFile.getFile().getName();
         
         try {

             // TransferManager processes all transfers asynchronously,
             // so this call returns immediately.
             Upload upload = tm.upload(s3Bucket, uploadedKey, stagedInputFile.getFile());

             // Wait for the upload to finish before continuing.
             upload.waitForCompletion();
         } catch (AmazonServiceException ase) {
        	 logger.error("Exception from AWS service: " + ase.getMessage());
         } catch (AmazonClientException ace) {
        	 logger.error("Exception from AWS client: " + ace.getMessage());
         } catch (InterruptedException e) {
        	 logger.info("Upload to AWS interrupted", e);
        	 // Restoring the interrupt flag lets callers still see the interruption that
        	 // waitForCompletion reported.
        	 Thread.currentThread().interrupt();
		 }		  
	 }
	 
	 public void deleteUploadedObject(String s3Bucket) {
		 try {
			// Without an earlier upload the key is null and no request is made; the key is set
			// only after s3Client is built, so a non-null key means a client exists.
			if(uploadedKey!=null) {
				s3Client.deleteObject(s3Bucket, uploadedKey);
			}
		 } catch (AmazonServiceException ase) {
			 logger.info("Exception from AWS service: " + ase.getMessage());
		 } catch (AmazonClientException ace) {
			 logger.info("Exception from AWS client: " + ace.getMessage());
		 }
	 }
}
