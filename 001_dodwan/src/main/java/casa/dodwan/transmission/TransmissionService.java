package casa.dodwan.transmission;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.forwarding.ForwardingProtocol;
import casa.dodwan.message.Message;
import casa.dodwan.net.MulticastInetSocket;
import casa.dodwan.util.Console;
import casa.dodwan.util.Dispatcher;
import casa.dodwan.util.ListenableSink;
import casa.dodwan.util.Provider;
import casa.dodwan.util.Service;
import casa.dodwan.util.Sink;
import casa.dodwan.util.Socket;
import casa.dodwan.util.SuspendableSink;
import casa.dodwan.util.SystemEnvironment;

/**
 * A class representing the Transmission Service. 
 * Its role is to receive the document to transmit from the Send service
 * and sent it over the network (according to the chosen protocol).
 * Also, this service is responsible of handling incoming documents
 * (received from the network) and forward them.
 */
public class TransmissionService extends Service {

    /**
     * The console handling this service.
     */
    private Console console_ = null;
	public Dispatcher<Message> dispatcher;
	public SuspendableSink<Message> suspendableGlobalOutputSink;
	public ListenableSink<Message> listenableGlobalOutputSink;
	public SuspendableSink<Message> suspendableLocalOutputSink;
	public ListenableSink<Message> listenableLocalOutputSink;
	public SuspendableSink<Message> suspendableInputSink;
	public ListenableSink<Message> listenableInputSink;
	public Dispatcher<Message> loop;
	public ForwardingProtocol protocol = null;
	public Provider<Message> provider;
	public Socket<Message> socket;
	public Socket<Message> logger;
	
    /**
     * Constructor.
     * @param outS a <code>Socket&lt;Message&gt;</code>. A reference on the 
     * 			Transmission Service's outSocket. 
     * @throws Exception 
     */
    public TransmissionService(Sink<Message> outS) throws Exception {
    	
    	// When outS is not a Socket, socket stays null and is passed on to the MessageSocket as
    	// is.
    	if (outS instanceof Socket) {
    		try{
    			socket = (Socket<Message>)outS;
    		}
    		catch(Exception e){
    			System.out.println("TransmissionService(socket): arg is not a socket...");
    		}
    	}

		// Every network read and write goes through this wrapper, which handles echo and duplicate
		// filtering and stamping. Its history is bounded by 100 and 1000.
		logger = new MessageSocket(socket, SystemEnvironment.host, 100, 1000);

		// Sink for outgoing messages... fill in later
		listenableGlobalOutputSink  = new ListenableSink<Message>(logger);
		suspendableGlobalOutputSink = new SuspendableSink<Message>(listenableGlobalOutputSink, true);
		listenableLocalOutputSink   = new ListenableSink<Message>(suspendableGlobalOutputSink);
		suspendableLocalOutputSink  = new SuspendableSink<Message>(listenableLocalOutputSink, true);
		
		// Sink for incoming messages... fill in later
		dispatcher = new Dispatcher<Message>();
		// Incoming chain: suspendableInput -> listenableInput -> dispatcher.
		listenableInputSink   = new ListenableSink<Message>(dispatcher);
		suspendableInputSink  = new SuspendableSink<Message>(listenableInputSink, true);

		// Special Dispatcher that loops a message from output to input
		loop = new Dispatcher<Message>();
		// The output path is added first, then the dispatcher, so a looped message is offered to
		// the network and then delivered to local receivers without a network round trip.
		loop.addSink(suspendableLocalOutputSink);
		loop.addSink(dispatcher);
		
		// Provider for incoming messages from the Socket
		provider = new Provider<Message>(logger, suspendableInputSink);
		// The provider is enabled and resumed independently of this service. Pausing incoming
		// traffic is left to suspendableInputSink, not to stopping this thread.
		provider.enable();
		provider.resume();
		Thread thread = new Thread(provider, "TransmissionProvider");
		// Daemon, so the reader thread never keeps the JVM alive on its own.
		thread.setDaemon(true);
		thread.start();

    }

    /**
     * Returns the console used to control this service.
     */
    public Console console() {
        // Created once on first request and reused afterwards.
        if (console_ == null) {
            console_ = new TransmissionServiceConsole(this);
        }
        return console_;
    }

