/*
 * Deflates with the default Deflater settings and inflates back. Both loops copy 4096-byte chunks
 * into a growing stream, then call end() to free the native zlib state.
 */
package casa.dodwan.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses bytes with zlib, and uncompresses them.
 */
public class Compressor
{
	/**
	 * Even empty data gives a few bytes.
	 */
	public static byte[] compress(byte[] data)
	{
		Deflater deflater = new Deflater();
		deflater.setInput(data == null ? new byte[0] : data);
		// Marks the input as complete, so finished() becomes true once the last output has been
		// drained.
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		while (!deflater.finished())
		{
			out.write(chunk, 0, deflater.deflate(chunk));
		}
		deflater.end();
		return out.toByteArray();
	}

	public static byte[] uncompress(byte[] data) throws DataFormatException
	{
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		while (!inflater.finished())
		{
			int n = inflater.inflate(chunk);
			// No output while more input or a dictionary is needed means the stream was cut short.
			// Without this check the loop would spin for ever.
			if (n == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary()))
			{
				// Frees the native state before throwing, since the end() call after the loop is
				// never reached.
				inflater.end();
				throw new DataFormatException("Compressor.uncompress(): truncated data");
			}
			out.write(chunk, 0, n);
		}
		inflater.end();
		return out.toByteArray();
	}
}
