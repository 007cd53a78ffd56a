/*
 * Builds and serves this node's cache announces. There is one short announce, one profile announce
 * whose payload is the local profile encoded as a catalog, and a set of catalog announces listing
 * cached documents that match neighbours' profiles. The constructor builds both kinds of full
 * announce once and registers for cache events, which only set a dirty flag. Each getAnnounces
 * round drops expired neighbours, rebuilds whichever full announces are stale, and adds the short
 * announce unless both were rebuilt. The pid/cid counters, pkey and ckeys it produces are written
 * to the shared local Host, and getAnnounce serves a single announce by key.
 */
package casa.dodwan.cache;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Catalog;
import casa.dodwan.docware.CatalogZipBufferizer;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Environment;
import casa.dodwan.util.Host;
import casa.dodwan.util.Logger;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwan.util.Time;
import casa.dodwan.util.Verbosity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class AnnounceProvider implements CacheListener {
    private Cache cache_;
    private Environment environment_;
    private Host localHost_;
    /**
     * When null, no _presid attribute is put on any announce built by this object.
     */
    private String presenceId_ = null;
    private AnnounceReceiver announceReceiver_;
    private MessageProvider provider_;

    public Verbosity verbosity = new Verbosity();

    private Message localProfileAnnounce_;
    /**
     * Keyed by each catalog announce's document id; the same keys are mirrored in localHost_.ckeys
     * and listed in the short announce's _ckeys attribute.
     */
    private Map<String,Message> catalogsAnnounces_ = new HashMap<String,Message>();
    /**
     * A single message reused every round: its descriptor attributes are rewritten in place rather
     * than building a new short announce.
     */
    private Message shortAnnounce_ = null;
    private Bufferizer<Catalog> catalogBufferizer_ = new CatalogZipBufferizer();

    public AnnounceProvider(Cache cache,
                            MessageProvider provider,
                            AnnounceReceiver announceReceiver,
                            Environment environment) {
        provider_ = provider;
        announceReceiver_ = announceReceiver;
        cache_ = cache;
        environment_ = environment;
        localHost_ = environment.getLocalHost();

        // The profile announce keeps the presence id read here, while catalog announces read
        // presenceId_ each time they are rebuilt.
        presenceId_ = DodwanEnvironment.getInstance().presence_id;

        shortAnnounce_ = new Message();
            Descriptor desc = new Descriptor();
            shortAnnounce_.setDescriptor(desc);
            // The short announce carries all its information in descriptor attributes, so its
            // payload stays empty.
            shortAnnounce_.setPayload(new byte[0]);
            desc.setSource(SystemEnvironment.host);
            desc.setServiceType("service/cache/announce/short");
	    if(presenceId_ != null) {
		desc.setAttribute("_presid", presenceId_);
	    }

        localProfileAnnounce_ = new Message();
            desc = new Descriptor();
            localProfileAnnounce_.setDescriptor(desc);
            desc.setSource(SystemEnvironment.host);
            desc.setServiceType("service/cache/announce/profile");
	    if(presenceId_ != null) {
		desc.setAttribute("_presid", presenceId_);
	    }

        // Both update methods write attributes into shortAnnounce_'s descriptor, so the two
        // messages above must exist before these calls.
        updateProfileAnnounce();
        updateCatalogsAnnounces();

        // Registered last; from here on every cache add, cancel, remove or update marks the
        // catalogs as stale.
        cache.addListener(this);
    }

    /**
     * Reloads the presence ID from the DodwanEnvironment instance
     * and updates the short announce accordingly.
     */
    public void updatePresenceId() {
        presenceId_ = DodwanEnvironment.getInstance().presence_id;

        // The new presence id is stored even when this returns early, so catalog announces built
        // later still use it.
        if(shortAnnounce_ == null) {
            return;
        }
        Descriptor desc = shortAnnounce_.getDescriptor();

        if(presenceId_ == null) {
            desc.removeAttribute("_presid");
        } else {
            desc.setAttribute("_presid", presenceId_);
        }

    }

    private void updateProfileAnnounce() {
        // The profile id cycles through 0..99, e.g. 99 becomes 0; AnnounceReceiver treats an equal
        // pid as a duplicate, so only a change matters.
        localHost_.pid = (localHost_.pid + 1)%100;
        String str_pid = String.valueOf(localHost_.pid);

        // In the profile announce, the profile itself
        // is used as payload. We don't need to re-specify the
        // the attributes.
        Descriptor desc = localProfileAnnounce_.getDescriptor();
        // A new document id per rebuild becomes the profile key, which getAnnounce compares
        // against to serve the profile announce on request.
        desc.setUniqueDocumentId();
        localHost_.pkey = desc.getDocumentId();
        desc.setAttribute("_pid", str_pid);

        // building payload which consists in the profile as a catalog
        // this way the profile meets the same format as the catalogs
        Catalog cat = new Catalog();
        for(Descriptor pattern : localHost_.profile) {
            cat.add(pattern);
        }
        try {
            byte[] payload = catalogBufferizer_.toBuffer(cat);
            localProfileAnnounce_.setPayload(payload);
        } catch(Exception e) {
            // On failure the new id and pid are already set but the payload is the previous one,
            // and the short announce keeps its old _pid/_pkey.
            System.out.println(e);
            return;
        }
        // in the short announce, we keep track of the profile ID
        // and of the key of the current profile announce
        desc = shortAnnounce_.getDescriptor();
        desc.setAttribute("_pid", str_pid);
        // Carrying the key lets a neighbour whose stored pid differs ask for this exact announce.
        desc.setAttribute("_pkey", localHost_.pkey);

        Logger.log("profile", "(update) pid="+localHost_.pid);
    }

    private void updateCatalogsAnnounces() {
        // Catalog version counter, wrapping at 100 like the profile id.
        localHost_.cid = (localHost_.cid + 1)%100;
        String str_cid = String.valueOf(localHost_.cid);

        // selectMessages chooses what to announce; getCatalogs splits it into size-limited
        // fragments, each becoming one announce.
        Collection<Descriptor> descriptors = selectMessages();
        Collection<Catalog> catalogs = getCatalogs(descriptors);
        
        // Announces of the previous version are discarded, so their keys no longer resolve through
        // getAnnounce.
        catalogsAnnounces_.clear();
        localHost_.ckeys.clear();

        // creating new catalog announces
        for(Catalog cat : catalogs) {
            Message msg = new Message();
            Descriptor desc = new Descriptor();
            msg.setDescriptor(desc);
            desc.setSource(SystemEnvironment.host);
            desc.setServiceType("service/cache/announce/catalog");
	    if(presenceId_ != null) {
		desc.setAttribute("_presid", presenceId_);
	    }

            desc.setUniqueDocumentId();
            desc.setAttribute("_cid", str_cid);

            byte[] payload = null;
            try {
                payload = catalogBufferizer_.toBuffer(cat);
            } catch(Exception e) {
                System.out.println(e);
                // Returning here leaves the map partly filled and the short announce still holding
                // the previous _cid/_ckeys.
                return;
            }

            msg.setPayload(payload);

            // The fragment split is based on a count estimate, so a fragment can still exceed the
            // limit; this is only logged.
            if(payload.length > DodwanEnvironment.getInstance().max_catalog_size) {
                Logger.log("catalogs",
                           "BIG WARNING: we've just built an oversized"
                           +" catalog fragment ("+payload.length+" bytes)");
            }

            String key = desc.getDocumentId();
            catalogsAnnounces_.put(key, msg);
            localHost_.ckeys.add(key); // register current catalog key
        }

        // Comma-joined keys of the current fragments, e.g. "k1,k2".
        String str_ckeys = DataFormatting.toString(localHost_.ckeys, ",");

        // the short announce is updated.
        // it refers the current catalogs IDs (cid) and the
        // current catalogs keys (ckeys)
        Descriptor desc = shortAnnounce_.getDescriptor();
        desc.setAttribute("_cid", str_cid);
        desc.setAttribute("_ckeys", str_ckeys);

        Logger.log("catalogs",
                   "(update) cid="+str_cid
                   +",nbd="+descriptors.size()
                   +",ckeys=["+str_ckeys+"]");
    }
    
    public Collection<Message> getCatalogAnnounces() {
        return catalogsAnnounces_.values();
    }

    public Message getShortAnnounce() {
        Descriptor desc = shortAnnounce_.getDescriptor();
        // Every call assigns a fresh document id, so each round's short announce is a distinct
        // message even though the same object is returned.
        desc.setUniqueDocumentId();
        return shortAnnounce_;
    }

    public Message getAnnounce(String key) {
        Message msg = catalogsAnnounces_.get(key);
        if(msg != null) {
            return msg;
        }
        // The profile announce is not kept in the catalog map; it is matched by the current pkey,
        // and any other unknown key yields null.
        if(key.equals(localHost_.pkey)) { // this is a profile announce
            return localProfileAnnounce_;
        }
        return null;
    }


    public Collection<Message> getAnnounces() throws Exception {
        if(verbosity.isEnabled()) {
            System.out.println("AnnounceProvider.getAnnounces()");
        }

        long now = Time.currentTimeMillis();
        long latency = DodwanEnvironment.getInstance().announce_latency;

        // First we purge the neighbourhood table from expired hosts
        synchronized(environment_) {
            // Expired ids are collected first and removed afterwards, so the neighbour collection
            // is not modified while it is being iterated.
            Set<String> oldNeighbours = new HashSet<String>();
            for(Host neigh : environment_.getNeighbours()) {
                // Converted to seconds to compare with announce_latency; e.g. a last announce
                // 12000 ms ago gives 12, expired when the latency is 10.
                long elapsed = (now - neigh.lastAnnounce)/1000;
                if(elapsed > latency) {
                    oldNeighbours.add(neigh.id);
                }
            }
            for(String key : oldNeighbours) {
                environment_.removeNeighbour(key);
            }
        }

        // Flags are read once so the decisions below stay consistent within the round.
        boolean neighbourhoodModified = environment_.neighbourhoodModified;
        boolean localProfileModified = environment_.localProfileModified;

        // Catalog contents depend on neighbour profiles, so a neighbourhood change forces a
        // rebuild even when the cache is unchanged.
        boolean catalogsUpdateRequired = cacheModified_ || neighbourhoodModified;
        boolean profileUpdateRequired = localProfileModified;
        Collection<Message> result = new LinkedList<Message>();

        if(catalogsUpdateRequired) {
            updateCatalogsAnnounces();
            result.addAll(catalogsAnnounces_.values());

            String str_ckeys = DataFormatting.toString(localHost_.ckeys, ",");
            Logger.log("announce", "> (catalogs) cid="+localHost_.cid
                       +",ckeys=["+str_ckeys+"]");

            // Flags are cleared only after their announces have been rebuilt and queued.
            environment_.neighbourhoodModified = false;
            cacheModified_ = false;
        }

        if(profileUpdateRequired) {
            updateProfileAnnounce();
            result.add(localProfileAnnounce_);

            Logger.log("announce", "> (profile) pid="+localHost_.pid);

            environment_.localProfileModified = false;
        }

        // The short announce can be omitted if both complete announces
        // have been sent.
        if(!catalogsUpdateRequired || !profileUpdateRequired) {
            // For each part whose full announce was rebuilt this round, its attributes are
            // stripped from the short announce; the others are refilled with current values. E.g.
            // when only the catalogs were rebuilt, the short announce carries _pid/_pkey but no
            // _cid/_ckeys.
            Message shortAnnounce = getShortAnnounce();
            Descriptor desc = shortAnnounce.getDescriptor();
            // the short announce is updated.
            String str_cid = String.valueOf(localHost_.cid);
            String str_ckeys = DataFormatting.toString(localHost_.ckeys, ",");
            String str_pid = String.valueOf(localHost_.pid);
            String str_pkey = localHost_.pkey;

            if(!catalogsUpdateRequired) {
                desc.setAttribute("_cid", str_cid);
                desc.setAttribute("_ckeys", str_ckeys);
            } else {
                desc.removeAttribute("_cid");
                desc.removeAttribute("_ckeys");
            }

            if(!profileUpdateRequired) {
                desc.setAttribute("_pid", str_pid);
                desc.setAttribute("_pkey", str_pkey);
            } else {
                desc.removeAttribute("_pid");
                desc.removeAttribute("_pkey");
            }

            result.add(shortAnnounce);

            Logger.log("announce", "> (short) "
                       +(profileUpdateRequired ? "" :
                         ("pid="+str_pid+",pkey="+str_pkey))
                       +(catalogsUpdateRequired ?
                         "" :
                         (profileUpdateRequired?"":",")+"cid="+str_cid
                         +",ckeys=["+str_ckeys+"]"));

        }

        provider_.reset();
        // Uses the same timestamp as the expiry check above.
        localHost_.lastAnnounce = now;

        return result;
    }

    /**
     * Serializes all descriptors as one catalog to measure the size; if that fits max_catalog_size
     * it is returned alone, otherwise the descriptors are spread over several catalogs.
     */
    private Collection<Catalog> getCatalogs(Collection<Descriptor> descriptors) {
        Set<Catalog> result = new HashSet<Catalog>();
        // Builds catalogs and split it into fragments
        Catalog cat = new Catalog();
        for(Descriptor desc : descriptors) {
            cat.add(desc);
        }

        byte[] payload = null;
        try {
            payload = catalogBufferizer_.toBuffer(cat);
        } catch(Exception e) {
            System.out.println(e);
            return null;
        }

        int maxSize = DodwanEnvironment.getInstance().max_catalog_size;
        int catSize = descriptors.size();
        if(payload.length <= maxSize) {
            result.add(cat);
        } else {
            // Example: 100 descriptors, a 2500-byte payload and a 1000-byte limit give
            // (2500+1000)/1000 = 3 parts and catSize = 1+100/3 = 34. Because a new catalog starts
            // once cnt exceeds catSize, fragments hold 35, 35 and 30 descriptors.
            catSize = 1+descriptors.size()/((payload.length + maxSize)/maxSize);
            cat = new Catalog();
            result.add(cat);
            int cnt = 0;
            for(Descriptor desc : descriptors) {
                cat.add(desc);
                if(++cnt > catSize) {
                    cat = new Catalog();
                    result.add(cat);
                    cnt = 0;
                }
            }
        }

        return result;
    }

    /**
     * Keeps non-cancelled cached documents and reduces each to the attributes matching some
     * neighbour's profile pattern. Partial descriptors for the same document id are merged across
     * neighbours and patterns.
     */
    private Collection<Descriptor> selectMessages() {
        Collection<Descriptor> docs = cache_.getDescriptors();

        // 1) remove cancelled documents from the collection
        Set<Descriptor> selectableDocs = new HashSet<Descriptor>();
        for(Descriptor  desc : docs) {
            String status = desc.getAttribute("_cancelled");
            // Only the literal value "true" excludes a document; a missing or other value keeps it
            // selectable.
            if(status != null && status.equals("true")) {
                continue;
            }
            selectableDocs.add(desc);
        }

        // 2) Get "all" descriptors matches profiles of neighbourhood
        // Here, results can be considered as partial (partially instantiated)
        // descriptors.
        Map<String, Descriptor> result = new HashMap<String,Descriptor>();
        // Rebuilt from scratch each time, so it ends up holding exactly the keys of documents
        // matched in this pass.
        localHost_.available.clear();

        for(Descriptor selectable : selectableDocs) {
            String key = selectable.getDocumentId();

            for(Host neigh : environment_.getNeighbours()) {
                for(Descriptor pattern : neigh.profile) {
                    try {
                        // An exception while matching one pattern is swallowed and only skips that
                        // pattern.
                        Descriptor select = selectable.getMatchingAttributes(pattern);
                        if(select != null) {
                            // Merging the matching attributes which belongs to
                            // documents matching profiles of different hosts
                            if(result.containsKey(key) == false) {
                                // The partial descriptor gets the source document's id so the
                                // catalog entry still identifies the full document.
                                select.setDocumentId(selectable.getDocumentId());
                                result.put(key, select);
                            } else {
                                result.put(key, select.mergeWith(result.get(key)));
                            }
                            localHost_.available.add(key);
                        }
                    } catch(Exception e) {
                    }
                }
            }
        }

        return new HashSet<Descriptor>(result.values());
    }

    // CacheListener interface implementation
    //
    private boolean cacheModified_ = false;

    @Override
    public void add(Descriptor desc) {
        // Cache events only mark the catalogs stale; the rebuild happens in the next getAnnounces
        // round.
        cacheModified_ = true;
    }

    @Override
    public void cancel(String key) {
        cacheModified_ = true;
    }

    @Override
    public void remove(String key) {
        cacheModified_ = true;
    }

    @Override
    public void update(Descriptor desc) {
        cacheModified_ = true;
    }
}
