package casa.dodwan.transmission;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.net.MulticastInetSocket;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.Command;
import casa.dodwan.util.Console;
import casa.dodwan.util.Dispatcher;
import casa.dodwan.util.Socket;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;

/**
 * A class implementing a console for the Transmission Service.
 */
public class TransmissionServiceConsole extends Console {
	
    /**
     * The TransmissionService controlled by this TransmissionServiceConsole.
     */
    public TransmissionService transmissionService_;

    /**
     * Constructor.
     * @param prompt this console's prompt
     * @param transmissionService the controlled TransmissionService
     */
    public TransmissionServiceConsole(String prompt, TransmissionService transmissionService) {
        transmissionService_ = transmissionService;
        prompt_ = prompt;
    }

    /**
     * Constructor.
     * @param transmissionService the controlled TransmissionService
     */
    public TransmissionServiceConsole(TransmissionService transmissionService) {
        // Default prompt used when the service creates its console lazily.
        this("trans% ", transmissionService);
    }

    /**
     * Prints usage instructions.
     * @param offset an offset to apply
     * @param out the output stream to use
     */
    public void help(String offset, PrintStream out) {
        out.println(offset + "[e]nable / [d]isable\n" +
                    offset + "[su]spend / [res]ume\n" +
                    offset + "[st]atus\n" +
                    offset + "[v]erbosity <level>\n" +
                    offset + "[j]oin [-a mcastaddr] <-i if>\n" +
                    offset + "[l]eave [-a mcastaddr] <-i if>\n" +
                    offset + "[set] <-d delay> <-ft fragmentationThreshold> \n" +
                    offset + "[sen]d <file+>\n" + 
					offset + "[rec]eive <file+>"
		);
    }

    /**
     * Processes a command.
     * @param arguments the command line arguments
     * @param in the input stream to use
     * @param out the output stream to use
     */
    public void processCommand(String[] arguments, BufferedReader in, PrintStream out) {
        // Commands are matched by prefix in this order, so any word starting with "e", "d", "j",
        // "l", "v" or "h" is accepted. A bare "s" or "r" is unknown, because those commands need
        // at least two or three letters.
        if (arguments.length < 1) {
            help("  ", out);
        } else if (arguments[0].startsWith("e")) {
            transmissionEnable(arguments, out);
        } else if (arguments[0].startsWith("d")) {
            transmissionDisable(arguments, out);
        } else if (arguments[0].startsWith("j")) {
            transmissionJoin(arguments, out);
        } else if (arguments[0].startsWith("l")) {
            transmissionLeave(arguments, out);
        } else if (arguments[0].startsWith("rec")) {
            transmissionReceive(arguments, out);
        } else if (arguments[0].startsWith("res")) {
            transmissionResume(arguments, out);
        } else if (arguments[0].startsWith("sen")) {
            transmissionSend(arguments, out);
        } else if (arguments[0].startsWith("set")) {
            transmissionSet(arguments, out);
        } else if (arguments[0].startsWith("st")) {
            transmissionStatus(arguments, out);
        } else if (arguments[0].startsWith("su")) {
            transmissionSuspend(arguments, out);
        } else if (arguments[0].startsWith("v")) {
            transmissionVerbosity(arguments, out);
        } else if (arguments[0].startsWith("h")) {
            out.println("Transmission Service: Command Set\n");
            help("  ", out);
        } else {
            out.println("Unknown command");
            help("  ", out);
        }
    }

    /**
     * Invokes the <em>resume</em> method on the controlled service.
     */
    public void resume(String[] arguments, PrintStream out) {
        // Unlike the transmission* methods, this expects arguments without the command word, so it
        // needs an empty array.
        if (arguments.length != 0) {
            help("  ", out);
        } else {
            transmissionService_.resume();
        }
    }

    /**
     * Invokes the <em>suspend</em> method on the controlled service.
     */
    public void suspend(String[] arguments, PrintStream out) {
        if (arguments.length != 0) {
            help("  ", out);
        } else {
            transmissionService_.suspend();
        }
    }

    /**
     * Invokes the <em>disable</em> method on the controlled service.
     */
    public void transmissionDisable(String[] arguments, PrintStream out) {
        // arguments[0] is the command word, so a length of exactly one means no extra parameters.
        if (arguments.length != 1) {
            help("  ", out);
        } else {
            transmissionService_.disable();
        }
    }

    /**
     * Invokes the <em>enable</em> method on the controlled service.
     */
    public void transmissionEnable(String[] arguments, PrintStream out) {
        if (arguments.length != 1) {
            help("  ", out);
        } else {
            transmissionService_.enable();
        }
	}
	
