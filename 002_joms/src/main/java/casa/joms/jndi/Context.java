package casa.joms.jndi;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.message.Message;
import casa.dodwan.run.Dodwan;
import casa.dodwan.util.FileBasedRepository;
import casa.dodwan.util.Processor;
import casa.joms.Destination;
import casa.joms.Queue;
import casa.joms.Topic;
import casa.joms.configuration.Configuration;
import casa.joms.monitor.Monitor;
import casa.joms.monitor.MonitorSingleton;
import casa.joms.utile.DodwanSingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The JNDIContext is a simulation of a Java Naming and Directory Interface (JNDI) implementation.
 * JNDI maps a man-readable name to a JMS connection factory and destinations. This Context object is
 * a mapping of strings to JMS objects(only Destinations, for now).
 */
public class Context implements Cloneable {
	private Hashtable<String,Destination> map = new Hashtable<String,Destination>();
	private boolean closed;
	private Dodwan dodwan = null;
	private Descriptor pattern = null;
	/**
	 * Relative to the working directory. The directory holds one repository file per bound name,
	 * plus the "history" file.
	 */
	private File jndiDir = new File("jndi");
	private File historyFile = new File(jndiDir, "history");
	private FileBasedRepository<Descriptor> jndiFBR = new FileBasedRepository<Descriptor>(jndiDir, new DescriptorZipBufferizer());
	private boolean stop;
	private ArrayList<String> history = new ArrayList<String>();
	private PrintWriter historyPW = null;
	private LineNumberReader historyLNR = null;
	private Monitor monitor = MonitorSingleton.getInstance();
	
	protected Context(){
		// The stop flag is cleared before the subscription is added, so incoming messages are
		// processed as soon as they arrive.
		start();
		map = this.initializeMap();
		history = this.initializeHistory();
		closed = false;
		dodwan = DodwanSingleton.getDodwan();
		pattern = new Descriptor();
		pattern.setAttribute("JNDI", "CONTEXT");
		
		System.out.println("Waiting for these attributes");
		Iterator<Map.Entry<String, String>> x = pattern.getEntrySet().iterator();
		while(x.hasNext()){
			System.out.println(x.next().toString());
		}
		MyProcessor myProcessor = new MyProcessor();
		// Only messages whose descriptor carries JNDI=CONTEXT reach MyProcessor.
		this.dodwan.pubSubService.addSubscription("JNDI_CONTEXT", pattern, myProcessor);
	}
	
	public void refreshTopic(String destinationID){
		// Names that would resolve outside the JNDI directory are ignored rather than refreshed.
		if (!isEntryName(destinationID)) return;
		Destination topic = new Destination("TOPIC", destinationID);
		// A new Configuration is built on each call, so the TTL is re-read from the configuration
		// file every time.
		Date deadline = new Date(System.currentTimeMillis() + (new Configuration()).getTTL());
		topic.setDeadline(deadline);
		String id = "DESTINATION_OBJECT:" + destinationID;
		// The cached descriptor is keyed "DESTINATION_OBJECT:" + name + "-0". It is updated only
		// if it is already cached.
		Descriptor pattern = this.dodwan.cacheService.cache.getDescriptor(id + "-0");
		if (pattern != null) {
			System.out.println("Updating dodwan cache");
		    pattern.setDeadline(deadline);
		    try { this.dodwan.cacheService.cache.update(pattern); } 
		    catch (Exception e) { e.printStackTrace(); }
		}
		//Remove from map
		map.remove(destinationID);
		// The old file is removed before the fresh descriptor is stored, so the new deadline
		// replaces the old one.
		File file = new File(jndiDir, destinationID);
		if (file.delete()) {
			System.out.println("The destination object: " + destinationID + " has been deleted");
		}
		map.put(destinationID, topic);
		Descriptor desc = new Descriptor();
		desc.setAttribute("JNDI_ID", destinationID);
		desc.setAttribute("JNDI_TYPE", "TOPIC");
		desc.setDeadline(deadline);

		this.jndiFBR.put(destinationID, desc);
		System.out.println("The message: "+ destinationID + " has been added to JNDI");
	}
	
