/*
 * Reads console commands and turns each into a call on a PubSubService. processCommand dispatches
 * on a prefix of the first word, and the subscribe, publish and verbosity commands parse their own
 * arguments. Subscriptions made here print every message delivered to them on the console's
 * stream. Errors from argument parsing go to Command's handlers; other failures are printed as the
 * exception.
 */
package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.Command;
import casa.dodwan.util.Console;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A console for the publish/subscribe service.
 */
public class PubSubServiceConsole extends Console
{
	/**
	 * The PubSubService controlled by this console.
	 */
	public PubSubService pubSubService_;

	public PubSubServiceConsole(PubSubService pubSubService)
	{
		pubSubService_ = pubSubService;
		prompt_ = "pubsub% ";
	}

	public void help(String offset, PrintStream out)
	{
		out.println(offset + "[e]nable / [d]isable\n" +
					offset + "[su]spend / [res]ume\n" +
					offset + "[st]atus\n" +
					offset + "[v]erbosity <level>\n" +
					offset + "[sub]scribe <key> -desc a=b,...\n" +
					offset + "[uns]ubscribe <key>\n" +
					offset + "[p]ublish -desc a=b,... [-p text | -f file]\n" +
					offset + "[k]eys");
	}

	public void processCommand(String[] arguments, BufferedReader in, PrintStream out)
	{
		// An empty command line only shows the help.
		if (arguments.length < 1) {
			help("  ", out);
		} else if (arguments[0].startsWith("e")) {
			// Commands that take no arguments show the help instead when extra words follow.
			if (arguments.length != 1) help("  ", out);
			else pubSubService_.enable();
		} else if (arguments[0].startsWith("d")) {
			if (arguments.length != 1) help("  ", out);
			else pubSubService_.disable();
		} else if (arguments[0].startsWith("sub")) {
			// This branch must stay before the su test: every word starting with sub also starts
			// with su and would otherwise suspend the service.
			pubSubSubscribe(arguments, out);
		} else if (arguments[0].startsWith("su")) {
			if (arguments.length != 1) help("  ", out);
			else pubSubService_.suspend();
		} else if (arguments[0].startsWith("res")) {
			if (arguments.length != 1) help("  ", out);
			else pubSubService_.resume();
		} else if (arguments[0].startsWith("st")) {
			out.println(pubSubService_);
		} else if (arguments[0].startsWith("v")) {
			pubSubVerbosity(arguments, out);
		} else if (arguments[0].startsWith("uns")) {
			if (arguments.length != 2) help("  ", out);
			else pubSubService_.removeSubscription(arguments[1]);
		} else if (arguments[0].startsWith("p")) {
			// Any word starting with p publishes, so this test catches every command beginning
			// with that letter.
			pubSubPublish(arguments, out);
		} else if (arguments[0].startsWith("k")) {
			for (String key : pubSubService_.getKeys())
				out.println(key);
		} else if (arguments[0].startsWith("h")) {
			out.println("PubSub Service: Command Set\n");
			help("  ", out);
		} else {
			out.println("Unknown command");
			help("  ", out);
		}
	}

	/**
	 * Subscribes under a key; each message delivered to it is printed.
	 */
	public void pubSubSubscribe(String[] arguments, PrintStream out)
	{
		// A second word starting with - is taken as an option, so the key counts as missing.
		if (arguments.length < 2 || arguments[1].startsWith("-")) {
			help("  ", out);
			return;
		}
		final String key = arguments[1];
		try {
			// The -desc value may be empty, and a pattern with no attributes matches every
			// descriptor.
			Descriptor pattern = Descriptor.fromAttributes(ArgumentParsing.searchString("-desc", arguments));
			// The lambda captures key and out, so messages delivered later still print, tagged
			// with this key, to this command's stream.
			pubSubService_.addSubscription(key, pattern, (Message message) -> {
				byte[] payload = message.getPayload();
				// The payload is turned into text with the platform's default charset.
				out.println("[" + key + "] " + message.getDescriptor() + " " + payload.length + " bytes: " + new String(payload));
			});
		} catch (ArgumentNotFoundException e) {
			Command.missingArgument(e);
		} catch (ArgumentParsingException e) {
			Command.parsingException(e);
		} catch (Exception e) {
			out.println(e);
		}
	}

	/**
	 * Publishes a message whose payload is the text after -p, or the content of the file after -f.
	 */
	public void pubSubPublish(String[] arguments, PrintStream out)
	{
		try {
			Descriptor desc = Descriptor.fromAttributes(ArgumentParsing.searchString("-desc", arguments));
			// Without -p or -f the payload stays empty rather than null, so the message carries
			// zero bytes.
			byte[] payload = new byte[0];
			// When both -p and -f are given, -p wins because it is tested first.
			if (ArgumentParsing.searchIndex("-p", arguments) != -1)
				payload = ArgumentParsing.searchString("-p", arguments).getBytes();
			else if (ArgumentParsing.searchIndex("-f", arguments) != -1)
				payload = Files.readAllBytes(Paths.get(ArgumentParsing.searchString("-f", arguments)));
			Message message = new Message(desc, payload);
			pubSubService_.publish(message);
			out.println("Published " + message.getDescriptor().getOriginalDocumentId());
		} catch (ArgumentNotFoundException e) {
			Command.missingArgument(e);
		} catch (ArgumentParsingException e) {
			Command.parsingException(e);
		} catch (Exception e) {
			out.println(e);
		}
	}

	public void pubSubVerbosity(String[] arguments, PrintStream out)
	{
		// Without a level, only the help is shown.
		if (arguments.length < 2) {
			help("  ", out);
			return;
		}
		try {
			int level = Integer.parseInt(arguments[1]);
			// A negative level is ignored without a message; 0 turns verbosity off and any
			// positive level turns it on.
			if (level >= 0) pubSubService_.setVerbosity(level);
		} catch (Exception e) {
			// Any parse failure, e.g. "v abc", prints this line.
			out.println("Could not parse verbosity level");
		}
	}
}
