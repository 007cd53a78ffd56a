package casa.dodwan.cache;

import casa.dodwan.docware.Catalog;
import casa.dodwan.docware.CatalogZipBufferizer;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Environment;
import casa.dodwan.util.Host;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Sink;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwan.util.Verbosity;

import java.util.HashSet;
import java.util.Set;

/**
 * Handles announces from neighbours. It tracks each neighbour's catalog and profile versions and
 * sends service/cache/request messages for documents and announces this host lacks.
 * environment_.expected holds the ids already requested from some neighbour, so new requests avoid
 * asking a second neighbour for them.
 */
public class AnnounceReceiver implements Sink<Message>, CacheListener {
    private Cache cache_;
    private Environment environment_;
    private Host localHost_ = null;
    private Sink<Message> sink_;
    public Verbosity verbosity = new Verbosity();
    private Bufferizer<Catalog> catalogBufferizer_ =  new CatalogZipBufferizer();

    public AnnounceReceiver(Sink<Message> sink,
                            Cache cache,
                            Environment environment) {
        sink_ = sink;
        cache_ = cache;
        environment_ = environment;
        localHost_ = environment.getLocalHost();
        cache.addListener(this);
    }

    private void processCatalogAnnounce(String key,
                                        Host neigh, 
                                        Descriptor desc,
                                        byte[] payload)
        throws Exception
    {
        if(verbosity.isEnabled()) {
            System.out.println("AnnounceReceiver.processCatalogAnnounce(doc)");
        }

        // Integer.parseInt throws if _cid is absent or not a number, and the exception leaves
        // write().
        int cid = Integer.parseInt(desc.getAttribute("_cid"));
        // A fragment counts as duplicate when its key was already processed under this neighbour's
        // current catalog set.
        boolean dup = neigh.ckeys.contains(key);

        Logger.log("announce", "< (catalogs) host="+
                       neigh.id+",cid="+cid
                       +(dup?" (dup)":""));

        if(dup) {
            return;
        }

        // The host has issued a new version of his catalogs:
        // what we knew of the previous version is dropped
        if(cid != neigh.cid) {
            // The neighbour's expected ids are withdrawn from the global set too, so other
            // neighbours may be asked for them.
            neigh.ckeys.clear();
            environment_.expected.removeAll(neigh.expected);
            neigh.expected.clear();
            neigh.available.clear();
            neigh.cid = cid;

            Logger.log("catalogs", "(clear) host="+neigh.id
                       +",cid="+cid);
        }

        // we add the announce key to the host's collection
        // of processed catalogs
        neigh.ckeys.add(key);

        // build a list of the available documents (ie : the
        // announced documents that are not in the cache and that
        // match our profile) and a list of the cancelled documents
        // ( ie : if a document is cancelled, it doesn't have
        // to be retrieved even if it's not present in the cache
        // )
        Catalog cat = catalogBufferizer_.fromBuffer(payload);

        Set<Descriptor> descriptors = cat.descriptors();

        Set<String> available = new HashSet<String>();
        Set<String> cancelled = new HashSet<String>();

        processAnnouncedDocuments(neigh, descriptors, available, cancelled);

        Set<String> expected = new HashSet<String>();
        // We process the available documents that were not
        // previously 'expected' : they'll be added
        // to the collection of expected documents whose payloads
        // have to be retrieved.
        for(String id : available) {
            // Every available id is recorded for this neighbour, even one already expected from
            // another neighbour. A later short announce can then re-request it here.
            neigh.available.add(id);
            if(environment_.expected.contains(id) == false) {
                expected.add(id);
            }
        }
        // We add all new expected documents to the neighbour's collection of
        // expected documents...
        neigh.expected.addAll(expected);
        // ... and to the global collection of expected documents.
        environment_.expected.addAll(expected);

        // We don't send any requests if there's no expected document
        // and if there's no cancelled document
        if(expected.isEmpty() && cancelled.isEmpty()) {
            if(verbosity.isEnabled()) {
                System.out.println("  Nothing to request. Aborting...");
            }

            return;
        }

        // Missing catalog fragments and profile announces are not requested here; only short
        // announces ask for those.
        sendLookupRequest(neigh, expected, cancelled, null);
    }

    private void processAnnouncedDocuments(Host neigh,
                                           Set<Descriptor> announcedDocs,
                                           Set<String> available,
                                           Set<String> cancelled)
    {
        if(verbosity.isEnabled()) {
            System.out.println("AnnounceReceiver.processAnnouncedDocuments("
                               +neigh.id+", descriptors)");
        }

        Set<String> cacheCheckList = new HashSet<String>();

        // A document counts as available only when it is absent from the cache and matches the
        // local profile. A cached document is reported back only if it is locally cancelled.
        for(Descriptor announced : announcedDocs) {
            String key = announced.getKey();
            Descriptor desc = cache_.getDescriptor(key);
            if(desc == null) {
                // The following test should be useless if there's no
                // bug in the announce provider.
                if(descMatchesProfile(announced, localHost_.profile)) {
                    available.add(key);
                }
            } else {
                String status = desc.getAttribute("_cancelled");
                if(status != null && status.equals("true")) {
                    cancelled.add(key);
                }
            }
        }
    }