	/**
	 * Tells whether the name denotes a file directly inside the JNDI directory.
	 */
	private boolean isEntryName(String name) {
		try {
			// The canonical form resolves "..", "." and separators. So "a/b", "../x", "." and ".."
			// all fail the parent check, and only a plain child name passes.
			File file = new File(jndiDir, name).getCanonicalFile();
			return jndiDir.getCanonicalFile().equals(file.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}
	
	private boolean isExpired(File file) {
	    Descriptor desc = this.jndiFBR.get(file.getName());
	    Date date = null;
		if (desc.getDeadline() != null) date = desc.getDeadline();
		Date now = new Date(System.currentTimeMillis());
		// The comparison is strict: a deadline equal to now has not expired. A descriptor without
		// a deadline never expires here.
		if (date != null && now.compareTo(date) > 0) {
			try { 
				System.out.println("Deleting expired destinantion object " + file.getName());
				String key = desc.getAttribute("JNDI_ID");
				if (map.containsKey(key)) {
					map.remove(key);
					monitor.deleteDodwanDescriptor(key);
				}
				// Returns true only when the expired file was actually deleted.
				return file.delete(); 
			} catch (Exception e) { 
				e.printStackTrace(); 
			}
		}
		return false;
	}
	
	/**
	 * This method is used to check up. It will check the deadline of each Destination object. If Destination is expired, it will be deleted.
	 */
	private void checkup(){
		File[] files = jndiDir.listFiles();
		for (File x : files) {
			// The history file shares the directory but is not a descriptor, so it is skipped.
			if (!x.getName().equalsIgnoreCase("history")) {
				this.isExpired(x);
			}
		}
	}

	
	/**
	 * This method is used to load the history of bound names from the history file. 
	 * @return initialized History of binded elements name.
	 */
	private ArrayList<String> initializeHistory(){
		ArrayList<String> temp = new ArrayList<String>();
		try{
			// The writer is opened first because it creates the file on first run, so the reader
			// below does not fail. With append set and auto-flush on, every bound name is kept
			// across restarts as soon as it is written.
			historyPW = new PrintWriter(new FileOutputStream(historyFile, historyFile.exists()), true); 
			historyLNR = new LineNumberReader(new FileReader(historyFile));
			String s = historyLNR.readLine();
			while(s != null){
				temp.add(s);
				s = historyLNR.readLine();
			}
			historyLNR.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return temp;
	}
	
	/**
	 * This method is used to load the Context from the stored, non-expired entries.
	 * @return initialized map
	 */
	private Hashtable<String,Destination> initializeMap(){
		Hashtable<String,Destination> resault = new Hashtable<String,Destination>();
		File[] list = jndiDir.listFiles();
		for (File x : list) {
			try {
				// Expired entries are deleted by isExpired, and only live ones are loaded and
				// republished.
				if (!x.getName().equalsIgnoreCase("history") && !this.isExpired(x)) {
    				Descriptor desc = this.jndiFBR.get(x.getName());
    				String type = desc.getAttribute("JNDI_TYPE");
    				Date deadline = desc.getDeadline();
    				Destination dest = null;
    				if(type != null){
    					dest = new Destination(type, x.getName());
    				}
    				if(deadline != null) dest.setDeadline(deadline);
    				if(dest != null){
    					resault.put(x.getName(), dest);
    					dest.publishDistination();
    				}
    			}
			} catch(Exception e) {
			    e.printStackTrace();
			}
		}
		return resault;
	}
	
	/**
	 * To bind a destination data (key/value pair) in the JNDI Context.
	 * @param name		The key
	 * @param destination	The Destination data
	 */
	public void bind(String name, Destination destination) throws Exception {
		if (this.closed) throw new Exception("This context is closed");
		if (name.isEmpty()) throw new Exception("The name may not be empty");
		if (!isEntryName(name)) throw new Exception("The name may not contain a path");
		// Calling lookup here also drops an expired entry under this name, which frees the name
		// for rebinding.
		if (lookup(name) != null) throw new Exception("This name already exist");
		
		this.map.put(name, destination);
	
		Descriptor desc = new Descriptor();
		// JNDI_ID comes from the destination's own id, which can differ from the key name, for
		// example after rename.
		desc.setAttribute("JNDI_ID", destination.getDestId());
		desc.setAttribute("JNDI_TYPE", destination.getType());

		if(destination.getDeadline() != null)
		     desc.setDeadline(destination.getDeadline());
		
		// Using the FileBasedRepository to store the JNDI
		this.jndiFBR.put(name, desc);
		// Names are only ever appended to the history. MyProcessor uses it to ignore remote BINDs
		// for any name seen before.
		historyPW.println(name);
		history.add(name);
		System.out.println("The message: "+ name + " has been added to JNDI");
		
	}
	
	/**
	 * Closes the Context
	 */
	public void close() throws Exception{
		// The shown code never resets closed, so every later call that checks it throws. Stored
		// files are kept.
		closed = true;
		this.map.clear();
		historyPW.close();
	}
	
	/**
	 * Enumerates the destinations bound to the context that have the given type.
	 * @param type	type of destination to match
	 * @return	A list which contains all available destinations based on the given destination type.
	 */
	public ArrayList<Destination> list(String type) throws Exception{	
		if (this.closed) throw new Exception("This context is closed");

		ArrayList<Destination> list = new ArrayList<Destination>();
			
		Iterator<Map.Entry<String,Destination>> it = this.map.entrySet().iterator();
		
		while(it.hasNext()){
			Map.Entry<String, Destination> entry = it.next();
			if(entry.getValue().getType().equalsIgnoreCase(type)){
				list.add(entry.getValue());
			}
		}
		return list;
	}
	
    /**
     * Enumerates the destinations bound to the context.
     * @return    A hashTable which contains all available destinations.
     */
    public Hashtable<String,Destination> listAll() throws Exception{ 
        if (this.closed) throw new Exception("This context is closed");

        // Returns the live map, so changes made through it alter this context.
        return map;
    }
	/**
	 * Lookup destination that bound with the key.
	 * @param name		The key.
	 * @return		The Destination data.
	 */
	public Destination lookup(String name) throws Exception {	
		if (this.closed) throw new Exception("This context is closed");
		if (name.isEmpty()) throw new Exception("The name may not be empty");	
		Destination obj = null;
		if (this.map.keySet().contains(name)) obj = this.map.get(name);
		if (obj != null) {

			// Topics get their deadline refreshed on lookup
			if(obj.getType().equalsIgnoreCase("TOPIC")){
				obj = new Topic(obj);
				this.refreshTopic(name);
				
			}
			else if(obj.getType().equalsIgnoreCase("Queue")){
				obj = new Queue(obj);
			}
			
		
			Date now = new Date(System.currentTimeMillis());
			if (obj.getDeadline() != null && now.compareTo(obj.getDeadline()) > 0) {
			    System.out.println("deleting");
			    this.unbind(name);
			    obj = null;
			}
		} 
		return obj;
	}
	
	/**
	 * Binds a name to a given Destination in the context, replacing the old object bound to that same key.
	 * @param name		The key. (name of the Destination)
	 * @param destination	The Destination Object.
	 */
	public void rebind(String name, Destination destination) throws Exception{	
		// unbind throws when the name is not bound, so rebind works only on an existing name.
		if (this.closed) throw new Exception("This context is closed");

		if (name.isEmpty()) throw new Exception("The name may not be empty");
		this.unbind(name);
		this.bind(name, destination);
	
	}
	
	/**
	 * As a convenience method, all you need to do is to change the name of the Destination Object. 
	 * As long as the new name is not already bound, you are free to rename the Destination.
	 * @param oldName		The old key.
	 * @param newName	The new key.
	 */	
	public void rename(String oldName, String newName) throws Exception{
		if (this.closed) throw new Exception("This context is closed");
		if (newName.isEmpty()) throw new Exception("The new name may not be empty");
		if (oldName.isEmpty()) throw new Exception("The old name may not be empty");
		// Each lookup of a topic also refreshes its deadline.
		if (lookup(newName) != null) throw new Exception("The new name already exist");
		if (lookup(oldName) == null) throw new Exception("The old name does not exist");
		Destination obj = lookup(oldName);
		this.unbind(oldName);
		// The same Destination object moves to the new key, and its destId is unchanged.
		this.bind(newName, obj);
	}
	
	/**
	 * Removes the key-value pair associated to the
	 * name.
	 * @param name		The key. (name of the destination)
	 */
	public void unbind(String name) throws Exception{	
		if (this.closed) throw new Exception("This context is closed");

		if (name.isEmpty()) throw new Exception("The name may not be empty");
		// The map is asked directly: lookup unbinds an expired entry through here.
		if (!this.map.containsKey(name)) throw new Exception("There is no entry for this name in the context");

		this.map.remove(name);
		
		// Only the map entry and file are removed. The name stays in the history.
		File file = new File(jndiDir, name);
		if (file.delete()) {
			System.out.println("The destination object: " + name + " has been deleted");
		}
	}
	
	public void stop() {
		stop = true;
	}
	public void start() {
		stop = false;
	}
	
	private class MyProcessor implements Processor<Message> {
		
		public MyProcessor() {
		}
	
		@Override
		public void process(Message message) throws Exception {
			if( !Context.this.stop ) {

			    // Expired entries are purged first, so a BIND for a name that just expired is
			    // decided against the current map.
			    Context.this.checkup();
				System.out.println("You have receive message from \" " + message.getDescriptor().getSource() + " \"");
				
				Descriptor desc = message.getDescriptor();
				
				if(desc.getAttribute("JNDI_CTRL").equalsIgnoreCase("BIND")){
					String type = desc.getAttribute("JNDI_TYPE");
					String destID = desc.getAttribute("JNDI_ID");
					Date dline = desc.getDeadline();
					
					// A remote BIND is applied only for a name that is neither bound nor in the
					// history. Once deleted, a name is not recreated remotely.
					if(Context.this.map.containsKey(destID) == false && Context.this.history.contains(destID) == false){
						Destination dest = new Destination(type, destID);
						if(dline != null) dest.setDeadline(dline);
						Context.this.bind(destID, dest);
					}
					
					else if(Context.this.map.containsKey(destID)==false && Context.this.history.contains(destID) == true){
						System.out.println("This Destination object has been already deleted ");
						
					}									
					else if (Context.this.map.containsKey(destID)) {
                        System.out.println("This Destination object already exists");
                    }
					else System.out.println("Unknown Error");

				}

			}
		}
	}

	public void stateOfJndi(PrintStream out){
		try{
			this.checkup();
			String offset = "   ";
			ArrayList<Destination> tlist = this.list("topic");
			ArrayList<Destination> qlist = this.list("queue");
			
			// The total counts every bound entry, including types other than topic and queue.
			out.println("Overall MANET, there are " + map.size()
					+ " destination objects that you can use: " + tlist.size()
					+ " topics and " + qlist.size() + " queues");
			if (tlist.size() != 0) {
				out.println();
				out.println("Here is the list of topic, deadline of each topic");
				for (int i = 0; i < tlist.size(); i++) {
					out.println(offset + tlist.get(i).getDestId() + offset
							+ tlist.get(i).getDeadline());
				}
			}
			if (qlist.size() != 0) {
				out.println();
				out.println("Here is the list of queue, deadline of each queue");
				for (int i = 0; i < qlist.size(); i++) {
					out.println(offset + qlist.get(i).getDestId() + offset
							+ qlist.get(i).getDeadline());
				}
			}
		} 
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
