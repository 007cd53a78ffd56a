/*
 * Turns catalogs into bytes and back through the descriptor-list format of
 * DescriptorZipBufferizer: on the way out the catalog's set of descriptors becomes a list, and on
 * the way in each decoded descriptor is added to a fresh catalog.
 */
package casa.dodwan.docware;

import casa.dodwan.util.BufferAccessException;
import casa.dodwan.util.Bufferizer;

import java.util.ArrayList;

/**
 * Catalogs as zlib-compressed lists of descriptors, encoded as DescriptorZipBufferizer does.
 */
public class CatalogZipBufferizer extends Bufferizer<Catalog>
{
	public Catalog fromBuffer(byte[] buffer, int offset, int length) throws BufferAccessException
	{
		Catalog catalog = new Catalog();
		for (Descriptor desc : DescriptorZipBufferizer.decode(buffer, offset, length))
		{
			catalog.add(desc);
		}
		return catalog;
	}

	public int toBuffer(Catalog catalog, byte[] buffer, int offset) throws BufferAccessException
	{
		// The whole catalog is encoded before copy runs, so a buffer too small for it fails with
		// BufferAccessException before any byte is written.
		return DescriptorZipBufferizer.copy(toBuffer(catalog), buffer, offset);
	}

	public byte[] toBuffer(Catalog catalog) throws BufferAccessException
	{
		return DescriptorZipBufferizer.encode(new ArrayList<Descriptor>(catalog.descriptors()));
	}
}