    private void processProfileAnnounce(String key, 
                                        Host neigh, 
                                        Descriptor desc,
                                        byte[] payload) 
        throws Exception
    {
        if(verbosity.isEnabled()) {
            System.out.println("AnnounceReceiver.processProfileAnnounce(doc)");
        }

        // Duplicates are detected by profile id, not by key, so a profile announce carrying the
        // pid already held is ignored.
        int pid = Integer.parseInt(desc.getAttribute("_pid"));
        boolean dup = (pid == neigh.pid);

        Logger.log("announce", "< (profile) host="+
                       neigh.id+",pid="+pid
                       +(dup?" (dup)":""));

        if(dup) {
            return;
        }

        // the payload is the neighbour's profile encoded as a catalog,
        // the same format as the catalogs
        Catalog cat = catalogBufferizer_.fromBuffer(payload);
        Set<Descriptor> descriptors = cat.descriptors();

        // pkey and pid change only after the payload has decoded, so a failing decode leaves the
        // previous profile in place.
        neigh.pkey = key; // push profile key
        neigh.pid = pid; // update profile ID

        environment_.setNeighbourProfile(neigh.id, descriptors);

        Logger.log("profile", "(update) host="+neigh.id
                   +",pid="+pid);
    }

    private boolean descMatchesProfile(Descriptor desc,
                                       Set<Descriptor> profile) {
        for(Descriptor pattern : profile) {
            if(desc.matches(pattern)) return true;
        }
        return false;
    }


