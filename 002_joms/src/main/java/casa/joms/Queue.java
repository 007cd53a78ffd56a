/*
 * Implements a JMS queue on top of a Dodwan publish/subscribe service, keeping messages and
 * receiver registrations in files under queue/<queue id>. A local queue opens its storage, reloads
 * its waiting receivers, answered browse requests and expiry deadline, then subscribes to messages
 * addressed to it. MyProcessor handles each delivery: it stores plain messages, registers
 * receivers, answers browse requests or drops an unsubscribed receiver. Delivery runs through
 * policy_Arbitrary, where matching pairs messages with waiting receivers, trasmit publishes each
 * pair and delete removes what was delivered; the three share one map of pairs keyed 0..n-1.
 * Receivers are tried most specific selector first, and once the deadline has passed the next
 * delivery removes the subscription and the queue's directory.
 */
package casa.joms;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.queue.MessageQueue;
import casa.dodwan.run.Dodwan;
import casa.dodwan.util.FileBasedRepository;
import casa.dodwan.util.Processor;
import casa.dodwan.util.SystemEnvironment;
import casa.joms.utile.DodwanSingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.jms.JMSException;

public class Queue extends Destination implements javax.jms.Queue {

	private static final long serialVersionUID = 1L;

	/**
	 * Message store rooted at queue/<destId>; the file names in its "descriptors" directory are
	 * the message keys. It is set only by createQueue, so storage-backed methods need an instance
	 * built with isLocal.
	 */
	protected MessageQueue mQueue = null;
	
	/**
	 * Set only in createQueue when the deadline has not passed; trasmit and MyProcessor publish
	 * through it.
	 */
	private Dodwan dodwan = null;
	
	/**
	 * The "browser" file lists, one per line, the RIDs of browse requests already answered.
	 */
	private LineNumberReader browserLNR = null;
	private PrintWriter browserPW = null;
	
	
	
	/**
	 * Receivers still waiting for a message. It is seeded from the rec_descriptors file names,
	 * grows on registration and shrinks in delete and on unsubscribe.
	 */
	private ArrayList<String> id = null;
	/**
	 * Persists each receiver's selector descriptor under its RID in the rec_descriptors directory.
	 */
	private FileBasedRepository<Descriptor> rec_descriptor = null;
	
	private ArrayList<String> browse = null;
	/**
	 * Last result of matching, handed on to trasmit and then delete, which empties it.
	 */
	private HashMap<Integer, DoubleObject> map = null;
	
	int noo = 0;
	
	/**
	 * The "deadline" file holds the expiry as epoch milliseconds on its first line.
	 */
	private LineNumberReader deadlineLNR = null;
	private PrintWriter deadlinePW = null;
	
	/**
	 * Every RID ever registered, reloaded from the append-only "rec" file. Unlike id it never
	 * shrinks, so a receiver already served or unsubscribed cannot register again under the same
	 * RID.
	 */
	private ArrayList<String> rec = null;
	private LineNumberReader recLNR = null;
	private PrintWriter recPW = null;
	

	public Queue(){
		super();
	}

	/**
	 * Copies only the identity fields and opens no storage, so mQueue stays null. The type test
	 * ignores case: "queue" is accepted, "TOPIC" is rejected.
	 */
	public Queue(Destination dest) throws JMSException{
		super();
		if(!dest.getType().equalsIgnoreCase("QUEUE")){
			throw new JMSException("Can not convert this destination object into Queue");
		}
		this.destID = dest.getDestId();
		this.type = dest.getType();
		this.deadline =dest.deadline;
	}

