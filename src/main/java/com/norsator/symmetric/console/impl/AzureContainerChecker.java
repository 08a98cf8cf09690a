package com.norsator.symmetric.console.impl;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobContainerClientBuilder;

public class AzureContainerChecker {

    /**
     * Returns false when the container does not exist or the existence call throws, for example on
     * a bad account name, token or network error; otherwise returns true.
     */
    public boolean isContainerAvailable(String container, String accountName, String sasToken) {
        
        BlobContainerClient blobContainerClient = new BlobContainerClientBuilder()
        .endpoint("https://" + accountName + ".blob.core.windows.net")         
        .sasToken(sasToken)
        .containerName(container)
        .buildClient();
        
        Boolean value = true;
        
        try {
            value = blobContainerClient.exists();
        } catch (Exception e) {
           value = false;
        }
        
        return value;
     }
            
}