    /**
     * The request is addressed to the neighbour and carries wanted document ids (_dids), locally
     * cancelled ids (_cids) and wanted announce keys (_aids). A write failure is printed and the
     * request is dropped.
     */
    private void sendLookupRequest(Host neigh, 
                                   Set<String> expected,
                                   Set<String> cancelled,
                                   Set<String> missingAnnounces) {

        String str_expected = DataFormatting.toString(expected, ",");
        String str_cancelled = DataFormatting.toString(cancelled, ",");
        String str_announces = DataFormatting.toString(missingAnnounces, ",");


        if(verbosity.isEnabled()) {
            System.out.println("AnnounceReceiver.sendLookupRequest("
                               +neigh.id+", [ "+str_expected+"],[ "
                               +str_cancelled+"])");
        }

        // preparing a request
        Message reqMess = new Message();
        Descriptor desc = new Descriptor();
        reqMess.setDescriptor(desc);
        reqMess.setPayload(new byte[0]);
        desc.setUniqueDocumentId();
        desc.setSource(SystemEnvironment.host);
        desc.setDestination(neigh.id);
        desc.setServiceType("service/cache/request");
        desc.setAttribute("_dids", str_expected);
        desc.setAttribute("_cids", str_cancelled);
        desc.setAttribute("_aids", str_announces);

        Logger.log("request", "> host="+neigh.id
                   +",dids=["+str_expected+"]"
                   +",cids=["+str_cancelled+"]"
                   +",aids=["+str_announces+"]");

        try {
            sink_.write(reqMess);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void processShortAnnounce(Host neigh, Descriptor desc) {
        String str_cid = desc.getAttribute("_cid");
        String str_pid = desc.getAttribute("_pid");
        // An absent _cid or _pid means the sender shipped that full announce in the same round.
        // The current value is kept, so that part counts as unchanged.
        int cid = (str_cid == null ? neigh.cid :
                   Integer.parseInt(desc.getAttribute("_cid")));
        int pid = (str_pid == null ? neigh.pid :
                   Integer.parseInt(desc.getAttribute("_pid")));
        String pkey = desc.getAttribute("_pkey");
        String ckeys = desc.getAttribute("_ckeys");
        boolean dup = (cid == neigh.cid && pid == neigh.pid);
        Logger.log("announce", "< (short) host="+neigh.id
                   +(str_pid == null?"" :
                     (",pid="+str_pid+",pkey="+pkey))
                   +(str_cid == null?"":
                     ",cid="+cid+",ckeys=["+ckeys+"]")
                   +(dup?" (dup)":""));

        Set<String> missingAnnounces = new HashSet<String>();
        Set<String> expected = new HashSet<String>();
        
        if(str_cid != null) {
            // clear current expected requests
            environment_.expected.removeAll(neigh.expected);
            neigh.expected.clear();

            if(cid != neigh.cid) {
                // the neighbour issued new catalogs:
                // forget what we knew of the previous ones
                neigh.ckeys.clear();
                neigh.available.clear();
                neigh.cid = cid;
            } else {
                for(String key : neigh.available) {
                    // at this point.. if the neighbour announces
                    // things it had already announced to us
                    if(cache_.contains(key)) {
                        // the document is localy available. So we can remove it
                        // from the unavailable set.
                        neigh.available.remove(key);
                        continue;
                    }
                    // ignore duplicates between neighbours requests
                    if(environment_.expected.contains(key)) {
                        continue;
                    }

                    neigh.expected.add(key);
                    environment_.expected.add(key);
                }
            }

            // Now we're going to ask for missing announces
            // contained in the catalog 'ckeys' attribute that
            // we don't already know.
            expected = neigh.expected;
            // expected now aliases neigh.expected, which stays empty after a cid change. For
            // example, _ckeys "a,b,c" with a and c already processed asks for b only. After a cid
            // change neigh.ckeys is empty, so every listed fragment is requested.
            missingAnnounces.addAll(DataFormatting.splitToSet(ckeys, ","));
            missingAnnounces.removeAll(neigh.ckeys);
        }

        // pkey is requested only when the pid differs, since an equal pid means the profile
        // already held is current.
        if(str_pid != null && pid != neigh.pid) {
            // the neighbour's profile has changed: request its profile announce
            missingAnnounces.add(pkey);

            Logger.log("profile", "> request host="+neigh.id+",pid="+pid
                       +",pkey="+pkey);
        }

        if(expected.isEmpty() && missingAnnounces.isEmpty()) {
            if(verbosity.isEnabled()) {
                System.out.println("  Nothing to request. Aborting...");
            }            
            return;
        }

        sendLookupRequest(neigh, expected, null, missingAnnounces);
    }

    @Override
    public void write(Message message) throws Exception { 
        Descriptor desc = message.getDescriptor();
        String key = desc.getKey();
        if(verbosity.isEnabled()) {
            System.out.println("AnnounceReceiver.write('"+key+ "')");
        }

        // Non-announces are dropped first, then announces whose source is this host.
        String serviceType = desc.getServiceType();
        if(serviceType == null ||
           serviceType.startsWith("service/cache/announce") == false) {
            if(verbosity.isEnabled()) {
                System.out.println(" Abort: this is not an announce");
            }
            return;
        }

        String  neighId = desc.getSource();
        if(neighId != null && neighId.equals(SystemEnvironment.host)) {
            if(verbosity.isEnabled()) {
                System.out.println(" Abort: not processing our own announces");
            }
            return;
        }

        // fast processing of a suspending announce
        if(desc.getAttribute("_suspending") != null) {
            // A suspending announce removes the neighbour at once, whatever its service type, and
            // nothing else is processed.
            Logger.log("announce", neighId + " is suspending");
            synchronized(environment_) {
                environment_.removeNeighbour(neighId);
            }
            return;
        }

        Host neigh = environment_.getNeighbour(neighId);
        // A new neighbour without _presid uses its host id as its presence id.
        if(neigh == null) {
            // unknown neighbour: register it
            String presenceId = desc.getAttribute("_presid");
            if(presenceId == null) {
                presenceId = neighId;
            }
            synchronized(environment_) {
                neigh = environment_.addNeighbour(neighId, presenceId);
            }
        } else {
            // known neighbour: refresh it
            environment_.updateNeighbour(neighId);
        }

        // Dispatch is by service-type suffix. An announce with none of these suffixes only
        // registers or refreshes the neighbour.
        if(serviceType.endsWith("catalog")) {
            processCatalogAnnounce(key, neigh, desc, message.getPayload());
        } else if(serviceType.endsWith("short")) {
            processShortAnnounce(neigh, desc);
        } else if(serviceType.endsWith("profile")) {
            processProfileAnnounce(key, neigh, desc, message.getPayload());
        }
    }

    // CacheListener implementation
    //
    @Override
    public void add(Descriptor desc) {
        // A document now in the cache no longer needs fetching from any neighbour.
        String key = desc.getDocumentId();
        environment_.expected.remove(key);
        for(Host neigh : environment_.getNeighbours()) {
            neigh.expected.remove(key);
            neigh.available.remove(key);
        }
    }

    @Override
    public void cancel(String key) {
        // A cancelled document is not fetched either, even if a neighbour still announces it.
        environment_.expected.remove(key);
        for(Host neigh : environment_.getNeighbours()) {
            neigh.expected.remove(key);
            neigh.available.remove(key);
        }
    }

    @Override
    public void remove(String key) {}


    @Override
    public void update(Descriptor desc) {}
}
