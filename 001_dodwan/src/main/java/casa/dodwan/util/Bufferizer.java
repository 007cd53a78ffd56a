package casa.dodwan.util;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Encodes values into bytes and decodes them back.
 */
public abstract class Bufferizer<T>
{
	private static final int MAX_SIZE = 1 << 26;

	/**
	 * Decodes a value from length bytes of buffer, starting at offset.
	 */
	public abstract T fromBuffer(byte[] buffer, int offset, int length) throws BufferAccessException;

	/**
	 * Encodes a value into buffer, starting at offset.
	 * 
	 * @return The number of bytes written
	 */
	public abstract int toBuffer(T value, byte[] buffer, int offset) throws BufferAccessException;

	public T fromBuffer(byte[] buffer) throws BufferAccessException
	{
		return fromBuffer(buffer, 0, buffer.length);
	}

	/**
	 * @return The encoded value, exactly as long as its encoding
	 */
	public byte[] toBuffer(T value) throws BufferAccessException
	{
		// The encoding's length is not known beforehand: the buffer doubles until it fits.
		for (int size = 1 << 16;; size *= 2)
		{
			byte[] buffer = new byte[size];
			try
			{
				return Arrays.copyOf(buffer, toBuffer(value, buffer, 0));
			}
			catch (BufferAccessException | IndexOutOfBoundsException e)
			{
				if (size >= MAX_SIZE) throw new BufferAccessException("Bufferizer.toBuffer(): " + e);
			}
		}
	}

	public T fromFile(File file) throws Exception
	{
		return fromBuffer(Files.readAllBytes(file.toPath()));
	}

	public T fromFile(String name) throws Exception
	{
		return fromFile(new File(name));
	}

	public void toFile(T value, File file) throws Exception
	{
		Files.write(file.toPath(), toBuffer(value));
	}

	public void toFile(T value, String name) throws Exception
	{
		toFile(value, new File(name));
	}
}