	/**
	 * Join a multicast group <br>
	 *
	 * <pre>
	 * join [-a mcastaddr] [-i interfaceAddress1]
	 * </pre>
	 *
	 * <br>
	 * Although efforts have been undertaken to keep this rule from occurring,
	 * again, if the user uses an IP address in <code>if</code> which is not
	 * assigned to this host's network interfaces, this may result on undefined
	 * behaviour.
	 * 
	 * @param arguments an array of Strings with the command line arguments.
	 * @param out	the PrintStream to use for outputs.
	 */
	public void transmissionJoin(String[] arguments, PrintStream out){
	
		MulticastInetSocket socket = null;
		try{
			// The cast throws when the socket is not a MulticastInetSocket, and the command ends
			// there.
			socket = (MulticastInetSocket)transmissionService_.socket;
		}
		catch(Exception e){
			out.println("The socket is not a MulticastInetSocket.");
			return;
		}
	
		//read arguments			
		String mcastAddress = null;
		String infAddress = null;
		try {
			// Both -a and -i are optional here; an absent option leaves its variable null.
			try{
				mcastAddress = ArgumentParsing.searchString("-a",arguments);
			}
			catch(ArgumentNotFoundException e){
				//no need to throw this upper...
			}
			try{
				infAddress = ArgumentParsing.searchString("-i",arguments);
			}
			catch(ArgumentNotFoundException e){
				//no need to throw this upper...
			}
		} catch (ArgumentParsingException e) {
			Command.parsingException(e);
			return;
		} catch (Exception e) {
			out.println(e);
		}
		
		// Without -a, the previous subscription is rejoined and -i is ignored.
		if (mcastAddress == null) {
			try {
				out.println("Attempting to reset former multicast subscription");
				socket.joinAgain();	
				return;
			}
			catch(Exception e){
				out.println("   Failed");
			}		
			
		}
			
		// mcast address OK
		// infAddress maybe null
		if (infAddress == null) {
			// Without -i, the group is joined on whichever interface joinGroup(address) selects.
			try {
				InetAddress address = InetAddress.getByName(mcastAddress);
				
				out.println("Attempting to join group " + address);
				socket.joinGroup(address);		
			} catch (Exception e) {
				out.println("   Failed");
			}
		}
		else {
			// infAddress not null

			try {
				InetAddress address = InetAddress.getByName(mcastAddress);
				// -i takes an address or host name, resolved with getByName.
				InetAddress netInf = InetAddress.getByName(infAddress);
				
				out.println("Attempting to join group " + address + " on interface " + netInf);
				socket.joinGroup(address, netInf);			
			} catch (Exception e) {
				out.println("   Failed");
			}
		}			
	}
	
	/**
	 * Leave a multicast group <br>
	 *
	 * <pre>
	 * leave [-a mcastaddr] <-i interfaceAddress1>
	 * </pre>
	 *
	 * <br>
	 * Although efforts have been undertaken to keep this rule from occurring,
	 * again, if the user uses an IP address in <code>if</code> which is not
	 * assigned to this host's network interfaces, this may result on undefined
	 * behaviour.
	 * 
	 * @param arguments an array of Strings with the command line arguments.
	 * @param out	the PrintStream to use for outputs.
	 */
	public void transmissionLeave(String[] arguments, PrintStream out){
		MulticastInetSocket socket = null;
		try{
			socket = (MulticastInetSocket)transmissionService_.socket;
		}
		catch(Exception e){
			out.println("The socket is not a MulticastInetSocket.");
			return;
		}

		// read arguments			
		String mcastAddress = null;
		String infAddress = null;
		try {
			// For leave, -a is required: without it a missing-argument report is printed and the
			// command returns. -i stays optional.
			mcastAddress = ArgumentParsing.searchString("-a",arguments);
					
			try {
				infAddress = ArgumentParsing.searchString("-i",arguments);
			}
			catch(ArgumentNotFoundException e){
				//no need to throw this upper...
			}	
		} catch (ArgumentNotFoundException e) {
			Command.missingArgument(e);
			return;
		} catch (ArgumentParsingException e) {
			Command.parsingException(e);
			return;
		} catch (Exception e) {
			out.println(e);
		}
		
		if(infAddress == null) {
			try {
				InetAddress address = InetAddress.getByName(mcastAddress);
	
				// print, not println, so that "Failed" appears on the same line.
				out.print("Attempting to leave group " + address);
				socket.leaveGroup(address);
			} catch (Exception e) {
				out.println("   Failed");
			}
		} else {
			try {
				// With -i, the group is wrapped with port 0, and the interface is found by its
				// address. getByInetAddress returns null when no local interface has that address.
				InetSocketAddress address = new InetSocketAddress(mcastAddress,0);
				NetworkInterface netInf = NetworkInterface.getByInetAddress(InetAddress.getByName(infAddress));
				
				out.print("Attempting to leave group " + address + " on interface " + netInf);
				socket.leaveGroup(address, netInf);
			} catch (Exception e) {
				out.println("   Failed");
			}
		}
	}

