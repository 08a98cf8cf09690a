/*
 * Uploads a staged file to an Azure storage container as a block blob named by the caller,
 * creating a private container if it is missing. The account name and key are built into an HTTPS
 * connection string for the core.windows.net endpoint. cleanup deletes the blob that the last
 * upload call targeted.
 */
package com.norsator.symmetric.console.impl;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.OperationContext;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobContainerPublicAccessType;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import org.norsator.symmetric.io.stage.IStagedResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureBlobUploader {

	private final Logger logger = LoggerFactory.getLogger(AzureBlobUploader.class);

	/**
	 * Set by upload before the container is created, so cleanup can still target the blob if a
	 * later step throws; stays null until upload reaches that point.
	 */
	private CloudBlockBlob blockBlob;

	public void upload(String azureAccountName, String azureAccountKey, String azureBlobContainer, IStagedResource stagedInputFile,
			String fileName) {
		try {
			String connectionString = String
					.format("DefaultEndpointsProtocol=https;AccountName=%s;AccountKey=%s;EndpointSuffix=core.windows.net",
							azureAccountName, azureAccountKey);
			if (logger.isDebugEnabled()) {
				logger.debug("Connecting to Azure cloud storage using account : " + azureAccountName);
			}

			CloudStorageAccount storageAccount = CloudStorageAccount.parse(connectionString);

			// Create the blob client.
			CloudBlobClient blobClient = storageAccount.createCloudBlobClient();

			// Retrieve reference to the container, creating it if needed.
			CloudBlobContainer container = blobClient.getContainerReference(azureBlobContainer);
			// Assigned ahead of createIfNotExists so the reference exists for cleanup even when
			// container creation or the upload fails.
			blockBlob = container.getBlockBlobReference(fileName);
			container.createIfNotExists(BlobContainerPublicAccessType.OFF, new BlobRequestOptions(),
					new OperationContext());

			// Create or overwrite the blob with contents from the staged file.
			blockBlob.uploadFromFile(stagedInputFile.getFile().getPath());
			if (logger.isDebugEnabled()) {
				logger.debug("Uploaded file to azure blob storage : " + stagedInputFile.getFile().getName());
			}
		} catch (Exception e) {
			logger.warn("Unable to copy staged file to Azure " + stagedInputFile.getFile().getName(), e);
		}
	}

	/**
	 * Does nothing if upload never assigned a blob reference; Azure storage errors are logged, not
	 * rethrown.
	 */
	public void cleanup() {
		try {
			if (blockBlob != null) {
				blockBlob.deleteIfExists();
			}
		} catch (StorageException se) {
			logger.warn("Exception from Azure service while cleaning up blob reference: " + se.getMessage());
		}
	}

}
