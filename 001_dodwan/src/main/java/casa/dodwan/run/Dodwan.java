/*
 * Builds a node from the DodwanEnvironment settings. It opens a multicast or unicast socket
 * depending on the remote address, wraps that socket in a TransmissionService and sets a
 * forwarding protocol if one is named. It then builds the cache, pub/sub and send/receive services
 * and adds them to the transmission dispatcher as sinks. enable() and suspend() go through the
 * services in opposite orders. doWait() and doNotify() form a reusable wait-for-signal pair, and
 * main() serves a console on standard input.
 */
package casa.dodwan.run;

import casa.dodwan.cache.CacheService;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.forwarding.MPRSRProtocol;
import casa.dodwan.forwarding.MPRSRProtocolV2;
import casa.dodwan.message.Message;
import casa.dodwan.message.MessageBufferizer;
import casa.dodwan.net.InetSocket;
import casa.dodwan.net.MulticastInetSocket;
import casa.dodwan.pubsub.PubSubService;
import casa.dodwan.sendreceive.SendReceiveService;
import casa.dodwan.transmission.TransmissionService;
import casa.dodwan.util.Console;
import casa.dodwan.util.SystemEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A DoDWAN node, built from the settings (configuration/dodwan.conf).
 */
public class Dodwan
{
	public TransmissionService transmissionService;
	public CacheService cacheService;
	public PubSubService pubSubService;
	public SendReceiveService sendReceiveService;

	private boolean notified_ = false;

	/**
	 * Builds the node and its services, enabled and resumed: announces start at once.
	 */
	public Dodwan() throws Exception
	{
		DodwanEnvironment env = DodwanEnvironment.getInstance();
		// Set before any service is built, because the forwarding protocols below are given this
		// host.
		SystemEnvironment.host = env.host;

		// Only a port is given, so the socket binds the wildcard address.
		InetSocketAddress local = new InetSocketAddress(env.local_port);
		InetSocketAddress remote = new InetSocketAddress(env.remote_address, env.remote_port);
		InetSocket<Message> socket;
		// For a multicast group, the socket joins the group (on the named interface when one is
		// set) and gets the configured TTL. Any other address gets a plain unicast socket.
		if (remote.getAddress().isMulticastAddress())
		{
			MulticastInetSocket<Message> msocket = new MulticastInetSocket<Message>(local, remote, new MessageBufferizer());
			if (env.network_interface == null) msocket.joinGroup(remote.getAddress());
			else msocket.joinGroup(remote.getAddress(), InetAddress.getByName(env.network_interface));
			msocket.setTTL(env.ttl);
			socket = msocket;
		}
		else
		{
			socket = new InetSocket<Message>(local, remote, new MessageBufferizer());
		}

		transmissionService = new TransmissionService(socket);
		// An unrecognised name only prints a notice and sets nothing. A null name is skipped
		// silently.
		if ("MPRSRProtocol".equals(env.forwarding_protocol))
			transmissionService.setProtocol(new MPRSRProtocol(SystemEnvironment.host));
		else if ("MPRSRProtocolV2".equals(env.forwarding_protocol))
			transmissionService.setProtocol(new MPRSRProtocolV2(SystemEnvironment.host));
		else if (env.forwarding_protocol != null)
			System.out.println("Dodwan: unknown forwarding protocol " + env.forwarding_protocol + ", none is used");

		cacheService = new CacheService(transmissionService, env.cache_dir == null ? null : new File(env.cache_dir));
		pubSubService = new PubSubService(cacheService);
		// Send/receive output goes through the transmission's suspendable local output sink, not
		// straight to the socket.
		sendReceiveService = new SendReceiveService(transmissionService.suspendableLocalOutputSink);
		// The dispatcher writes to sinks in the order they were added, so each element reaches the
		// cache first, then pub/sub, then send/receive.
		transmissionService.dispatcher.addSink(cacheService);
		transmissionService.dispatcher.addSink(pubSubService);
		transmissionService.dispatcher.addSink(sendReceiveService);
		// Called only after every sink is registered, so nothing arrives half-wired.
		enable();
	}

	public boolean isSuspended()
	{
		// The node counts as suspended exactly when its transmission service is.
		return transmissionService.isSuspended();
	}

	/**
	 * Enables and resumes every service, the transmission first.
	 */
	public void enable()
	{
		transmissionService.enable();
		transmissionService.resume();
		cacheService.enable();
		cacheService.resume();
		pubSubService.enable();
		pubSubService.resume();
		sendReceiveService.enable();
		sendReceiveService.resume();
	}

	/**
	 * Suspends every service, the transmission last, so the cache's suspending announce still goes
	 * out.
	 */
	public void suspend()
	{
		sendReceiveService.suspend();
		pubSubService.suspend();
		cacheService.suspend();
		transmissionService.suspend();
	}

	/**
	 * Blocks until doNotify() is called.
	 */
	synchronized
	public void doWait()
	{
		// Looping on the flag guards against spurious wakeups. An interrupt returns early, without
		// any notification having happened.
		while (!notified_)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
		// Clearing the flag makes the next doWait() block again. If doNotify() comes first, the
		// following doWait() returns at once and then clears the flag.
		notified_ = false;
	}

	synchronized
	public void doNotify()
	{
		notified_ = true;
		// Wakes every waiter, but the first one to get the lock clears the flag, so the others
		// loop back into wait().
		notifyAll();
	}

	/**
	 * Runs the node's console on the standard input until "quit", then suspends the node.
	 */
	public static void main(String[] args) throws Exception
	{
		Dodwan dodwan = new Dodwan();
		Console console = new Console();
		// A console line such as "t x" is sent as "x" to the transmission console. Send/receive
		// has no sub-console.
		console.addSubConsole("t", "[t]ransmission", dodwan.transmissionService.console());
		console.addSubConsole("ca", "[ca]che", dodwan.cacheService.console());
		console.addSubConsole("ps", "[ps]", dodwan.pubSubService.console());
		console.quitAllowed(true);
		System.out.println("DoDWAN node " + SystemEnvironment.host + " (type h for help)");
		// Returns at end of input or on "quit", because quit is allowed above.
		console.loop(new BufferedReader(new InputStreamReader(System.in)), System.out);
		dodwan.suspend();
	}
}