    /**
     * Allows to simulate the reception of document: each document specified
     * is passed to the transmission service as if it were a document received
     * from the network.
     *
	 * syntax: receive file1 [file2 ...]
     *
     * @param arguments an array of Strings with the command line arguments.
     * @param out the PrintStream to use for outputs.
     */
    public void transmissionReceive(String[] arguments, PrintStream out) {
        if (arguments.length <= 1) {
            help("  ", out);
        } else {
        	// Writes go straight to the dispatcher, bypassing the suspendable input sink, echo and
        	// duplicate filtering, and the protocol. This therefore works even while the service
        	// is suspended.
        	Dispatcher<Message> dispatcher = transmissionService_.dispatcher;
            // Files are handled one by one; a failing file is reported and the rest are still
            // processed.
            for (int i = 1; i < arguments.length; i++) {
                try {
                    String name = arguments[i];
                    
                    out.println("Emulating the receipt of the document stored in file " + name);
                    
                    Message doc = new MessageBufferizer().fromFile(name);
					dispatcher.write(doc);
                } catch (Exception e) {
                    out.println(e);
                }
			}
        }
	}

    /**
     * Invokes the <em>resume</em> method on the controlled service.
     */
    public void transmissionResume(String[] arguments, PrintStream out) {
        if (arguments.length != 1) {
            help("  ", out);
        } else {
            transmissionService_.resume();
        }
    }

    /**
     * Allows to send a document only through the transmission service,
     * thus without using any other service of Dodwan (fragmentation,
     * reassembly, forwarding, and notification).
     *
     * @param arguments an array of Strings with the command line arguments.
     * @param out the PrintStream to use for outputs.
     */
    public void transmissionSend(String[] arguments, PrintStream out) {
        if (arguments.length <= 1) {
            help("  ", out);
        } else {
            // Writes go to the raw socket, not the wrapper, so the message gets no _sdr or _st
            // stamp and no history entry, and suspension does not apply.
            Socket<Message> socket = transmissionService_.socket;
            
            for (int i = 1; i < arguments.length; i++) {
                try {
                    String name = arguments[i];
                    
                    out.println("Sending the document stored in file " + name);
                    
                    Message doc = new MessageBufferizer().fromFile(name);
                   
                    socket.write(doc);
                } catch (Exception e) {
                    out.println(e);
                }
			}
        }
    }
	
    /**
     * Sets the ttl, fragmentation threshold and inter-message delay
     * given on the command line.
     */
    public void transmissionSet(String[] arguments, PrintStream out) {
		//read arguments			
		try {
	
			// ttl
			try {
				// The environment value is updated only after setTTL succeeds. When the socket is
				// not multicast, the cast exception goes to the outer catch, and -ft and -d are
				// then not applied.
				int ttl = ArgumentParsing.searchInt("-ttl", arguments);
				((MulticastInetSocket)transmissionService_.socket).setTTL(ttl);
				DodwanEnvironment.getInstance().ttl = ttl;
			}
			catch(ArgumentNotFoundException e){
				//no need to throw this upper...
			}
	
			// fragmentation threshold
			try {
				// Each option is optional and stored as given, with no range check.
				int threshold = ArgumentParsing.searchInt("-ft", arguments);
				DodwanEnvironment.getInstance().fragmentation_threshold = threshold;
			}
			catch(ArgumentNotFoundException e){
				//no need to throw this upper...
			}
	
			// delay
			try {
				long delay = ArgumentParsing.searchLong("-d", arguments);
				DodwanEnvironment.getInstance().inter_message_delay = delay;
			}
			catch(ArgumentNotFoundException e){
				//no need to throw this upper...
			}
	
		} catch (ArgumentNotFoundException e) {
			Command.missingArgument(e);
			return;
    	} catch (ArgumentParsingException e) {
			Command.parsingException(e);
			return;
		} catch (Exception e) {
			out.println(e);
		}
    }
	
    /**
     * Prints the status of the controlled service.
     */
    public void transmissionStatus(String[] arguments, PrintStream out) {
        if (arguments.length != 1) {
            help("  ", out);
        } else {
            out.println(transmissionService_);
        }
    }

    /**
     * Invokes the <em>suspend</em> method on the controlled service.
     */
    public void transmissionSuspend(String[] arguments, PrintStream out) {
        if (arguments.length != 1) {
            help("  ", out);
        } else {
            transmissionService_.suspend();
        }
    }

    /**
     * Invokes the <em>setVerbosity</em> method on the controlled service.
     */
    public void transmissionVerbosity(String[] arguments, PrintStream out) {
        // Arguments after the level are ignored.
        if (arguments.length < 2) {
            help("  ", out);
        } else {
            // Starting at -1 means that a parse failure, or a negative level, leaves verbosity
            // unchanged.
            int level = -1;
            
            try {
                level = Integer.parseInt(arguments[1]);
            } catch (Exception e) {
                out.println("Could not parse verbosity level");
            }
            if (level >= 0) {
                transmissionService_.setVerbosity(level);
            }
        }
    }

}
