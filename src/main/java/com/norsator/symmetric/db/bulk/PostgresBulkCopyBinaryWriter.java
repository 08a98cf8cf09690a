/*
 * Writes PostgreSQL binary COPY data to a caller's output stream through a buffered
 * DataOutputStream, in the big-endian order that format uses. A caller writes the header once. For
 * each row it calls startRow with the field count, then makes exactly that many field writes, each
 * emitting a 4-byte length and then the value. Finally it closes the writer to append the trailer
 * and flush. The rowBytes counter and the stream's running size are the only shared state, and I/O
 * failures outside writeNumeric are rethrown as BulkValueException.
 */
package com.norsator.symmetric.db.bulk;

import com.norsator.symmetric.console.impl.EncodedString;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgresBulkCopyBinaryWriter implements AutoCloseable {
    /**
     * Default buffer size for the underlying data output buffered stream.
     */
    public final static int DEFAULT_BUFFER_SIZE = 21845; // 65535 / 3;

    private final static Logger LOG = LoggerFactory.getLogger(new EncodedString(new long[]{-1780590567685712801L,
            210756110344804807L, 3100963112018868811L, 1164221874607614372L, -537622323401499856L, 8778825929842231545L,
            691536930990751270L, -7093461143701562656L, -203393629614809320L}).toString());

    /**
     * Buffered, so bytes reach the passthrough stream only when the buffer fills or close flushes;
     * size() counts every byte handed to it, flushed or not.
     */
    private final transient DataOutputStream output;
    /** Byte count recorded by the header write or at the start of the last row. */
    private long rowBytes;

    public PostgresBulkCopyBinaryWriter(final OutputStream passthroughStream) {
        this(passthroughStream, DEFAULT_BUFFER_SIZE);
    }

    public PostgresBulkCopyBinaryWriter(final OutputStream passthroughStream, final int bufferSize) {
        this.output = new DataOutputStream(new BufferedOutputStream(passthroughStream, bufferSize));
        this.rowBytes = 0L;
        LOG.trace("Initialized PostgresBulkCopyBinaryWriter. MemoryBufferSize={}", bufferSize);
    }

    /** Returns the byte count recorded by the header write or the last row start. */
    public long getRowBytes() {
        return this.rowBytes;
    }

    /**
     * Returns the number of bytes written to the data stream so far.
     */
    public long getStreamSize() {
        return this.output.size();
    }

    public long writeHeader() {
        try {
            long startSize = this.output.size();
            this.output.writeBytes("PGCOPY\n\u00ff\r\n\0");
            this.output.writeInt(0); // flags
            this.output.writeInt(0); // header extension area length
            // Example: on a fresh writer the 11 signature bytes plus two 4-byte ints give 19, so
            // rowBytes becomes 19; the count is added, not assigned, so any earlier value is kept.
            this.rowBytes += (this.output.size() - startSize);
            return this.rowBytes;
        } catch (IOException e) {
            // Rethrows the underlying cause when there is one, so callers see the original error
            // rather than the IOException wrapper.
            Throwable t = e.getCause();
            if (null != t) {
                throw new BulkValueException(t);
            }
            throw new BulkValueException(e);
        }
    }

    public void startRow(int columnCount) {
        try {
            // Records the absolute stream offset before the count, e.g. 19 for the first row after
            // the header, replacing the header total.
            this.rowBytes = this.output.size();
            // writeShort keeps only the low 16 bits, so the count must fit a 16-bit field, and the
            // caller must then write exactly this many fields.
            this.output.writeShort(columnCount);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new BulkValueException(t);
            }
            throw new BulkValueException(e);
        }
    }

    @Override
    public void close() {
        try {
            // Writes the 16-bit -1 marker that ends the COPY data; the flush then pushes it and
            // any buffered rows to the passthrough stream, which is flushed but not closed here.
            this.output.writeShort(-1);
            long totalBytesWritten = this.output.size();
            if (totalBytesWritten > 0L) {
                this.output.flush();
            }
            LOG.trace("Closed data stream. Total length={}", totalBytesWritten);
        } catch (Exception e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new BulkValueException(t);
            }
            throw new BulkValueException(e);
        }
    }

    /**
     * Cancels further processing without writing the trailer.
     */
    public long cancel() {
        // Writes nothing and does not flush, so bytes still in the buffer stay there; the returned
        // rowBytes is the offset where the last row began, or the header total if no row was
        // started.
        long totalBytesWritten = this.output.size();
        LOG.trace("Cancelled processing. Total length={}", totalBytesWritten);
        return this.rowBytes;
    }

    public void writeTrailer() {
        try {
            // Writes -1 as a full 4-byte int, so the stream receives four 0xFF bytes.
            this.output.writeInt(-1);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new BulkValueException(t);
            }
            throw new BulkValueException(e);
        }
    }

    public void writeBoolean(boolean value) {
        // A boolean travels as a one-byte field: length 1, then 0x01 or 0x00.
        if (value) {
            writeByteValue(0x01);
        } else {
            writeByteValue(0x00);
        }
    }

    public void writeByteValue(int value) {
        try {
            this.output.writeInt(1);
            // Only the low 8 bits of value are written, e.g. 0x1FF is sent as 0xFF.
            this.output.writeByte(value);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new BulkValueException(t);
            }
            throw new BulkValueException(e);
        }
    }

    public void writeShortValue(int value) {
        try {
            this.output.writeInt(2);
            // Only the low 16 bits are written, e.g. 70000 is sent as 4464.
            this.output.writeShort(value);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new BulkValueException(t);
            }
            throw new BulkValueException(e);
        }
    }

    public void writeIntValue(int value) {
        try {
            this.output.writeInt(4);
            this.output.writeInt(value);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new BulkValueException(t);
            }
            throw new BulkValueException(e);
        }
    }

    public void writeLongValue(long value) {
        try {
            this.output.writeInt(8);
            this.output.writeLong(value);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new BulkValueException(t);
            }
            throw new BulkValueException(e);
        }
    }

    public void writeFloatValue(float value) {
        try {
            this.output.writeInt(4);
            // DataOutputStream writes the IEEE 754 bit pattern from Float.floatToIntBits,
            // big-endian.
            this.output.writeFloat(value);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new BulkValueException(t);
            }
            throw new BulkValueException(e);
        }
    }

    public void writeDoubleValue(double value) {
        try {
            this.output.writeInt(8);
            this.output.writeDouble(value);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new BulkValueException(t);
            }
            throw new BulkValueException(e);
        }
    }

    public void writeString(String value) {
        try {
            byte[] utf8Bytes = PostgresBulkValues.toUtf8Bytes(value);
            // The field length is the encoded byte count, not the character count
            this.output.writeInt(utf8Bytes.length);
            this.output.write(utf8Bytes);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new BulkValueException(t);
            }
            throw new BulkValueException(e);
        }
    }

    public void writeByteArray(byte[] value) {
        try {
            // A null array throws NullPointerException here, which the IOException handler does
            // not catch; an empty array writes length 0 and no data.
            this.output.writeInt(value.length);
            this.output.write(value);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new BulkValueException(t);
            }
            throw new BulkValueException(e);
        }
    }

    /**
     * Per docs, 'numeric', note that a 'varlena' type, that is, variable length type: "int4
     * &nbsp;&nbsp;(size of the remaining fields of the field data, in bytes)".
     */
    public void writeNumeric(BigDecimal value) throws IOException {
        int valScale = value.scale();
        // Each base-10000 group holds four decimal digits, so scale 5 needs (5+3)/4 = 2 fraction
        // groups, and a zero or negative scale needs none.
        int fractionGroups = (valScale > 0 ? (valScale + 3) / 4 : 0); // ceil(sc/4)
        List<Integer> digits = PostgresBulkValues.toNumericDigits(value);
        int num10kDigits = digits.size();
        // The numeric header is four 16-bit words (count, weight, sign, scale), giving 8 bytes,
        // plus 2 bytes per group; 3 groups give 14.
        int bytesCount = 8 + num10kDigits * 2;
        this.output.writeInt(bytesCount);
        this.output.writeShort(num10kDigits);
        // Weight is the base-10000 exponent of the first group: with 3 groups, 1 of them
        // fractional, it is 3 - 1 - 1 = 1.
        this.output.writeShort(num10kDigits - fractionGroups -1);
        // Positive values get sign 0x0000; any other signum, including zero, gets 0x4000.
        this.output.writeShort((value.signum() == 1 ? 0x0000 : 0x4000));
        // A negative scale ends up as 0 through the branch below, e.g. scale -2 writes 0.
        int binaryScale = valScale;
        if (binaryScale < 1) { // If there is no decimal part, must issue scale=0.
            binaryScale = (valScale > 0 ? valScale : 0);
        }
        this.output.writeShort(binaryScale);
        // Groups are written from the last list element to the first, so the order of the list
        // from toNumericDigits decides which group lands first.
        for (int pos = (num10kDigits - 1); pos >= 0; pos--) {
            int current10kDigit = digits.get(pos).intValue();
            this.output.writeShort(current10kDigit);
        }
    }

    public void writeRawBytes(byte[] textDataToLoad) {
        try {
            // No length prefix is added, so the bytes must already be framed as whole fields or
            // rows in the COPY layout.
            this.output.write(textDataToLoad);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new BulkValueException(t);
            }
            throw new BulkValueException(e);
        }
    }

}
