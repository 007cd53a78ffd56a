/*
 * Holds the local host and the neighbours, keyed by id, in concurrent maps. Adding, removing or
 * re-profiling a neighbour sets neighbourhoodModified. Growing the local profile sets
 * localProfileModified. Removing a neighbour also drops its awaited keys from the shared expected
 * set, so those documents can be requested again.
 */
package casa.dodwan.util;

import casa.dodwan.docware.Descriptor;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This host and its neighbours. The flags tell the announce provider what changed.
 */
public class Environment
{
	/**
	 * The documents already requested from some neighbour.
	 */
	public Set<String> expected = ConcurrentHashMap.newKeySet();
	public volatile boolean neighbourhoodModified = false;
	public volatile boolean localProfileModified = false;

	/**
	 * Built from SystemEnvironment.host at construction, so that field must be set before an
	 * Environment exists.
	 */
	private Host localHost_ = new Host(SystemEnvironment.host);
	private Map<String, Host> neighbours_ = new ConcurrentHashMap<String, Host>();

	public Host getLocalHost()
	{
		return localHost_;
	}

	public Collection<Host> getNeighbours()
	{
		return neighbours_.values();
	}

	public Host getNeighbour(String id)
	{
		return neighbours_.get(id);
	}

	/**
	 * An existing entry with the same id is replaced by a fresh Host, losing its ids, sets and
	 * profile. presenceId is only logged.
	 */
	public Host addNeighbour(String id, String presenceId)
	{
		Host host = new Host(id);
		neighbours_.put(id, host);
		neighbourhoodModified = true;
		Logger.log("neighbour", "add " + id + " presence=" + presenceId);
		return host;
	}

	public void updateNeighbour(String id)
	{
		Host host = neighbours_.get(id);
		// An id that is not a neighbour is ignored.
		if (host != null) host.lastAnnounce = Time.currentTimeMillis();
	}

	public void removeNeighbour(String id)
	{
		Host host = neighbours_.remove(id);
		if (host == null) return;
		// What was awaited from it may be asked of another neighbour.
		expected.removeAll(host.expected);
		neighbourhoodModified = true;
		Logger.log("neighbour", "remove " + id);
	}

	public void clearNeighbours()
	{
		// A ConcurrentHashMap key set can be iterated while removeNeighbour() deletes entries from
		// it.
		for (String id : neighbours_.keySet())
		{
			removeNeighbour(id);
		}
	}

	public void setNeighbourProfile(String id, Set<Descriptor> profile)
	{
		Host host = neighbours_.get(id);
		// For an unknown id, nothing changes and no flag is set.
		if (host == null) return;
		host.profile.clear();
		host.profile.addAll(profile);
		neighbourhoodModified = true;
	}

	public void addToLocalProfile(Descriptor pattern)
	{
		localHost_.profile.add(pattern);
		localProfileModified = true;
	}
}
