/*
 * Compresses and expands byte arrays in the zlib format of java.util.zip.
 */
package cn.norrovia.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The cloud save payload's codec: zlib.
 */
public class DataCodec {
    public static byte[] encode(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Each deflate call fills at most 4096 bytes, so the loop drains output until the stream
        // is finished; end then frees the deflater's native memory.
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    /** Bytes after the end of the zlib stream are ignored. */
    public static byte[] decode(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // No output while the inflater needs more input or a dictionary means the data
                // ended early; throwing here stops the loop from spinning forever.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("truncated data");
                }
                out.write(buffer, 0, count);
            }
        } finally {
            // end runs even when decoding throws.
            inflater.end();
        }
        return out.toByteArray();
    }
}
