/*
 * Path prefixes that mark a storage location as Azure or S3.
 */
package com.norsator.symmetric.console.impl;

public class StoragePrefixes {
    public static final String AZURE_PREFIX = "azure://";
    public static final String S3_PREFIX = "s3://";
    
}
