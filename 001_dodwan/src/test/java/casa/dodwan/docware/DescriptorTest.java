/*
 * Checks that a descriptor with every kind of field survives a round trip through the zip
 * bufferizer, that a catalog round trip keeps its descriptors, and how a document descriptor
 * matches a pattern descriptor.
 */
package casa.dodwan.docware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DescriptorTest
{
	@Test
	public void everythingSetSurvivesTheZipBufferizer() throws Exception
	{
		// The value a=b é holds an equals sign and a non-ASCII letter, and the test expects it
		// back whole after parsing and the round trip.
		Descriptor desc = Descriptor.fromAttributes("topic=news,text=a=b é");
		desc.setUniqueDocumentId();
		desc.setDeadline(new Date(123456789L));
		// Forwarders are compared as a list, so the order n2, n1 must be kept; neighbours are
		// compared as a set.
		desc.setForwarders(Arrays.asList("n2", "n1"));
		desc.setNeighbours(new HashSet<String>(Arrays.asList("x", "y")));
		desc.setHopsToLive(3);

		Descriptor copy = new DescriptorZipBufferizer().fromBuffer(new DescriptorZipBufferizer().toBuffer(desc));
		assertEquals(desc.toString(), copy.toString());
		assertEquals("a=b é", copy.getAttribute("text"));
		assertEquals(123456789L, copy.getDeadline().getTime());
		assertEquals(Arrays.asList("n2", "n1"), copy.getForwarders());
		assertEquals(new HashSet<String>(Arrays.asList("x", "y")), copy.getNeighbours());
		// Relays were never set and are expected back empty, not null.
		assertTrue(copy.getRelays().isEmpty());

		Catalog catalog = new Catalog();
		catalog.add(desc);
		catalog.add(new Descriptor());
		Set<Descriptor> read = new CatalogZipBufferizer().fromBuffer(new CatalogZipBufferizer().toBuffer(catalog)).descriptors();
		// Two descriptors are expected, so the empty one stays apart from desc.
		assertEquals(2, read.size());
	}

	@Test
	public void matchingNeedsEveryAttributeOfThePattern()
	{
		Descriptor doc = Descriptor.fromAttributes("topic=news,lang=fr,size=3");
		doc.setDocumentId("d");
		// An empty pattern matches any document; otherwise every attribute of the pattern must be
		// present with the same value, so one wrong or missing attribute fails.
		assertTrue(doc.matches(new Descriptor()));
		assertTrue(doc.matches(Descriptor.fromAttributes("topic=news,lang=fr")));
		assertFalse(doc.matches(Descriptor.fromAttributes("topic=news,lang=en")));
		assertFalse(doc.matches(Descriptor.fromAttributes("author=x")));

		// On a mismatch the result is null; on a match it holds only the attributes of the
		// pattern, without the document id.
		assertNull(doc.getMatchingAttributes(Descriptor.fromAttributes("lang=en")));
		Descriptor partial = doc.getMatchingAttributes(Descriptor.fromAttributes("lang=fr"));
		assertEquals("{lang=fr}", partial.toString());
		// The ids of the matching descriptors; the empty descriptor has no size and is left out.
		assertEquals(Collections.singletonList("d"), Descriptor.fromAttributes("size=3").getMatchingKeys(Arrays.asList(doc, new Descriptor())));
	}
}
