/*
 * Serializes descriptors as a counted list of name/value string pairs, then compresses the whole
 * with Compressor. A single descriptor is encoded as a list of one and decoded as that list's
 * first element. encode, decode and copy are package-level so CatalogZipBufferizer writes catalogs
 * in the same format.
 */
package casa.dodwan.docware;

import casa.dodwan.util.BufferAccessException;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.Compressor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Descriptors as zlib-compressed lists of attributes.
 */
public class DescriptorZipBufferizer extends Bufferizer<Descriptor>
{
	public Descriptor fromBuffer(byte[] buffer, int offset, int length) throws BufferAccessException
	{
		// Only the first descriptor is returned; if the data holds zero descriptors, get(0) throws
		// IndexOutOfBoundsException, which decode does not wrap.
		return decode(buffer, offset, length).get(0);
	}

	public int toBuffer(Descriptor desc, byte[] buffer, int offset) throws BufferAccessException
	{
		return copy(toBuffer(desc), buffer, offset);
	}

	public byte[] toBuffer(Descriptor desc) throws BufferAccessException
	{
		return encode(Arrays.asList(desc));
	}

	/**
	 * Copies bytes into buffer at offset.
	 * 
	 * @return The number of bytes copied
	 */
	static int copy(byte[] bytes, byte[] buffer, int offset) throws BufferAccessException
	{
		// The size is checked before copying, so on failure the buffer is left as it was; e.g. 100
		// bytes at offset 8000 need 8100 and are rejected for an 8050-byte buffer.
		if (offset + bytes.length > buffer.length) throw new BufferAccessException("Bufferizer.toBuffer(): buffer too small");
		System.arraycopy(bytes, 0, buffer, offset, bytes.length);
		return bytes.length;
	}

	/**
	 * Encodes descriptors: their number, then for each its number of attributes and its
	 * attributes as names and values, each string as its UTF-8 length and bytes. The whole is
	 * compressed.
	 */
	static byte[] encode(List<Descriptor> descriptors) throws BufferAccessException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(descriptors.size());
			for (Descriptor desc : descriptors)
			{
				// The entries are taken into a list first, so the attribute count written and the
				// pairs written come from the same snapshot of the concurrent map.
				List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(desc.getEntrySet());
				out.writeInt(entries.size());
				for (Map.Entry<String, String> entry : entries)
				{
					writeString(out, entry.getKey());
					writeString(out, entry.getValue());
				}
			}
			// The counts are compressed along with the strings, so decode must uncompress before
			// it can read even the number of descriptors.
			return Compressor.compress(bytes.toByteArray());
		}
		catch (IOException e)
		{
			throw new BufferAccessException("DescriptorZipBufferizer.encode(): " + e);
		}
	}

	static List<Descriptor> decode(byte[] buffer, int offset, int length) throws BufferAccessException
	{
		try
		{
			// Only the bytes of this slice are uncompressed, so data around it in the buffer is
			// never read.
			byte[] plain = Compressor.uncompress(Arrays.copyOfRange(buffer, offset, offset + length));
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
			int nb = in.readInt();
			List<Descriptor> result = new ArrayList<Descriptor>();
			for (int i = 0; i < nb; i++)
			{
				Descriptor desc = new Descriptor();
				int nbAttributes = in.readInt();
				for (int j = 0; j < nbAttributes; j++)
				{
					// Java evaluates arguments left to right, so the name is read before the
					// value, matching encode; a repeated name keeps the last value read.
					desc.setAttribute(readString(in), readString(in));
				}
				result.add(desc);
			}
			return result;
		}
		catch (Exception e)
		{
			// Any exception from uncompressing or reading, such as EOFException on truncated data,
			// is reported as a BufferAccessException.
			throw new BufferAccessException("DescriptorZipBufferizer.decode(): " + e);
		}
	}

	private static void writeString(DataOutputStream out, String str) throws IOException
	{
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		// The length is the UTF-8 byte count, not the char count: "é" is one char but two bytes.
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private static String readString(DataInputStream in) throws IOException
	{
		// readFully throws EOFException when fewer bytes remain than the length prefix says.
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
