/*
 * Adds IP multicast to the UDP socket: the underlying socket is a MulticastSocket, and group
 * membership is joined, left and refreshed through it. Both joinGroup forms remember the group and
 * the optional interface address, so joinAgain can repeat the last join. When the join named an
 * interface address, receiveBytes drops datagrams sent from that address as this node's own echoes
 * and records when one was last seen. Before each send, sendBytes then calls checkLastEcho, which
 * rejoins once echoes have been missing longer than echoThreshold_ and the last join is older than
 * joinThreshold_.
 */
package casa.dodwan.net;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Time;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;

/**
 * 	In DoDwAn, MulticastInetSocket extends InetSocket.
 *  At the moment, it simply wraps java.net.MulticastSocket methods.
 *  
 *  Keeps track of last echo on multicast channel for adaptive re-join()
 *  
 */
public class MulticastInetSocket<DOCTYPE> 
extends InetSocket<DOCTYPE>
{
	// ----------------------------------
	
	private int IPTOS_RELIABILITY = 0x04;
	private int IPTOS_THROUGHPUT  = 0x08;
	private int IPTOS_LOWDELAY    = 0x10;

    /**
     * Group and interface from the last joinGroup call; ifAddress_ stays null after a
     * default-interface join, which turns off both echo filtering and echo checks.
     */
    InetAddress mcastAddress_= null, ifAddress_= null;
    /**
     * Millisecond timestamps, both started at construction, so no rejoin can happen before the
     * thresholds first elapse.
     */
    private long lastEcho_ = 0, lastJoin_ = 0;
    private long echoThreshold_=0, joinThreshold_=0; 
 
    /**
     * The implicit super() runs InetSocket's empty constructor, so this constructor must do its
     * own init.
     */
    public MulticastInetSocket
    (InetSocketAddress localSocketAddress,
     InetSocketAddress remoteSocketAddress,
     Bufferizer<DOCTYPE> bufferizer) 
    throws Exception 
    {
    	if (verbosity.isEnabled())
    		System.out.println("MulticastInetSocket(" + localSocketAddress + ", " + remoteSocketAddress + ", " + bufferizer + ")");
    	
        init( localSocketAddress, remoteSocketAddress, bufferizer);

        long now = Time.currentTimeMillis();
        lastEcho_ =  now; lastJoin_ =  now;
        
        // announce_period is scaled by 1000 to milliseconds; for example, 10 gives echoThreshold_
        // = 1000 * (long)12.5 = 12000 and joinThreshold_ = 10000, the cast truncating before the
        // scaling.
        echoThreshold_ = 1000*((long)(1.25*DodwanEnvironment.getInstance().announce_period));
        joinThreshold_ = 1000*DodwanEnvironment.getInstance().announce_period;
        
 		Logger.log("socket", "cookie=" + cookie_ + ",echoThreshold=" + echoThreshold_ + ",joinThreshold=" + joinThreshold_);
 		}
 
    
    // --- handy methods to have around ---

     public InetAddress getInterface() 
    throws Exception
    { 
        return ((MulticastSocket)socket_).getInterface(); 
    }
     
   public NetworkInterface getNetworkInterface() 
    throws Exception
    { 
        return ((MulticastSocket)socket_).getNetworkInterface(); 
    }
 
  
    /**
     * Unlike InetSocket's private init, this one creates a MulticastSocket, and every cast to
     * MulticastSocket in this class relies on that.
     */
    public void init
    (
     InetSocketAddress localSocketAddress,
     InetSocketAddress remoteSocketAddress,
     Bufferizer<DOCTYPE> bufferizer ) throws Exception {
        bufferizer_ = bufferizer;
        localSocketAddress_ = localSocketAddress;
        remoteSocketAddress_ = remoteSocketAddress;

        socket_ = new MulticastSocket(localSocketAddress_);
    }

    /**receiveBytes without *my* echos*/
    protected byte[] receiveBytes()
    throws IOException
    {
    	boolean echo = true;
    	byte[] result= null;
    	
    	do
    	{
    		// A cookie error from the parent propagates and ends the loop with an exception.
    		result= super.receiveBytes();

    		// With ifAddress_ null, equals returns false, so the first packet received is
    		// accepted.
    		echo= lastRcvAddress_.equals(ifAddress_);
    		
    		// if we joinGroup via an interface address
    		if(ifAddress_ != null && echo)
    		{
    			// Each discarded echo counts as evidence that group membership still works.
    			long now = Time.currentTimeMillis();
    			lastEcho_= now;
    		}
    	}
    	while(echo);
    	
    	return result;
     }

    /** sends the bytes and checks last echo time*/
    protected void sendBytes(byte[] buffer, int offset, int length)
     throws IOException
    {
      	 // Echo checks apply only after an interface-specific join, since only then are echoes
      	 // detected.
      	 if(ifAddress_ != null) checkLastEcho();
    	
    	super.sendBytes(buffer, offset, length);
    	
     }

    // if we have not received our own packet for some time, chances are we are no longer
    // part of the multicast group. So we join() again to "refresh" group membership.
    private void checkLastEcho() 
    {
    	long now= Time.currentTimeMillis();
    	
    	// A rejoin needs both limits passed: with 12000 and 10000 ms thresholds, 15 s without an
    	// echo but a join 8 s ago still returns here.
    	if(now - lastEcho_<echoThreshold_) return;
    	if(now - lastJoin_<joinThreshold_) return;
    	
    	Logger.log("socket", "Last echo was " + ((now - lastEcho_)/1000) + " seconds ago...");
    	Logger.log("socket", "Attempting to join multicast group again");
    	
    	// A failed rejoin is ignored, and the packet is still sent by sendBytes.
    	try{ joinAgain(); } catch(Exception e){} 
    }
    	
    public void joinGroup(InetAddress mcastAddress)
     throws Exception
    {
    	if (verbosity.isEnabled())
    		System.out.println("MulticastInetSocket.joinGroup(" + mcastAddress + ")");
    	
    	// save address in case we need to join again
    	 mcastAddress_= mcastAddress;
    	// leave the second address null, we use the MulticastSocket join that
    	// will join the group on default interface
    	 ifAddress_= null; 
    	 
    	Logger.log("socket", "join " + mcastAddress);
    	// lastJoin_ is set before the join call, so even a join that throws delays the next rejoin
    	// by joinThreshold_.
    	lastJoin_ = Time.currentTimeMillis();
        ((MulticastSocket)socket_).joinGroup(mcastAddress);
    }

    public void joinGroup(InetAddress mcastAddress, InetAddress ifAddress)
     throws Exception
    {
    	if (verbosity.isEnabled())
    		System.out.println("MulticastInetSocket.joinGroup(" + mcastAddress + ", " + ifAddress + ")");
    	
    	// save address in case we need to join again
    	 mcastAddress_= mcastAddress;
    	 ifAddress_= ifAddress;
    	 
    	Logger.log("socket", "join " + mcastAddress + " on interface " + ifAddress);

        // An unknown interface address ends the call without joining or touching lastJoin_, but
        // both addresses stay saved for joinAgain.
        NetworkInterface nif= NetworkInterface.getByInetAddress(ifAddress);
        if(nif==null)
        {
        	Logger.log("socket", "interface " + ifAddress +
        			" does not exist");
        	return;
        }

        lastJoin_ = Time.currentTimeMillis();
        ((MulticastSocket) socket_).joinGroup
        (new InetSocketAddress(mcastAddress, 0), nif);
    }

    /**
     * Repeats whichever joinGroup form was used last; does nothing before any join.
     */
    public void joinAgain()
    throws Exception
    {
    	if (verbosity.isEnabled())
    		System.out.println("MulticastInetSocket.joinAgain()");
    	
    	// joinGroup must have been called *once* to use joinAgain
    	if(mcastAddress_ == null) return;
    	
    	if(ifAddress_ == null)
    		joinGroup(mcastAddress_);
    	else
    		joinGroup(mcastAddress_, ifAddress_);
    }

    /**
     * Leaving does not clear mcastAddress_, so a later checkLastEcho can still rejoin the group.
     */
    public void leaveGroup(InetAddress mcastAddress)
     throws Exception
    {
    	if (verbosity.isEnabled())
    		System.out.println("MulticastInetSocket.leaveGroup(" + mcastAddress + ")");
        ((MulticastSocket)socket_).leaveGroup(mcastAddress);
    }

    public void leaveGroup(SocketAddress mcastAddress, NetworkInterface netIf)
     throws Exception
    {
    	if (verbosity.isEnabled())
    		System.out.println("MulticastInetSocket.leaveGroup(" + mcastAddress + ", "+ netIf + ")");
        ((MulticastSocket)socket_).leaveGroup(mcastAddress, netIf);
    }

    public void setNetworkInterface(NetworkInterface iface)
    throws Exception
    { 
        ((MulticastSocket)socket_).setNetworkInterface(iface); 
    }
    
    public void setInterface(InetAddress inf) 
    throws Exception
    { 
        ((MulticastSocket)socket_).setInterface(inf); 
    }

    /**
     * An IOException is printed, and the TTL stays as it was.
     */
    public void setTTL(int ttl)
    {
        try{
           ((MulticastSocket)socket_).setTimeToLive(ttl);
        }
        catch(IOException e){
          e.printStackTrace();
        }
    }

    /**
     * Returns 0 if the query fails, the same value InetSocket reports.
     */
    public int getTTL()
    {
        int ttl=0;
        try{ 
           ttl=((MulticastSocket)socket_).getTimeToLive();
        }
        catch(IOException e){
            e.printStackTrace();
        }
        
        return ttl;
    }

    public String toString()
    {

        String result= 

            "MulticastInetSocket(" +    "localSocket= " + localSocketAddress_  +
                            ", remoteSocket= " + remoteSocketAddress_ + ")";

        return result;
     }

};