    /**
     * Disables this service.
     */
    public void disable() {
        if (verbosity.isEnabled()) {
            System.out.println("TransmissionService.disable()");
        }
        // The three suspendable sinks follow the service's enabled state, so disabling the service
        // also stops traffic in both directions.
        if (isEnabled()) {
            super.disable();
			suspendableGlobalOutputSink.disable();
			suspendableLocalOutputSink.disable();
			suspendableInputSink.disable();
		} else {
            if (verbosity.isEnabled()) {
                System.out.println("  Failure: this service is not enabled");
            }
        }
    }

    /**
     * Enables this service.
     */
    public void enable() {
        if (verbosity.isEnabled()) {
            System.out.println("TransmissionService.enable()");
        }
        if (!isEnabled()) {
			// The sinks are enabled before the service is marked enabled.
			suspendableGlobalOutputSink.enable();
			suspendableLocalOutputSink.enable();
			suspendableInputSink.enable();
            super.enable();
        } else {
            if (verbosity.isEnabled()) {
                System.out.println("  Failure: this service is aleady enabled");
            }
        }
    }

    /**
     * No longer initializes anything; only prints a warning.
     */
    public void initialize() throws Exception {
		//we don't initialize anything anymore...
		//these aspects should be handled by the Socket wrapped.
		System.out.println("TransmissionService.initialize(): WARNING! THIS METHOD IS NOW USELESS AND SHOULDN'T BE USED ANYMORE");
    }

    /**
     * Resumes this service.
     */
    public void resume() {
        if (verbosity.isEnabled()) {
            System.out.println("TransmissionService.resume()");
        }
        if (isEnabled()) {
            super.resume();
			suspendableGlobalOutputSink.resume();
			suspendableLocalOutputSink.resume();
			suspendableInputSink.resume();
			
			//If the Socket is using Multicast, we need to join the (previously joined) group again
			try{
				// A multicast socket rejoins its group on resume. Any failure is ignored so that
				// resume still completes.
				if(socket instanceof MulticastInetSocket) {
			    	((MulticastInetSocket)socket).joinAgain();
				}
			}
			catch(Exception e){
				//just in case
			}
        } else {
            if (verbosity.isEnabled()) {
                System.out.println("  Failure: this service is disabled");
            }
        }
    }

    /**
     * Inserts the protocol between the global output stage and the socket wrapper, and between the
     * provider and the input chain. nprot must not be null, and its sinks must already exist.
     */
    public void setProtocol(ForwardingProtocol nprot) {
    	protocol = nprot;
		protocol.outputSink.addSink(logger);
		listenableGlobalOutputSink.setSink(protocol.outputSink);
		protocol.inputSink.addSink(suspendableInputSink);
		provider.setSink(protocol.inputSink);
    }

    /**
     * Sets the level of verbosity.
     * @param nlevel the new level of verbosity (0 means quiet)
     */
    public void setVerbosity(int nlevel) {
        // Any non-zero level, including a negative one, turns on verbosity for the service and its
        // plumbing.
        switch (nlevel) {
            case 0: {
                verbosity.disable();
				suspendableGlobalOutputSink.verbosity.disable();
				suspendableInputSink.verbosity.disable();
				dispatcher.verbosity.disable();
				provider.verbosity.disable();
				loop.verbosity.disable();
                break;
            }
            default: {
				verbosity.enable();
				suspendableGlobalOutputSink.verbosity.enable();
				suspendableInputSink.verbosity.enable();
				dispatcher.verbosity.enable();
				provider.verbosity.enable();
				loop.verbosity.enable();
                break;
            }
        }
    }

    /**
     * Suspends this service.
     */
    public void suspend() {
        if (verbosity.isEnabled()) {
            System.out.println("TransmissionService.suspend()");
        }
        if (isEnabled()) {
            super.suspend();
			suspendableGlobalOutputSink.suspend();
			suspendableLocalOutputSink.suspend();
			suspendableInputSink.suspend();
        } else {
            if (verbosity.isEnabled()) {
                System.out.println("  Failure: this service is disabled");
            }
        }
    }

    /**
     * To String method.
     * @return a <code>String</code> containing the details of this service.
     */
    public String toString() {
        // isSuspended2 reports the global output sink, which can differ from the service's own
        // flag.
        return "TransmissionService" +
				"\n isEnabled: " + isEnabled() +
				"\n isSuspended2: " + suspendableGlobalOutputSink.isSuspended() +
				"\n isSuspended:" + isSuspended() +
				"\n threshold:" + DodwanEnvironment.getInstance().fragmentation_threshold +
				"\n delay:" + DodwanEnvironment.getInstance().inter_message_delay +
				"\n nhops: " + DodwanEnvironment.getInstance().ttl;
    }

}
