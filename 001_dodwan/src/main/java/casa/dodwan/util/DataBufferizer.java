package casa.dodwan.util;

/**
 * Reads and writes plain data in byte buffers.
 */
public class DataBufferizer
{
	/**
	 * Reads 4 bytes, most significant first.
	 */
	public static int readInt(byte[] buffer, int offset)
	{
		return ((buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
				| ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
	}

	/**
	 * Writes 4 bytes, most significant first.
	 */
	public static void writeInt(int value, byte[] buffer, int offset)
	{
		buffer[offset] = (byte) (value >>> 24);
		buffer[offset + 1] = (byte) (value >>> 16);
		buffer[offset + 2] = (byte) (value >>> 8);
		buffer[offset + 3] = (byte) value;
	}

	public static void copyBuffer(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length)
	{
		System.arraycopy(src, srcOffset, dst, dstOffset, length);
	}
}
