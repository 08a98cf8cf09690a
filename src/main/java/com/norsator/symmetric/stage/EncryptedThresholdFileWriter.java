/*
 * Writes staged text to a file through compression and encryption and reads it back the same way.
 * getWriter stacks file, cipher and gzip streams, so UTF-8 text is compressed, then encrypted,
 * then stored. getReader reverses that stack when the file exists and otherwise reads the
 * in-memory buffer given to the constructor. Either cipher may be null, which drops that layer.
 */
package com.norsator.symmetric.stage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.norsator.symmetric.io.stage.ThresholdFileWriter;

public class EncryptedThresholdFileWriter extends ThresholdFileWriter {

    protected Cipher readCipher;
    protected Cipher writeCipher;
    protected int compressionLevel;

    public EncryptedThresholdFileWriter(long threshold, StringBuilder buffer, File file,
            Cipher readCipher, Cipher writeCipher, int compressionLevel) {
        super(threshold, buffer, file);
        this.readCipher = readCipher;
        this.writeCipher = writeCipher;
        this.compressionLevel = compressionLevel;
    }

    @Override
    protected BufferedWriter getWriter() throws IOException {
        OutputStream out = new FileOutputStream(file);
        if (writeCipher != null) {
            out = new CipherOutputStream(out, writeCipher);
        }

        if (compressionLevel != Deflater.NO_COMPRESSION) {
            // An instance initializer in an anonymous subclass sets the level on the protected def
            // Deflater, because this GZIPOutputStream constructor takes no level; -1 means
            // Deflater's default level.
            out = new GZIPOutputStream(out) {
                {
                    this.def.setLevel(compressionLevel);
                }
            };
        }

        return new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    }

    @Override
    public BufferedReader getReader() throws IOException {
        if (file != null && file.exists()) {
            InputStream in = new FileInputStream(file);
            if (readCipher != null) {
                in = new CipherInputStream(in, readCipher);
            }
            
            // Uses the same level test as getWriter, so the reader expects a gzip layer only when
            // one was written.
            if (compressionLevel != Deflater.NO_COMPRESSION) {
                in = new GZIPInputStream(in);
            }

            return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } else {
            return new BufferedReader(new StringReader(buffer.toString()));
        }
    }
}
