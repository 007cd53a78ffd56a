package casa.dodwan.cache;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.Payload;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.Command;
import casa.dodwan.util.Console;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Environment;
import casa.dodwan.util.Host;
import casa.dodwan.util.Time;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Date;

public class CacheServiceConsole extends Console {

	/**
	 * This console is attached to a cache service
	 */
	public CacheService cacheService_;
	
	/**
	 * Constructor
	 *
	 * @param s the underlying cache service
	 */
	public CacheServiceConsole(CacheService s) {
		cacheService_ = s;
		prompt_ = "cache% ";
	}
	
	
	/**
	 * Constructor
	 * 
	 * @param prompt The string used as prompt
	 * @param s the underlying cache service
	 */
	public CacheServiceConsole(String prompt, CacheService s) {
		cacheService_ = s;
		prompt_ = prompt;
	}
	


	/**
	 * Makes the cache advertiser proceed immediately
	 * 
	 * @param arguments Not used.
	 * @param out The stream where results should be written.
	 */
	public void cacheAdvertise(String[] arguments, PrintStream out) {
		if (arguments.length != 1) {
			help("  ", out);
			return;
		}

		try {
			cacheService_.advertiser.proceed();
		} catch (Exception e) {
			out.println(e);
		}
	}
	

	/**
	 * Disables the Cache Service
	 * 
	 * @param arguments The underlying cache service is disabled if
	 * called with no arguments. The "a" option disables the 
	 * document advertiser.
	 * @param out The stream where results should be written.
	 */
	public void cacheDisable(String[] arguments, PrintStream out) {
		if (arguments.length < 1) {
			help("  ", out);
			return;
		}

		if (arguments.length == 1) {
			cacheService_.disable();
			return;
		}
		
		for (int i = 1 ; i < arguments.length ; i++) {
			if (arguments[i].startsWith("a"))
				cacheService_.advertiser.disable();
		}
	}
	

	/**
	 * Enables the Cache Service
	 * 
	 * @param arguments The underlying cache service is enabled if
	 * called with no arguments. The "a" option enables the 
	 * document advertiser.
	 * @param out The stream where results should be written.
	 */
	public void cacheEnable(String[] arguments, PrintStream out) {
		if (arguments.length < 1) {
			help("  ", out);
			return;
		}

		if (arguments.length == 1) {
			cacheService_.enable();
			return;
		}
		
		for (int i = 1 ; i < arguments.length ; i++) {
			if (arguments[i].startsWith("a"))
				cacheService_.advertiser.enable();
		}
	}
	

	/**
	 * Return a size in bytes, in a human readable format
	 */
	private String humanReadable(long size) {
		if (size >= 1048576) // (1024*1024)
			return String.valueOf(size / (1048576)) + "MB";
		if (size >= 1024) // (1024)
			return String.valueOf(size / (1024)) + "kB";
		return String.valueOf(size) + "B";
	}
	

	/**
	 * List the keys of the documents currently stored in local 
	 * cache, with their remaining lifetime and size.
	 * 
	 * @param arguments Not used.
	 * @param out The stream where results should be written.
	 */
	public void cacheKeys(String[] arguments, PrintStream out) {
		if (arguments.length != 1) {
			help("  ", out);
			return;
		}

		cacheStatus(arguments, out);
		
		long used = cacheService_.cache.getPayloadsSize();
		long now = Time.currentTimeMillis();
		
		out.println("\nLifetime\tSize\tDocument keys\n");

		for (String key : cacheService_.cache.getKeys()) {
			Descriptor desc = cacheService_.cache.getDescriptor(key);
			long size = cacheService_.cache.getPayloadSize(key);
			used -= size;
			Date d = desc.getDeadline();
			long lifetime = -1;
			if (d != null)
				lifetime = d.getTime() - now;
			out.println((lifetime == -1 ? "--:--:--" : DataFormatting.to_hh_mm_ss(lifetime))
				+ "\t" + size + "\t" + key);
		}
		
		if (used != 0)
			out.println("\n\nUh oh! Invalid cache size...");
		
	}
	

