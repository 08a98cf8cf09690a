/*
 * Checks whether an S3 bucket can be reached with the given keys and region, and reports this as
 * true or false instead of throwing.
 */
package com.norsator.symmetric.console.impl;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class S3ConnectionTester {
    public boolean testConnection(String bucket, String awsAccessKey, String awsSecretKey, String region, ConsoleController controller) {
    	try {
    		String token = awsAccessKey;
    		// A key starting with "enc:" has the prefix stripped and is decrypted by the engine's
    		// security service, while other keys are used as given, so the controller is used only
    		// for encrypted keys.
    		if (token != null && token.startsWith("enc:")) {
    			token = controller.getSymmetricEngine().getSecurityService().decrypt(token.substring("enc:".length()));
    		}
    		String accessKey = token;
    		token = awsSecretKey;
    		if (token != null && token.startsWith("enc:")) {
    			token = controller.getSymmetricEngine().getSecurityService().decrypt(token.substring("enc:".length()));
    		}
    		String secretKey = token;
    		BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKey, secretKey);
    		AmazonS3 s3client = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds)).withRegion(region).build();
    		// doesBucketExistV2 answers whether the bucket exists. Any failure, whether in
    		// decryption, client build or the call, becomes false.
    		return s3client.doesBucketExistV2(bucket);
    	} catch(Exception e) {
    		return false;
    	}
    }
}
