/*
 * Maps payloads to their raw bytes with no header or length field: on decoding, the caller
 * supplies the length, and fromBuffer and toBuffer(Payload) return copies rather than the caller's
 * array.
 */
package casa.dodwan.docware;

import casa.dodwan.util.BufferAccessException;
import casa.dodwan.util.Bufferizer;

import java.util.Arrays;

/**
 * Payloads as their raw bytes.
 */
public class PayloadBufferizer extends Bufferizer<Payload>
{
	public Payload fromBuffer(byte[] buffer, int offset, int length)
	{
		return new Payload(Arrays.copyOfRange(buffer, offset, offset + length));
	}

	public int toBuffer(Payload payload, byte[] buffer, int offset) throws BufferAccessException
	{
		byte[] bytes = payload.getBytes();
		// Checked before copying, so a buffer that is too small is left unchanged.
		if (offset + bytes.length > buffer.length) throw new BufferAccessException("PayloadBufferizer.toBuffer(): buffer too small");
		System.arraycopy(bytes, 0, buffer, offset, bytes.length);
		return bytes.length;
	}

	public byte[] toBuffer(Payload payload)
	{
		return payload.getBytes().clone();
	}
}