	/**
	 * Print out the Dodwan environment
	 *
	 * @param arguments Not used.
	 * @param out Where to print out the hosts.
	 */
	public void cacheEnvironment(String[] arguments, PrintStream out) {
			Environment e = cacheService_.environment;
			Host localHost = e.getLocalHost();
			Collection<Host> neigbours = e.getNeighbours();
			long now = Time.currentTimeMillis();
			
			out.println("Id\tcid\tpid\tcats\texp/avail\telapsed\n");
			out.println(localHost.id + "\t" + localHost.cid + "\t" + 
					localHost.pid + "\t" + localHost.ckeys.size() + "\t" +
					"--/"  + localHost.available.size() + "\t\t" +
					(now - localHost.lastAnnounce)/1000 + "     (local host)");
			
			for (Host h : neigbours)
				out.println(h.id + "\t" + h.cid + "\t" +  h.pid + "\t" + 
					h.ckeys.size()  + "\t" + h.expected.size() + "/" + 
					h.available.size() + "\t\t" + 
					(now - h.lastAnnounce)/1000);
			
			out.println("\n" + e.expected.size() + " messages are expected from neighbours\n");
	}
	
	
	
	/**
	 * Load a document (or the documents in a directory) in the
	 * Cache Service
	 * 
	 * @param arguments Optional "-flush" option followed by file names.
	 * @param out The stream where results should be written.
	 */
	public void cacheLoad(String[] arguments, PrintStream out) {
		if (arguments.length <= 1) {
			help("  ", out);
			return;
		}


		// Retrieve the arguments 
		int idx = ArgumentParsing.searchIndex("-flush", arguments);
		boolean flush = (idx != -1);
		if (! flush) idx = 0;
		
		for (int i = idx + 1 ; i < arguments.length ; i++) {
			try {
				String name = arguments[i];
				out.println("Loading the document stored in file " + name);
				cacheService_.load(new File(name), flush);
			} catch (Exception e) {
				out.println(e);
			}
		}
	}

	
/*
 * 	=====================
	vvv Removal Services vvv
	=====================
*/


	/**
	 * Remove documents from the Cache. This operation leads to 
	 * the message being deleted.
	 *
	 * @param arguments Key of the document to remove
	 * @param out The stream where results should be written.
	 */
	public void cacheRemove(String[] arguments, PrintStream out) {
		if (arguments.length == 1) {
			help("  ", out);
			return;
		}

		out.println("remove");

		for (int i = 1 ; i < arguments.length ; i++) {
			try {
				cacheService_.cache.remove(arguments[i]);
			} catch (Exception e) {
				out.println("  Failed to remove document " + arguments[i] + " from cache");
			}
		}
	}


	/**
	 * Cancel documents in the cache.
	 *
	 * @param arguments key(s) of the document(s) to cancel
	 * @param out The stream where results should be written.
	 */
	public void cacheCancel(String[] arguments, PrintStream out) {
		if (arguments.length == 1) {
			help("  ", out);
			return;
		}

		out.println("cancel");

		for (int i = 1 ; i < arguments.length ; i++) {
			try {
				cacheService_.cache.cancel(arguments[i]);
			} catch (Exception e) {
				out.println("  Failed to cancel document " + arguments[i]);
			}
		}
		
	}

	
/* 	==================
	vvv Miscellaneous vvv
	==================
*/

	/**
	 * Allows Cache Service operations again
	 * 
	 * @param arguments Not used.
	 * @param out The stream where results should be written.
	 */
	public void cacheResume(String[] arguments, PrintStream out) {
		if (arguments.length != 1) {
			help("  ", out);
			return;	
		}
		cacheService_.resume();
	}
	
	
	/**
	 * Saves a document in a file
	 * 
	 * @param arguments 
	 * <ul>
	 * <li> arguments[0]: command </li>
	 * <li> arguments[1]: document key </li>
	 * <li> arguments[2]: file name </li>
	 * </ul>
	 * @param out The stream where results should be written.
	 */
	public void cacheSave(String[] arguments, PrintStream out) {
		Payload payload;
		Descriptor desc;

		if (arguments.length != 3) {
			help("  ", out);
			return;
		}

		String key = arguments[1];
		String fname = arguments[2];

		// Get the document from the cache
		desc = cacheService_.cache.getDescriptor(key);
		payload = cacheService_.cache.getPayload(key);
		if (desc == null || payload == null) {
			out.println("Could not find document '" + key + "' in local cache");
			return;
		}
		
		Message message = new Message(desc, payload.getBytes());


		try {
			new MessageBufferizer().toFile(message, fname);
		} catch (Exception e) {
			out.println("Could not save document in file '" + fname + "'");
		}
	}
	
	
	/**
	 * Set various properties of the Dodwan Cache Sevice
	 * 
	 * @param arguments
	 * <ul>
	 * <li>arguments[0]: command</li>
	 * <li>-c cache capacity</li>
	 * <li>-t announce period</li>
	 * </ul>
	 * @param out The stream where results should be written.
	 */
	public void cacheSet(String[] arguments, PrintStream out)  {
		if (arguments.length < 3) {
			help("  ", out);
			return;
		}
		
		try {
			try {
				long t = ArgumentParsing.searchLong("-t", arguments);
				DodwanEnvironment.getInstance().announce_period = t;
			} catch (ArgumentNotFoundException e) {
				// Ignore
			}
			
			try {
				int c = ArgumentParsing.searchInt("-c", arguments);
				DodwanEnvironment.getInstance().cache_capacity = c;
			} catch (ArgumentNotFoundException e) {
				// Ignore
			}
		} catch (ArgumentParsingException e) {
			Command.parsingException(e);
		} catch (Exception e) {
			out.println(e);
		}
	}
	