	/**
	 * Creates the queue object; when isLocal is set, the queue storage and subscription are created too.
	 * @param queueID
	 */
	public Queue(String queueID, boolean isLocal) {
		// queueName runs before the super call, so the stored id always carries the host suffix.
		// The lists are created before createQueue because initQueueReceiver fills them.
		super("QUEUE", queueName(queueID));
		this.id = new ArrayList<String>();
		this.browse = new ArrayList<String>();
		this.rec = new ArrayList<String>();
		map = new HashMap<Integer, DoubleObject>();
		
		if(isLocal){
			try {
				createQueue(this.getDestId());
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	
	}

	
	/**
	 * Example: "orders" on host h becomes "orders@h"; "orders@h" is returned unchanged.
	 */
	private static String queueName(String queueID){
		String name = queueID;
		if(!name.contains("@"+SystemEnvironment.host)){
				name += "@"+SystemEnvironment.host;
		}
		return name;
		
	}
	

	/**
	 * Creates the local queue storage and subscribes it, or removes it when its deadline has passed
	 * @param queueID
	 * @throws JMSException
	 */
	private void createQueue(String queueID) throws JMSException{ 
		try{
		      // The path is relative to the working directory; sort, delete and removeQueue
		      // rebuild the same queue/<id> path.
		      File file = new File("queue", queueID);
		      this.mQueue = new MessageQueue(file);
		      
		      // Must run before okToDelete because it loads the persisted deadline; without it a
		      // stored expiry would be ignored after a restart.
		      initQueueReceiver();
		      if(!okToDelete()){
		      dodwan = DodwanSingleton.getDodwan();
		      Descriptor pattern = new Descriptor();
		      pattern.setAttribute("DESTINATION_ID", this.getQueueName());
		      pattern.setAttribute("DESTINATION_TYPE", "QUEUE");
		      
		      // The subscription key is the queue id, the same key removeQueue removes. Checking
		      // the keys first prevents a second subscription for this queue on the shared Dodwan
		      // instance.
		      if(!dodwan.pubSubService.getKeys().contains(queueID)){
		    	  dodwan.pubSubService.addSubscription(queueID, pattern, new MyProcessor());
		      }else{System.out.println("This queue subscription exists already");}
		      
		      }else{
		    	  try {
		    		  this.removeQueue();
		    	  	} catch (Throwable e) {
		    		  	e.printStackTrace();
		    	  	}
		      
		      	}
			}catch(Exception e){
				e.printStackTrace();
			}
		
	}

	
	

	@SuppressWarnings("unchecked")
	private void initQueueReceiver(){
		
		try{
			
			rec_descriptor = new FileBasedRepository<Descriptor>(new File(mQueue.getPath(), "rec_descriptors"),new DescriptorZipBufferizer());
			
			File browserFile = new File(mQueue.getPath(), "browser");
			// Opening the writer first creates the file when it is missing, so the FileReader on
			// the next line does not throw FileNotFoundException on a new queue. The append flag
			// keeps earlier lines when the file exists.
			browserPW = new PrintWriter (new FileOutputStream(browserFile,browserFile.exists()),true);
			browserLNR = new LineNumberReader(new FileReader(browserFile));
			
			File recFile = new File(mQueue.getPath(), "rec");
			recPW = new PrintWriter (new FileOutputStream(recFile,recFile.exists()),true);
			recLNR = new LineNumberReader(new FileReader(recFile));
			
			File directory =  new File(mQueue.getPath(), "rec_descriptors");
			
			// File names here are RIDs of receivers not yet answered. delete and unsubscribe
			// remove these files, so after a restart id holds only waiting receivers.
			for(File x : directory.listFiles()){
				this.id.add(x.getName());
			}
			
			String e = this.browserLNR.readLine();
			while(e!=null){
				this.browse.add(e);
				e = browserLNR.readLine();
			}
			
			e = this.recLNR.readLine();
			while(e!=null){
				this.rec.add(e);
				e = recLNR.readLine();
			}
			browserLNR.close();
			recLNR.close();
			
			System.out.println(this.rec.size());
			
			File deadlineFile = new File(mQueue.getPath(), "deadline");
			deadlinePW = new PrintWriter (new FileOutputStream(deadlineFile,deadlineFile.exists()),true);
			deadlineLNR = new LineNumberReader(new FileReader(deadlineFile));
			
			String s = this.deadlineLNR.readLine();
			if(s!=null){
				System.out.println("init deadline");
				// Only the first line is read; setDeadline writes at most one line.
				this.deadline = new Date(new Long(s));
			}
			deadlineLNR.close();
			
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	public String getQueueName() throws JMSException{
		return super.getDestId();
	}

	public String getQueuePath() throws JMSException{
		return mQueue.getPath().getAbsolutePath();
	}
	

	
	/**
	 * Ranks receiver descriptors by specificity: their attribute count, with a SUPER=* wildcard
	 * not counted.
	 */
	private class MyComparator implements Comparator<Descriptor> {

		@Override
		public int compare(Descriptor o1, Descriptor o2) {
			
			Integer x1 = countAttributes(o1);
			Integer x2 = countAttributes(o2);
			
			System.out.println(o1);
			System.out.println(x1);
			System.out.println(o2);
			System.out.println(x2);
			
			// The order is ascending; sortDescriptor reverses it.
			return x1.compareTo(x2);
		}
	
		  // number of attributes, not counting a SUPER=* wildcard
		  private Integer countAttributes(Descriptor o1){
			  
			  Integer x1 = o1.getNbAttributes();
			  
			  String sup1 = o1.getAttribute("SUPER");
			  
			  if(sup1!=null && sup1.equalsIgnoreCase("*")){
				  x1--;
			  }
			  
			  return x1;
			  
		  }
		  
		
	}
	
	
	private ArrayList<Descriptor> sortDescriptor(){
		
		ArrayList<Descriptor> arrayList = new ArrayList<Descriptor>();
		Descriptor pattern = null;
		
		File[] files = new File(mQueue.getPath(), "rec_descriptors").listFiles();
		
		for(File x : files){
			 // Each file name is a receiver's RID. It is attached as the RID attribute so the id
			 // travels through sorting, and since every descriptor gains that one attribute the
			 // ranking is unchanged. Example: selectors "A=1,B=2", "A=1" and "SUPER=*" count 3, 2
			 // and 1 after tagging.
			 pattern = rec_descriptor.get(x.getName());
			 
			 pattern.setAttribute("RID", x.getName());
			 
			arrayList.add(pattern);
		
		}
		
		// A stable ascending sort followed by a reverse puts the most specific receiver first, so
		// the example comes out as "A=1,B=2", "A=1", "SUPER=*". Ties end up in reverse of their
		// listing order.
		Collections.sort(arrayList, new MyComparator());
		Collections.reverse(arrayList);
		
		return arrayList;
		
	}
	
	/**
	 * Matches messages with the queue receivers.
	 * @param message the new message, or null to match all messages stored in this queue
	 * @return map from insertion index to (receiver id, message)
	 */
	
	public HashMap<Integer, DoubleObject> matching(casa.dodwan.message.Message message){
		
		// Keys are assigned as hashMap.size(), so they are always 0..n-1 with no gaps. trasmit and
		// delete iterate 0..size()-1 and rely on this.
		HashMap<Integer, DoubleObject> hashMap = new HashMap<Integer, DoubleObject>();
		ArrayList<String> tempQR = new ArrayList<String>();
		 ArrayList<Message> msgArrayList = new ArrayList<Message>();
		 ArrayList<Descriptor> descArrayList = new ArrayList<Descriptor>();
		 
			 try {
				// If sort fails, the list stays empty and the backlog pass returns an empty map.
				msgArrayList = sort();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			 
			boolean doIt = false;
			
			// matching all messages in this queue with queue receiver(s)
			if(message == null){
				System.out.println("message null " +msgArrayList.size());
				for(int i =0; i < msgArrayList.size(); i++){   
					
						 Descriptor r = mQueue.getDescriptor().get(msgArrayList.get(i).getKey());
						 System.out.println(r);
						 
						 // Reloaded from the repository for every message, so the RID attribute
						 // removed below is present again on the next pass.
						 descArrayList = sortDescriptor();
						 
						 for(int jj = 0; jj < descArrayList.size(); jj++){
								System.out.println(descArrayList.get(jj));
							}
						 // receiver descriptors, the one with the most attributes first
						
						 for(int j=0; j< descArrayList.size();j++){
							 Descriptor rD = descArrayList.get(j);
							 System.out.println(rD);
							 String sup = rD.getAttribute("SUPER");
							 String e = rD.getAttribute("RID");
							 // Removed so the RID tag added by sortDescriptor does not take part
							 // in the match.
							 rD.removeAttribute("RID");
							
							 doIt = false;
							 // A SUPER=* receiver accepts any message, whatever its other
							 // attributes.
							 if(sup!=null && sup.equalsIgnoreCase("*")){
								doIt = true;
							 }
							 if(doIt || r.matches(rD)){
								 
								 			if(!tempQR.contains(e)){
								 				try{  
									 					tempQR.add(e);
									 					System.out.println(msgArrayList.get(i).getKey());
									 					// The receiver is marked in tempQR before the fetch.
									 					// If the fetch throws, it stays marked for this
									 					// pass, no pair is added and the loop goes on to the
									 					// next receiver.
									 					casa.dodwan.message.Message msg = mQueue.get(msgArrayList.get(i).getKey());
									 			
									 					hashMap.put(hashMap.size(), new DoubleObject(e, msg));
									 					System.out.println("Message added on MAP");
									 					break;
								 					}
								 				catch(Exception exc){
								 					exc.printStackTrace();
								 					}
								 			}
									}
						 }
				 	}
				System.out.println("sort 1");
			}else{
						// New-message pass. Only the single best matching receiver is paired, at
						// key 0, and the method returns at once. If none matches the map is empty
						// and the message stays stored for a later receiver.
						if(message!=null){
							System.out.println("Start matching 2");
							Descriptor myMsgDesc = message.getDescriptor();
								
								System.out.println(myMsgDesc);
								descArrayList = sortDescriptor();
								 
								 for(int jj = 0; jj < descArrayList.size(); jj++){
										System.out.println(descArrayList.get(jj));
									}
								for(int i=0;i < descArrayList.size();i++){
									
								
									 Descriptor rD = descArrayList.get(i);
									 System.out.println(rD);
									 String sup = rD.getAttribute("SUPER");
									 String e = rD.getAttribute("RID");
									 rD.removeAttribute("RID");
									
									 doIt = false;
									 if(sup!=null && sup.equalsIgnoreCase("*")){
											doIt = true;
									 }
									 if(doIt || myMsgDesc.matches(rD)){
										 		try{  
										 					hashMap.put(hashMap.size(), new DoubleObject(e, message));
										 					System.out.println("Message added on MAP");
										 				
										 					return hashMap;
										 					
									 					}
									 				catch(Exception exc){
									 					exc.printStackTrace();
									 					}
											
									 }
								}
								
							}
					
			}
			
			
			return hashMap;
		}

	
	/**
	 * return the messages stored in this queue, in reverse natural order
	 */
	public ArrayList<Message> sort() throws Exception{
		
		// Builds Message copies of every stored message and orders them by Message's natural
		// order, reversed. A file that fails to load is skipped. A missing directory makes
		// listFiles return null; the exception this raises is caught and an empty list is
		// returned.
		ArrayList<Message> arrayList = new ArrayList<Message>();
		try{

		File queue = new File("queue", this.getDestId());
		File rFiles = new File(queue, "descriptors");
		
		
				for(File x : rFiles.listFiles()){
					try{
						Message msg = new Message();
						
						msg.setPayload(mQueue.get(x.getName()).getPayload());
						msg.setDescriptor(mQueue.get(x.getName()).getDescriptor());
						arrayList.add(msg);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
		
				
				Collections.sort(arrayList);
				Collections.reverse(arrayList);
		
		}catch(Exception e){
			e.printStackTrace();
		}
				
			return arrayList;
	}

	
	/**
	 * Read-only lookup: a null selector selects every stored message, otherwise the selector is
	 * parsed by stringToDescriptor and tested against each stored descriptor. Nothing is removed,
	 * unlike matching.
	 */
	public Vector<Message> browse(String messageSelector){
		
		Vector<Message> v = new Vector<Message>();
		boolean doIt = false;
		
		Descriptor desc = new Descriptor();
		
		if(messageSelector!=null){
			desc = stringToDescriptor(messageSelector);
		}else{
			doIt = true;
		}
		File[] files = new File(mQueue.getPath(), "descriptors").listFiles();
		
		for(int i=0; i<files.length; i++){
			
			Descriptor dodwanFile = mQueue.getDescriptor().get(files[i].getName());
			
			
		
			
				if(doIt || dodwanFile.matches(desc)){
					try{
						casa.dodwan.message.Message dMsg = mQueue.get(files[i].getName());
						
						Message msg = new Message();
						msg.setDescriptor(dMsg.getDescriptor());
						msg.setPayload(dMsg.getPayload());
						
						
						v.add(msg);
						
					}
					catch(Exception e){
						e.printStackTrace();
					}
			
				}
			
		}
		
	return v;
}

	/**
	 * Removes the answered receivers and the delivered messages, then clears the map.
	 * @param map
	 */

	public void delete(HashMap<Integer, DoubleObject> map){
		
		System.out.println("Clear "+ map.size());
		
		File queue = new File("queue", this.getDestId());
		File descriptor = new File(queue, "rec_descriptors");
		
			for(int i=0; i< map.size();i++){
				File descaDEL = new File(descriptor,map.get(i).getID());
				System.out.println(descaDEL.getPath());
				System.out.println(this.id.remove(map.get(i).getID()));
				System.out.println(descaDEL.delete());
				
				mQueue.delete(map.get(i).getMsg().getDescriptor().getAttribute("MSG_ID"));
			}
			
			map.clear();
			System.out.println(this.rec.size());
		
		
	}

	/**
	 * Publishes each matched message to its queue receiver.
	 * @param map
	 */
	
	public void trasmit(HashMap<Integer, DoubleObject> map){
		// Declared outside the loop so the catch block knows how many pairs were already
		// published.
		int i = 0;
		try{
		System.out.println("Transmit "+ map.size());
		
		
		for(; i < map.size(); i++){
			
		DoubleObject dObj = map.get(i);	
			
		
		casa.dodwan.message.Message msg = dObj.getMsg();

		
		// MSG_ID carries the store key that delete uses, ID addresses the receiver, ANSWER names
		// this queue, and each publication gets a new unique document id.
		msg.getDescriptor().setAttribute("cachable", "true");
		msg.getDescriptor().setSource(SystemEnvironment.host);
		
		msg.getDescriptor().setAttribute("MSG_ID", msg.getKey());
		msg.getDescriptor().setAttribute("ID", dObj.getID());
		msg.getDescriptor().setAttribute("ANSWER", this.getDestId());
		msg.getDescriptor().setUniqueDocumentId();
		// The answer no longer carries DESTINATION_ID and DESTINATION_TYPE, which the queue's own
		// subscription pattern tests. The internal RID tag is dropped as well.
		msg.getDescriptor().removeAttribute("DESTINATION_ID");
		msg.getDescriptor().removeAttribute("DESTINATION_TYPE");
		msg.getDescriptor().removeAttribute("RID");
		
		System.out.println(msg.getDescriptor());
		System.out.println(new String(msg.getPayload()).trim());
		
		dodwan.pubSubService.publish(msg);
		System.out.println("msg has been sended by dodwan to "+ msg.getDescriptor().getAttribute("ID"));
	
		}
		}catch(Exception e){
			e.printStackTrace();
			// Only the messages sent before the failure are left in the map, for delete to drop.
			while(map.size() > i) map.remove(map.size() - 1);
		}
	}
	
	
	/**
	 * Runs only when at least one receiver is waiting and the store holds a message. The pipeline
	 * is matching, then trasmit, then delete, and the map field is empty afterwards.
	 */
	public void policy_Arbitrary(casa.dodwan.message.Message message){
				
		if(id.size()>0 && mQueue.getDescriptor().size()>0){
			System.out.println("The arbitrary policy has been started");
			map = matching(message);
			trasmit(map);
			delete(map);
		}
		
	}
	
	
	/**
	 * Handles the messages received by the queue subscription.
	 */
	public class MyProcessor implements Processor<casa.dodwan.message.Message>{

		@Override
		public void process(casa.dodwan.message.Message message) throws Exception {
			
			// After the deadline, any incoming message triggers removal of the queue instead of
			// being handled.
			if (!okToDelete()) {
				
			
				
				Descriptor desc = message.getDescriptor();
				
				
				
				String jmsGeneral  = desc.getAttribute("JMS_GENERAL");
				
				// The message is stored before matching, so matching and delete can find it by
				// key.
				if(jmsGeneral == null){  // JMS_GENERAL is not defined
					mQueue.put(message);
					policy_Arbitrary(message);
				}
				
				else if(jmsGeneral.equalsIgnoreCase("QUEUE_RECEIVER")){
					
					
					
					// Registration appends the RID to the rec file and persists its selector (e.g.
					// "PRIORITY=high") before calling policy_Arbitrary with null, so a new
					// receiver can take an already stored message at once.
					if(!rec.contains(desc.getAttribute("RID"))){ // check in all rec. If it contais RID dose not add it
				
						System.out.println("add lines");
							String e = desc.getAttribute("RID");
						System.out.println("Added to id: "+ id.add(e));
						System.out.println("Added to rec: "+rec.add(e));
						
						recPW.println(e);
						recPW.flush();
						Descriptor pattern = new Descriptor();
						pattern = stringToDescriptor(desc.getAttribute("SELECTOR"));
						rec_descriptor.put(e, pattern);
						policy_Arbitrary(null);
						
							
					}else{
						if(rec.contains(desc.getAttribute("RID"))){
							// A RID in rec but not in id was already served or unsubscribed.
							if(!id.contains(desc.getAttribute("RID"))){
								System.out.println("This queue receiver has already been answered by dodwan");
							}else{
								System.out.println("This queue receiver already exist");
							}
						}
					}
				}
				else if(jmsGeneral.equalsIgnoreCase("QUEUE_BROWSER")){
					// Each browse request is answered once per RID, recorded in the browser file.
					// The reply is an ObjectMessage whose object is the Vector of copies,
					// addressed with ID set to the RID and BROWSER set to this queue.
					if(!browse.contains(desc.getAttribute("RID"))){
						browse.add(desc.getAttribute("RID"));
						browserPW.println(desc.getAttribute("RID"));
						System.out.println("QUEUE_BROWSER");
						String id = desc.getAttribute("RID");
						Vector<Message> vMsg = browse(desc.getAttribute("SELECTOR"));
						
						Descriptor pattern = new Descriptor();
						pattern.setAttribute("cachable", "true");
						pattern.setUniqueDocumentId();
						pattern.setSource(SystemEnvironment.host);
						pattern.setAttribute("ID", id);
						pattern.setAttribute("BROWSER", getDestId());
						
						
						
						// An empty result is replaced by one placeholder marked NO_MSG=true, so
						// the reply vector is never empty.
						if(vMsg.size()==0){
							Message msg = new Message();
							
							Descriptor destemp = new Descriptor();
							destemp.setAttribute("NO_MSG","true");
							msg.setDescriptor(destemp);
							byte[] payload = new String("There is no message in \\"+ getDestId()+"\\ queue").getBytes();
							msg.setPayload(payload);
							
							
							vMsg.add(msg);
						}
						
						
						ObjectMessage oMsg = new ObjectMessage();
						oMsg.setReadOnly(false);
						oMsg.setObject(vMsg);
						oMsg.setDescriptor(pattern);
						dodwan.pubSubService.publish(oMsg);
						System.out.println("the messages has been sended by dodwan to "+ oMsg.getDescriptor().getAttribute("ID"));
									
					}else{
						System.out.println("Queue has already answered this request");
					}
					
				}else if(jmsGeneral.equalsIgnoreCase("QUEUE_UNSUBSCRIBE")){
					String remove = message.getDescriptor().getAttribute("UNSUBSCRIBE");
					System.out.println("QUEUE_UNSUBSCRIBE "+remove);
					// The UNSUBSCRIBE value names a file under rec_descriptors, and isInside
					// limits the delete to that directory. The receiver leaves id either way but
					// stays in rec.
					File tfile = new File(mQueue.getPath(), "rec_descriptors");
					File file = new File(tfile,remove);
					if(isInside(tfile, file)){
						file.delete();
					}
					id.remove(remove);
				
				}
			}else{
				try {
					System.out.println("This queue will be deleted");
					removeQueue();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}	
				
			
			
			
	
			
	}//END_PROCESSOR
	
	
	
	@Override
	public void setDeadline(Date deadline) {
		
		try {
			LineNumberReader lnr = new LineNumberReader(new FileReader(new File(mQueue.getPath(), "deadline")));
			
			String s = lnr.readLine();
			lnr.close();
			if(s==null){
				this.deadline = deadline;
				long x = deadline.getTime();
				deadlinePW.println(x);
			}else{
				System.out.println("Deadline has already a value, you can not set an another value");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	 /**
	  * Returns the absolute deadline, not a duration, or null when none is set.
	  */
	 public Date getTimeToLive() {
		    return deadline;
	 }
	 
	 /**
	  * True only when a deadline is set and the current time is strictly after it; at exactly the
	  * deadline the queue is kept.
	  */
	 public boolean okToDelete(){
		 boolean ok = false;
		 if(this.deadline == null){
			 return ok;
		 }else{
			 Date now = new Date(System.currentTimeMillis());
			 if(now.compareTo(deadline) > 0){
				 	ok = true;
			 }
			 
		 }
		 return ok;
	 }
	 
	 public void removeQueue() throws Throwable{
		try{
		 System.out.println("deleting");
		 // The queue's subscription and its writers are released with its files.
		 DodwanSingleton.getDodwan().pubSubService.removeSubscription(getDestId());
		 browserPW.close();
		 recPW.close();
		 deadlinePW.close();
		 removeDirs(mQueue.getPath());
		 finalize();
			}catch(Throwable e){
				e.printStackTrace();
			}
		 
	 }
	 
		private boolean isInside(File base, File file) throws IOException {
			// The trailing separator makes the base directory itself and siblings such as
			// "rec_descriptors2" fail, and canonical paths resolve "..". Example: "../rec"
			// resolves to .../q@h/rec, which is not under .../rec_descriptors/, so the result is
			// false.
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}

		/**
		 * Deletes depth-first, because File.delete does not remove a non-empty directory; a
		 * missing path is a no-op.
		 */
		private void removeDirs(File file) {
			if (!file.exists())
				return;
			if (file.isDirectory())
				for (File x : file.listFiles())
					removeDirs(x);
			file.delete();
		}
	 
		
		/**
		 * Parses "key=value,key=value"; "A=1,B=2" gives A=1 and B=2. Nothing is trimmed, so " B"
		 * keeps its space. Text after a second "=" in a pair is dropped, and a pair with no "="
		 * throws ArrayIndexOutOfBoundsException.
		 */
		public Descriptor stringToDescriptor(String str){
			
			Descriptor desc = new Descriptor() ; 
			String[] patterns = str.split(",");
			
			for(int i=0; i< patterns.length; i++){
				String[] x = patterns[i].split("=");
				desc.setAttribute(x[0],x[1]);
			}
			
			return desc;
		}
	 

	 /**
	  * Double Object is a class to save message and id of queue receiver in one object
	  *
	  */
	 public class DoubleObject{
		 
			private casa.dodwan.message.Message msg;
			/**
			 * The RID of the receiver the message is paired with.
			 */
			private String id; 
		 
			public DoubleObject(){
				
			}
			
			public DoubleObject(String id, casa.dodwan.message.Message msg){
				this.id = id;
				this.msg = msg;
			}
			
			public casa.dodwan.message.Message getMsg(){
				return this.msg;
			}
			
			public String getID(){
				return this.id;
			}
			
			@Override
			public String toString(){
				return "the message: "+msg + "will be sended to "+this.id+".";
			}
	 }
	 
	 
	 /**
	  * Returns the field itself, so callers see, and can change, the live list.
	  */
	 public ArrayList<String> getQueueBrowser(){
			return this.browse;
	 }
	 
	 public ArrayList<String> getQueueReceiver(){
		 return this.id;
	 }
	 
	 /**
	  * Names of the stored descriptor files, which are the message keys.
	  */
	 public ArrayList<String> getQueueMessage(){
		 
		 File descriptor = new File(mQueue.getPath(), "descriptors");
		 ArrayList<String> res = new ArrayList<String>();
		 
		for(File x:descriptor.listFiles()){
			 res.add(x.getName());
		}
		 
		 return res;
	 }
	
	 public boolean queueReceiverExist(String queueReceiverID){
		 
		 boolean exist = false;
		 
		 File recDescriptor = new File(mQueue.getPath(), "rec_descriptors");
		 
		 for(File x:recDescriptor.listFiles()){
			 // The name comparison ignores case, whereas the id and rec lists compare RIDs
			 // exactly.
			 if(x.getName().equalsIgnoreCase(queueReceiverID)){
				 exist = true;
				 return exist;
			 }
		 }
			 return exist;
		 
	 }
	 
	 public boolean messageExist(String messageID){
		 boolean exist = false;
		 File descriptor = new File(mQueue.getPath(), "descriptors");
		 
		 for(File x:descriptor.listFiles()){
			 if(x.getName().equalsIgnoreCase(messageID)){
				 exist = true;
				 return exist;
			 }
		 }
		 
		 
		 return exist;
	 }
	 
	 
		public static void main(String[] args){
			
				
			
			}
			
			
			
	
}
