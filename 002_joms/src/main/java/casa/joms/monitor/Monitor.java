/*
 * Keeps a file-backed registry that pairs incoming Dodwan messages with waiting receivers. A
 * receiver registers a descriptor under a cache id together with a lock object. A Dodwan
 * subscription is added for it only when no stored subscription already matches its pattern.
 * checkup matches each delivered message against the stored receiver descriptors, stores it as an
 * answer under each matching cache id and notifies that id's lock; getAnswer then hands the answer
 * out once and removes it. Deleting a subscription sends a notice answer to each receiver it
 * covered, and the three repositories under the monitor directory are emptied on construction.
 */
package casa.joms.monitor;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.docware.Payload;
import casa.dodwan.docware.PayloadBufferizer;
import casa.dodwan.message.Message;
import casa.dodwan.run.Dodwan;
import casa.dodwan.util.FileBasedRepository;
import casa.dodwan.util.Processor;
import casa.joms.jndi.Context;
import casa.joms.jndi.ContextSingleton;
import casa.joms.utile.DodwanSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class Monitor {
	
	/*********************************************************************************************/
	/******************************************Attributes*****************************************/
	/*********************************************************************************************/
	static public ConcurrentHashMap<String, Object> locks=null;

	private casa.dodwan.run.Dodwan dodwan=null;
	
	private Context context = null;
	
	boolean x=false;

	File monitor = null;

	/**
	 * Receiver descriptors keyed by cache id, each tagged with a CACHE_ID attribute; the list
	 * methods read entries back by file name, so an entry's file name is its key.
	 */
	private FileBasedRepository<Descriptor> recDescriptorDir = null;

	File recDescriptorFile = null;

	/**
	 * Answers waiting to be collected, keyed by the cache id of the receiver they belong to.
	 */
	private FileBasedRepository<Descriptor> answerDir = null;

	File answerFile = null;

	/**
	 * Subscription patterns registered with Dodwan, keyed by subscription id.
	 */
	private FileBasedRepository<Descriptor> dodwanDir = null;

	File dodwanFile = null;

	protected Monitor() {
		// The path is relative, so the repositories live under the process's working directory.
		monitor = new File("monitor");
		this.locks=new ConcurrentHashMap<String,Object>();
		
		recDescriptorFile = new File(monitor, "recDescriptor");
		recDescriptorDir = new FileBasedRepository<Descriptor>(
				recDescriptorFile, new DescriptorZipBufferizer());
		
		answerFile = new File(monitor, "answer");
		answerDir = new FileBasedRepository<Descriptor>(answerFile,
				new DescriptorZipBufferizer());

		dodwan = DodwanSingleton.getDodwan();
		dodwanFile = new File(monitor,"dodwanSub");
		dodwanDir=new FileBasedRepository<Descriptor>(dodwanFile, new DescriptorZipBufferizer()); 
		
		// Start with empty repositories
		for (File x : recDescriptorFile.listFiles()){
			x.delete();
		}
		for(File x: answerFile.listFiles()){
			x.delete();
		}
		for(File x:dodwanFile.listFiles()){
			x.delete();
		}
		
	}

	/*********************************************************************************************/
	/*******************************************Methods*******************************************/
	/*********************************************************************************************/
	
	/*Check whether this descriptor is similar to one of Dodwan descriptor
	 * If so, do not add that one 
	 * */
	private boolean okAddSubscription(Descriptor pattern){
		// Returns false as soon as the new pattern matches any stored subscription, so no second
		// Dodwan subscription is added for it; with an empty directory the loop never runs and the
		// result is true.
		boolean ok=true;
		// Iterating Dodwan Directory
		Descriptor desc=null;
			for (File x : dodwanFile.listFiles()){
				// Get subscribed descriptor
				desc=dodwanDir.get(x.getName());
				// check whether it is match or not
				if (pattern.matches(desc)) {
					ok=false;
					break;
				}
			}
		return  ok;
	}

	/* add received message to the answerDir so, after that waiting Thread can take it
	 * update answer directory
	 */
	private void addAnswer(String cacheID, Message msg)  {
		
		Descriptor desc = msg.getDescriptor();
		String browser = desc.getAttribute("BROWSER");
		// With a BROWSER attribute the payload goes to its own repository, a directory named
		// cacheID plus "R" inside the answer directory (answer/42R for id 42). Otherwise the
		// payload is trimmed and kept as the descriptor's PAYLOADS attribute.
		if (browser != null) {
			try {
				System.out.println("BROWSER");
				File payloadFile = new File(answerFile, cacheID + "R");
				FileBasedRepository<Payload> fbr = new FileBasedRepository<Payload>(
						payloadFile, new PayloadBufferizer());
				fbr.put(cacheID, new Payload(msg.getPayload()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			desc.setAttribute("PAYLOADS", new String(msg.getPayload()).trim());
		}
		// The answer is stored before the notify, so a thread woken by it already finds the answer
		// in place.
		answerDir.put(cacheID, desc);
		System.out.println("New message is now availabe to be consumed");
		// notify wakes only one thread waiting on this lock.
		Object lock =locks.get(cacheID);
		synchronized(lock){
			System.out.println("Heyyyyyyyy");
                        lock.notify();
		}

	}
	
	/**
	 * Takes an answer once. The payload comes from the side repository or from the PAYLOADS
	 * attribute, chosen by BROWSER as in addAnswer. The answer and its payload directory are then
	 * removed, so a second call with the same id throws.
	 */
	public casa.joms.Message getAnswer(String cacheID) throws Exception{
		if(!answerDir.contains(cacheID)){
			throw new Exception("There is no such answer till now");
		}
		byte[] payload = null;
		Descriptor temp = answerDir.get(cacheID);
		String browser = temp.getAttribute("BROWSER");
		if (browser != null) {
			File payloadFile = new File(answerFile, cacheID + "R");
			FileBasedRepository<Payload> fbr = new FileBasedRepository<Payload>(
					payloadFile, new PayloadBufferizer());
			payload =fbr.get(cacheID).getBytes();
			removeDirs(payloadFile);
		} else {
			payload = temp.getAttribute("PAYLOADS").getBytes();
		}
		// Dropping PAYLOADS means the descriptor handed on no longer carries the payload text
		// twice.
		temp.removeAttribute("PAYLOADS");
		casa.joms.Message msg = new casa.joms.Message(temp, payload);
		deleteAnswer(cacheID); 
		return msg;
	}

	private void deleteAnswer(String id) {
		answerDir.delete(id);
	}

	/**
	 * Registers a receiver and then asks for a Dodwan subscription on dodwanDescriptor, which is
	 * skipped when a stored subscription already matches it. A null cacheID throws before anything
	 * is stored.
	 */
	public void addReceiverDescriptor(String cacheID,String dodwanSubscriptionId,Descriptor myDescriptor, Descriptor dodwanDescriptor,Object lock,Processor<Message> processor) throws Exception {
		if(cacheID==null){
			throw new Exception("There is no id in this message");
		}
		// Tagging a copy leaves the caller's descriptor without CACHE_ID.
		Descriptor x=new Descriptor(myDescriptor);
		x.setAttribute("CACHE_ID",cacheID);
		// The lock is registered before the descriptor and the Dodwan subscription, so a message
		// arriving at once can still notify it.
		locks.put(cacheID,lock);
		recDescriptorDir.put(cacheID, x);
		System.out.println(myDescriptor);
		System.out.println(dodwanDescriptor);
		addDodwanDescriptor(dodwanSubscriptionId, dodwanDescriptor,processor);
	}

	
	/**
	 * dodwanDir is written only here, so it and the Dodwan subscriptions are added together.
	 */
	private void addDodwanDescriptor(String subscriptionID, Descriptor descriptor, Processor<Message> processor) {
		if(okAddSubscription(descriptor)){
			dodwanDir.put(subscriptionID, descriptor);
			dodwan.pubSubService.addSubscription(subscriptionID,descriptor,processor);
			System.out.println("New dodwan subscribtion has been added");
		}
		
	}

		
	/*delete descriptor from receiver descriptor directory so, it is clear it has no other msg
	 * deleteReceiverDescriptor 
	 * */
	private void deleteReceiverDescriptor(String cacheID) throws Exception {
		// Deletes the entry's file directly. It throws on a null id or when the entry is already
		// gone, which checkup relies on to detect a receiver that has already been served.
		if (cacheID == null) 
			throw new Exception("Receiver id is null");
		File file = new File(recDescriptorFile, cacheID);
		if (!file.exists()) 
			throw new Exception("There is no such file in the cache");
		if(file.delete()){
		System.out.println("Receiver descriptor has been deleted");
		}
		
	}
	
	/**
	 * Removes a subscription and ends every receiver it covered. Each stored receiver descriptor
	 * that matches the removed pattern gets an answer carrying the deletion notice and is then
	 * deleted. The pattern is read before its file is deleted because it is still needed
	 * afterwards.
	 */
	public void deleteDodwanDescriptor(String subscriptionID) throws Exception{
		if (subscriptionID==null)
			throw new Exception("Subscription id is null");
		File descADel=new File(dodwanFile,subscriptionID);
		Descriptor pattern=dodwanDir.get(subscriptionID);
		Descriptor descriptor=new Descriptor();
		// One empty-descriptor message serves every affected receiver; addAnswer sets PAYLOADS on
		// it.
		byte[] payload="The subscription has been deleted".getBytes();
		Message msg=new Message(descriptor,payload);
		// delete returns false when there is no entry under the plain id, and that selects the
		// suffixed branch below.
		boolean ok=descADel.delete();
		dodwan.pubSubService.removeSubscription(subscriptionID);
		if(pattern!=null){
			for (File x : recDescriptorFile.listFiles()){
				Descriptor recDesc=recDescriptorDir.get(x.getName());
				// Unlike checkup, this match uses the stored receiver descriptor with CACHE_ID
				// still on it, and with the receiver as the matching side.
				if (recDesc.matches(pattern)){
					// The answer is added before the receiver is deleted, and an exception from
					// deleteReceiverDescriptor ends the whole call.
					addAnswer(x.getName(), msg);
					deleteReceiverDescriptor(x.getName());
				}
			}
		}
		// No subscription stored under this id: remove the ones stored with the "a" and "b" suffixes
		if (!ok){
			File descADel2=new File(dodwanFile,subscriptionID+"a");
			pattern=dodwanDir.get(subscriptionID+"a");
			ok=descADel2.delete();
			dodwan.pubSubService.removeSubscription(subscriptionID+"a");
			if(pattern!=null){
				for (File x : recDescriptorFile.listFiles()){
					Descriptor recDesc=recDescriptorDir.get(x.getName());
					if (recDesc.matches(pattern)){
						addAnswer(x.getName(), msg);
						deleteReceiverDescriptor(x.getName());
					}
				}
			}
			descADel2=new File(dodwanFile,subscriptionID+"b");
			pattern=dodwanDir.get(subscriptionID+"b");
			ok=descADel2.delete();
			dodwan.pubSubService.removeSubscription(subscriptionID+"b");
			if(pattern!=null){
				for (File x : recDescriptorFile.listFiles()){
					Descriptor recDesc=recDescriptorDir.get(x.getName());
					if (recDesc.matches(pattern)){
						addAnswer(x.getName(), msg);
						deleteReceiverDescriptor(x.getName());
					}
				}
			}
		}
	}
	//Lists all dodwan subscription in arrayList
	public ArrayList<Descriptor> listDodwanDiscriptor(){
		// Entries come in listFiles order, which is unspecified.
		ArrayList<Descriptor> arrayList=new ArrayList<Descriptor>();
		
		for (File x: dodwanFile.listFiles()){
			arrayList.add(dodwanDir.get(x.getName()));
		}
		
		return arrayList;
	}
	
	public HashMap<String,Descriptor> namedListDodwanDescriptor(){
		HashMap<String,Descriptor> map= new HashMap<String,Descriptor>();
		for (File x : dodwanFile.listFiles()){
			// Keys are the file names, that is, the subscription ids.
			map.put(x.getName(), dodwanDir.get(x.getName()));
		}		
		return map;
	}
	
	public ArrayList<Descriptor> listReceiverDescriptor(){
		ArrayList<Descriptor> arrayList=new ArrayList<Descriptor>();
		
		for (File x : recDescriptorFile.listFiles()){
			arrayList.add(recDescriptorDir.get(x.getName()));
		}
		
		return arrayList;
	}
	
	
	
	/**
	 * Deletes depth-first, because File.delete fails on a directory that is not empty.
	 */
	private void removeDirs(File file) {
		if (!file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			for (File x : file.listFiles())
				removeDirs(x);

		}
		file.delete();
	}

	/**
	 * Orders descriptors by attribute count, ascending.
	 */
	private class MyComparator implements Comparator<Descriptor> {

		@Override
		public int compare(Descriptor o1, Descriptor o2) {

			Integer x1 = o1.getNbAttributes();
			Integer x2 = o2.getNbAttributes();
			return x1.compareTo(x2);
			
		}
	}
	/**
	 * The list is sorted ascending and then reversed, so descriptors with the most attributes come
	 * first: counts 1, 3, 2 become 3, 2, 1. Every entry carries CACHE_ID, so that extra attribute
	 * does not change the order.
	 */
	private ArrayList<Descriptor> sortedReceiverDescriptor(){
		ArrayList<Descriptor> arrayList= listReceiverDescriptor();
		
		Collections.sort(arrayList, new MyComparator());
		Collections.reverse(arrayList);
		return arrayList;
	}

	/**
	 * MyProcess calls this for each delivered message. It first refreshes the destination topic,
	 * then serves every matching receiver. Exceptions are printed, not thrown.
	 */
	public void checkup(Message msg) {
		try {
			System.out.println("CHECKUP");
			Descriptor msg_desc = msg.getDescriptor();
			System.out.println(msg_desc);
			String type=msg_desc.getAttribute("DESTINATION_TYPE");
			// equalsIgnoreCase means both "topic" and "TOPIC" trigger the refresh.
			if (type!=null && type.equalsIgnoreCase("TOPIC")){
				String key=msg_desc.getAttribute("DESTINATION_ID");
				System.out.println(key);
				context=ContextSingleton.getInstance();
				context.refreshTopic(key);
			}
			// Every matching receiver is served, so the ordering only decides which one is served
			// first.
			ArrayList<Descriptor> recDescriptor= sortedReceiverDescriptor();
			for (Descriptor rec_desc  : recDescriptor) {
				Descriptor x=new Descriptor(rec_desc);
				// CACHE_ID is a local tag on the stored copy, so it is stripped before matching to
				// keep it out of the comparison.
				x.removeAttribute("CACHE_ID");
				if (msg_desc.matches(x)) {
					String cacheID = rec_desc.getAttribute("CACHE_ID");
					// The descriptor is removed before the answer is added, so each receiver is
					// served at most once. All matching receivers receive the message: one that
					// fails, or that another thread served already, does not stop the others.
					try {
						deleteReceiverDescriptor(cacheID);
						addAnswer(cacheID, msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		} catch (IllegalMonitorStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	
}
