package casa.dodwan.docware;

import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.StringGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The annotations of a document: attributes that map names to values. The attributes that the node
 * itself sets have names that start with an underscore.
 */
public class Descriptor implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Map<String, String> attributes_ = new ConcurrentHashMap<String, String>();

	public Descriptor()
	{
	}

	/**
	 * A copy of another descriptor.
	 */
	public Descriptor(Descriptor other)
	{
		attributes_.putAll(other.attributes_);
	}

	/**
	 * @param attributes "name=value,name=value,...", may be empty
	 */
	public static Descriptor fromAttributes(String attributes)
	{
		Descriptor desc = new Descriptor();
		for (String pair : DataFormatting.splitToSet(attributes, ","))
		{
			int i = pair.indexOf('=');
			if (i <= 0) throw new IllegalArgumentException("Descriptor.fromAttributes(): not name=value: " + pair);
			desc.setAttribute(pair.substring(0, i), pair.substring(i + 1));
		}
		return desc;
	}

	// Attributes
	// ----------

	/**
	 * @return The value, or null when the attribute is absent
	 */
	public String getAttribute(String name)
	{
		return attributes_.get(name);
	}

	/**
	 * A null value removes the attribute.
	 */
	public void setAttribute(String name, String value)
	{
		if (value == null) attributes_.remove(name);
		else attributes_.put(name, value);
	}

	public void removeAttribute(String name)
	{
		attributes_.remove(name);
	}

	/**
	 * @return The live set of attribute names: removing a name removes its attribute
	 */
	public Set<String> getNames()
	{
		return attributes_.keySet();
	}

	public int getNbAttributes()
	{
		return attributes_.size();
	}

	public Set<Map.Entry<String, String>> getEntrySet()
	{
		return attributes_.entrySet();
	}

	private long getLong(String name, long absent)
	{
		String value = attributes_.get(name);
		return value == null ? absent : Long.parseLong(value);
	}

	private void setLong(String name, long value)
	{
		attributes_.put(name, Long.toString(value));
	}

	private Date getTime(String name)
	{
		String value = attributes_.get(name);
		return value == null ? null : new Date(Long.parseLong(value));
	}

	private void setTime(String name, Date date)
	{
		setAttribute(name, date == null ? null : Long.toString(date.getTime()));
	}

	// Identity
	// --------

	public String getKey()
	{
		return getDocumentId();
	}

	public String getDocumentId()
	{
		return attributes_.get("_docid");
	}

	public void setDocumentId(String id)
	{
		setAttribute("_docid", id);
	}

	/**
	 * Gives this descriptor a new document id, unique across nodes.
	 */
	public void setUniqueDocumentId()
	{
		setDocumentId(StringGenerator.getGenerator().newString());
	}

	public String getOriginalDocumentId()
	{
		return attributes_.get("_odocid");
	}

	public void setOriginalDocumentId(String id)
	{
		setAttribute("_odocid", id);
	}

	/**
	 * @return The index of this fragment, -1 when it is not a fragment
	 */
	public int getFragmentId()
	{
		return (int) getLong("_fragid", -1);
	}

	public void setFragmentId(int id)
	{
		setLong("_fragid", id);
	}

	/**
	 * @return The number of fragments of the document, -1 when it is not a fragment
	 */
	public int getNbFragments()
	{
		return (int) getLong("_nbfrags", -1);
	}

	public void setNbFragments(int nb)
	{
		setLong("_nbfrags", nb);
	}

	// Time
	// ----

	public Date getDate()
	{
		return getTime("_date");
	}

	public void setDate(Date date)
	{
		setTime("_date", date);
	}

	/**
	 * @return When the document becomes obsolete, null for never
	 */
	public Date getDeadline()
	{
		return getTime("_deadline");
	}

	public void setDeadline(Date deadline)
	{
		setTime("_deadline", deadline);
	}

	/**
	 * @return The period (ms) of the document's transmissions, -1 for none
	 */
	public long getPeriod()
	{
		return getLong("_period", -1);
	}

	/**
	 * @return How long (ms) the document is kept, -1 for no limit
	 */
	public long getLifetime()
	{
		return getLong("_lifetime", -1);
	}

	// Addressing
	// ----------

	public String getSource()
	{
		return attributes_.get("_src");
	}

	public void setSource(String source)
	{
		setAttribute("_src", source);
	}

	/**
	 * @return The host the document is meant for, null for everybody
	 */
	public String getDestination()
	{
		return attributes_.get("_dst");
	}

	public void setDestination(String destination)
	{
		setAttribute("_dst", destination);
	}

	public String getServiceType()
	{
		return attributes_.get("_stype");
	}

	public void setServiceType(String type)
	{
		setAttribute("_stype", type);
	}

	public String getAckId()
	{
		return attributes_.get("_ackid");
	}

	public void setAckId(String id)
	{
		setAttribute("_ackid", id);
	}

	// Forwarding
	// ----------

	private List<String> getList(String name)
	{
		String value = attributes_.get(name);
		List<String> result = new LinkedList<String>();
		if (value != null && !value.isEmpty()) result.addAll(Arrays.asList(value.split(",")));
		return result;
	}

	/**
	 * @return The hosts that forwarded the document, most recent first; never null
	 */
	public List<String> getForwarders()
	{
		return getList("_fwd");
	}

	public void setForwarders(List<String> forwarders)
	{
		setAttribute("_fwd", DataFormatting.toString(forwarders, ","));
	}

	/**
	 * @return The hosts asked to forward the document; never null
	 */
	public List<String> getRelays()
	{
		return getList("_relays");
	}

	public void setRelays(List<String> relays)
	{
		setAttribute("_relays", DataFormatting.toString(relays, ","));
	}

	public String getForwarderType()
	{
		return attributes_.get("_fwdtype");
	}

	public void setForwarderType(String type)
	{
		setAttribute("_fwdtype", type);
	}

	public int getHopsToLive()
	{
		return (int) getLong("_htl", 0);
	}

	public void setHopsToLive(int hops)
	{
		setLong("_htl", hops);
	}

	public String getLastRelay()
	{
		return attributes_.get("_lrelay");
	}

	public void setLastRelay(String relay)
	{
		setAttribute("_lrelay", relay);
	}

	/**
	 * @return The sender's direct neighbours, null when it gave none
	 */
	public Set<String> getNeighbours()
	{
		String value = attributes_.get("_ngh");
		return value == null ? null : DataFormatting.splitToSet(value, ",");
	}

	public void setNeighbours(Set<String> neighbours)
	{
		setAttribute("_ngh", neighbours == null ? null : DataFormatting.toString(neighbours, ","));
	}

	// Matching
	// --------

	/**
	 * @return Whether every attribute of the pattern is here, with an equal value
	 */
	public boolean matches(Descriptor pattern)
	{
		if (pattern == null) return true;
		for (Map.Entry<String, String> entry : pattern.attributes_.entrySet())
		{
			if (!entry.getValue().equals(attributes_.get(entry.getKey()))) return false;
		}
		return true;
	}

	/**
	 * @return The document ids of the descriptors that match this pattern
	 */
	public Collection<String> getMatchingKeys(Collection<Descriptor> descriptors)
	{
		List<String> result = new ArrayList<String>();
		for (Descriptor desc : descriptors)
		{
			if (desc.matches(this)) result.add(desc.getKey());
		}
		return result;
	}

	/**
	 * @return The attributes of this descriptor that the pattern names, or null when this descriptor
	 *         does not match the pattern
	 */
	public Descriptor getMatchingAttributes(Descriptor pattern)
	{
		if (!matches(pattern)) return null;
		Descriptor result = new Descriptor();
		for (String name : pattern.attributes_.keySet())
		{
			result.setAttribute(name, attributes_.get(name));
		}
		return result;
	}

	/**
	 * Adds the attributes of another descriptor to this one.
	 * 
	 * @return This descriptor
	 */
	public Descriptor mergeWith(Descriptor other)
	{
		attributes_.putAll(other.attributes_);
		return this;
	}

	public String toString()
	{
		return new TreeMap<String, String>(attributes_).toString();
	}
}