	/**
	 * Add a descriptor to the buffering filter of the cache service.
	 * 
	 * @param arguments
	 * @param out
	 */
	public void cacheAddToFilter(String[] arguments, PrintStream out) {
		String descString = null;
			
		try {
			// Read the descriptor from the command line
			descString = ArgumentParsing.searchString("-desc", arguments);
			cacheService_.addToFilter(Descriptor.fromAttributes(descString));
		} catch (ArgumentNotFoundException e) {
			Command.missingArgument(e);
		} catch (ArgumentParsingException e) {
			Command.parsingException(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Add a descriptor to the profile of the cache service.
	 * 
	 * @param arguments (command, descriptor)
	 * @param out
	 */
	public void cacheAddToProfile(String[] arguments, PrintStream out) {
		String descString = null;
			
		try {
			// Read the descriptor from the command line
			descString = ArgumentParsing.searchString("-desc", arguments);
			cacheService_.addToProfile(Descriptor.fromAttributes(descString));
		} catch (ArgumentNotFoundException e) {
			Command.missingArgument(e);
		} catch (ArgumentParsingException e) {
			Command.parsingException(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Prints out the descriptors of one or more documents.
	 *
	 * @param arguments A list of key of the documents that should be
	 * printed out.
	 * @param out The stream where results should be written.
	 */
	public void cacheShow(String[] arguments, PrintStream out) {
		if (arguments.length < 1) {
			help("  ", out);
			return;
		}

		out.println("show");

		for (int i = 1 ; i < arguments.length ; i++) {
			Descriptor d = cacheService_.cache.getDescriptor(arguments[i]);
			
			if (d != null)
				out.println("Descriptor: " + d);
		}
	}
	

	/**
	 * Report about the status of the local cache.
	 * 
	 * @param arguments Not used.
	 * @param out The stream where results should be written.
	 */
	public void cacheStatus(String[] arguments, PrintStream out) {
		if (arguments.length != 1) {
			help("  ", out);
			return;
		}
		
		int capacity = DodwanEnvironment.getInstance().cache_capacity;
		long used = cacheService_.cache.getPayloadsSize();
		int nbElts = cacheService_.cache.getNbElements();
		
		if (capacity > 0) {
			long free = capacity - used;
			out.println("\nCache: " + nbElts + " msgs, " + 
				humanReadable(capacity) + " total, " + humanReadable(used)  + " used (" + 
				(100 * used / capacity) + "%), " +
				humanReadable(free) + " free (" + (100 * free / capacity) + "%)");

		} else {
			out.println("\nCache: " + nbElts + " msgs, " + humanReadable(used) + " used");
		}
		
	}
	

	/**
	 * Suspends Cache Service operations.
	 * 
	 * @param arguments Not used.
	 * @param out The stream where results should be written.
	 */
	public void cacheSuspend(String[] arguments, PrintStream out) {
		if (arguments.length != 1) {
			help("  ", out);
			return;	
		}
		cacheService_.suspend();
	}

	
	/**
	 * Set the verbosity level of the Cache Service.
	 * 
	 * @param arguments
	 * @param out The stream where results should be written.
	 */
	public void cacheVerbosity(String[] arguments, PrintStream out) {
		int level = -1;

		if (arguments.length != 2) {
			help("  ", out);
			return;
		}

		try {
			level = Integer.parseInt(arguments[1]);
		} catch (Exception e) {
			out.println("Could not parse verbosity level");
		}
		
		if (level >= 0)
			cacheService_.setVerbosity(level);
	}
	

	/**
	 * Help()
	 * 
	 * @param offset The premble string added to each help line.
	 * @param out The stream where results should be written.
	 */
	@Override
	public void help(String offset, PrintStream out) {
		out.println(
				offset + "[ena]ble / [d]isable\n" + offset + "[su]spend / [res]ume\n" +
				offset + "[st]atus\n" + offset + "[v]erbosity <level>\n" + offset +
				"[k]eys\n" + offset + "[sh]ow <docId>+\n" + offset +
				"[env]ironment\n" + offset + "[c]ancel <docId>+\n" +  offset +
				"[rem]ove <docId>+\n" + offset + "[se]t <-c capacity> <-t seconds>\n" +
				offset + "[fi]lter <-s source> <-d destination>\n" + offset +
				"[n]eighbourhood [e]nable / [d]isable / [su]spend / [res]ume\n" +
				offset + "[p]rofile <-s source> <-d destination>\n" + offset +
				"[l]oad <-flush> [file|dir]+\n" + offset + "[sa]ve [docId] [file]\n" + 
				offset + "[a]dvertise");
		}


	/**
	 * This method processes one partitioned command line. 
	 * 
	 * @param arguments partitioned command line
	 * @param in The stream where commands are read
	 * @param out The stream where results should be written.
	 */
	@Override 
	public void processCommand(String[] arguments, BufferedReader in, 
			PrintStream out) {
		if (arguments.length < 1) {
			help("  ", out);
			return;
		}

		if (arguments[0].startsWith("a")) { // (a)dvertise
			cacheAdvertise(arguments, out);
			return;
		}

		if (arguments[0].startsWith("c")) { // (c)ancel
			cacheCancel(arguments, out);
			return;
		}
		
		if (arguments[0].startsWith("di")) { // (di)sable
			cacheDisable(arguments, out);
			return;
		}

		if (arguments[0].startsWith("ena")) { // (ena)ble
			cacheEnable(arguments, out);
			return;
		}
		
		if (arguments[0].startsWith("env")) { // (env)ironment
			cacheEnvironment(arguments, out);
			return;
		}

		if (arguments[0].startsWith("f")) { // (f)ilter
			cacheAddToFilter(arguments, out);
			return;
		}
		
		if (arguments[0].startsWith("k")) { // (k)eys
			cacheKeys(arguments, out);
			return;
		}
		
		if (arguments[0].startsWith("h")) { // (h)elp
			out.println("Cache Service: Command Set\n");
			help("  ", out);
			return;
		}

		if (arguments[0].startsWith("l")) { // (l)oad 
			cacheLoad(arguments, out);
			return;
		}
		
		if (arguments[0].startsWith("v")) { // (v)erbosity
			cacheVerbosity(arguments, out);
			return;
		}

		if (arguments[0].startsWith("p")) { // (p)rofile
			cacheAddToProfile(arguments, out);
			return;
		}

		if (arguments[0].startsWith("rem")) {// (rem)ove
			cacheRemove(arguments, out);
			return;
		}
		
		if (arguments[0].startsWith("res")) { // (res)ume
			cacheResume(arguments, out);
			return;	
		}
		
		if (arguments[0].startsWith("sa")) { // (sa)ve
			cacheSave(arguments, out);
			return;
		}
		
		if (arguments[0].startsWith("se")) { // (se)t
			cacheSet(arguments, out);
			return;
		}

		if (arguments[0].startsWith("sh")) { // (sh)ow
			cacheShow(arguments, out);
			return;
		}

		if (arguments[0].startsWith("st")) { // (st)atus
			cacheStatus(arguments, out);
			return;
		}
		
		if (arguments[0].startsWith("su")) { // (su)spend
			cacheSuspend(arguments, out);
			return;
		}

		out.println("Unknown command");
		help("  ", out);
	}



	/**
	 * The Cache Service resumes its operations.
	 * 
	 * @param arguments Not used.
	 * @param out The stream where results should be written.
	 */
	public void resume(String[] arguments, PrintStream out) {
		if (arguments.length != 0) {
			help("  ", out);
			return;	
		}

		cacheService_.resume();
	}
	
	
	/**
	 * Read commands from a file and process them.
	 *
	 * @param arguments The first element is a command file filename
	 * @param out The stream where results should be written.
	 */
	@Override
	public void source(String[] arguments, PrintStream out) {
		if (arguments.length != 1) {
			help("  ", out);
			return;
		}
		
		parseCommandFile(arguments[0], out);
	}

	
	/**
	 * The Cache Service suspends its operations.
	 * 
	 * @param arguments Not used.
	 * @param out The stream where results should be written.
	 */
	public void suspend(String[] arguments, PrintStream out) {
		if (arguments.length != 0) {
			help("  ", out);
			return;	
		}

		cacheService_.suspend();
	}
}
