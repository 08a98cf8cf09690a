/*
 * Staged resource whose file passes through optional cipher and gzip layers. createReader opens
 * the file, wraps it in a decrypting stream when a security service is set, and adds a gzip reader
 * when the compression level is not zero. createWriter hands both ciphers and the level to
 * EncryptedThresholdFileWriter, which writes with the matching layers.
 */
package com.norsator.symmetric.stage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.norsator.security.ISecurityService;
import org.norsator.symmetric.io.stage.StagedResource;
import org.norsator.symmetric.io.stage.StagingManager;

public class EncryptedStagedResource extends StagedResource {
    
    protected ISecurityService securityService;
    protected int compressionLevel;

    public EncryptedStagedResource(File directory, String path, StagingManager stagingManager,
            ISecurityService securityService,  int compressionLevel) {
        super(directory, path, stagingManager);       
        this.securityService = securityService;
        this.compressionLevel = compressionLevel;
    }
    
    @Override
    protected BufferedReader createReader() throws IOException {
        InputStream in = new FileInputStream(file);
        Cipher readCipher = null;
        if (securityService != null) {
            try {
                // If the cipher cannot be obtained, the already opened file stream is closed here,
                // and any close failure is kept as a suppressed exception, since no reader will
                // own the stream.
                readCipher = securityService.getCipher(Cipher.DECRYPT_MODE);
            } catch (Exception e) {
                try {
                    in.close();
                } catch (IOException closeException) {
                    e.addSuppressed(closeException);
                }
                throw new RuntimeException("Unable to initialize cipher", e);
            }
            in = new CipherInputStream(in, readCipher);
        }
        
        // Gzip wraps the decrypting stream, reversing the writer, which compresses before it
        // encrypts.
        if (compressionLevel != Deflater.NO_COMPRESSION) {
            in = new GZIPInputStream(in);
        }
        
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8.name()));
    }

    @Override
    protected BufferedWriter createWriter(long threshold) {
        Cipher readCipher = null;
        Cipher writeCipher = null;
        if (securityService != null) {
            try {
                // The writer also gets a decrypting cipher so that its getReader can read back the
                // file it wrote.
                readCipher = securityService.getCipher(Cipher.DECRYPT_MODE);
                writeCipher = securityService.getCipher(Cipher.ENCRYPT_MODE);
            } catch (Exception e) {
                throw new RuntimeException("Unable to initialize cipher", e);
            }
        }
        // memoryBuffer is shared with the writer, whose getReader serves from it when no file
        // exists.
        return new BufferedWriter(new EncryptedThresholdFileWriter(threshold, memoryBuffer,
                file, readCipher, writeCipher, compressionLevel));
    }
}
