/*
 * Sends and receives objects as single UDP datagrams between a fixed local address and a fixed
 * remote address, turning objects into bytes and back through the supplied Bufferizer. write
 * serializes a value and hands the bytes to sendBytes, which puts one cookie byte in front and
 * sends the datagram to the remote address. read gets bytes from receiveBytes, which blocks for
 * one datagram, rejects it unless its first byte is the cookie, strips that byte, and then
 * deserializes the rest. Each successful send or accepted receive records the peer address and
 * time in fields that subclasses inspect.
 */
package casa.dodwan.net;

import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.DataBufferizer;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Socket;
import casa.dodwan.util.Time;
import casa.dodwan.util.Verbosity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * 	In DoDwAn, InetSocket implements casa.dodwan.util.Socket. At the
 * 	moment, it simply wraps java.net.DatagramSocket methods.
 * 
 */
public class InetSocket<DOCTYPE> implements Socket<DOCTYPE>
{
	// --------------------------------------------------------------------------------
	//
	public static final int MAX_BUFFER_SIZE = 65507;
	/**
	 * Size of the fresh buffer allocated for every incoming and outgoing packet; the outgoing one
	 * must also hold the extra cookie byte.
	 */
	protected int bufSize_ = MAX_BUFFER_SIZE;

	/**
	 * Bound to the local address in init; close releases it.
	 */
	protected DatagramSocket		socket_;
	/**
	 * Replaced by a new packet on each receive or send, so these only keep the latest one.
	 */
	protected	DatagramPacket		inPacket_,
			  						outPacket_;
	protected InetSocketAddress	localSocketAddress_,
								 remoteSocketAddress_;
	protected Bufferizer<DOCTYPE>	bufferizer_;

	/**
	 * Set after each send that returns without exception; the lastRcv fields below are set after
	 * each accepted receive.
	 */
	protected InetAddress lastSndAddress_= null;
	protected long lastSndTime_= 0;

	protected InetAddress lastRcvAddress_= null;
	protected long lastRcvTime_= 0;

	//
	//--------------------------------------------------------------------------------
	//a "cookie" to "sanity-check" our packets
	//packets that do not start with it are rejected
	protected static byte cookie_= (byte) 104;

	/**
	 * verbosity.toggle() to turn on debug messages
	 */
	public Verbosity verbosity= new Verbosity();


	//
	//--------------------------------------------------------------------------------
	//

	protected InetSocket() {};

	/**
	 * Delegates to the private init, so the socket is bound before the constructor returns; a
	 * binding failure propagates as an exception.
	 */
	public InetSocket(InetSocketAddress localSocketAddress,
					  InetSocketAddress remoteSocketAddress,
					  Bufferizer<DOCTYPE> bufferizer)
	throws Exception
	{
		if(verbosity.isEnabled())
			System.out.println("InetSocket(" + 
				localSocketAddress  + ", " +
				remoteSocketAddress + ", " +
				bufferizer + ")");

		init(localSocketAddress,
			 remoteSocketAddress,
			 bufferizer);

		Logger.log("socket", "cookie=" + cookie_);
	}

	//
	//--------------------------------------------------------------------------------
	// Methods from casa.dodwan.util.Socket<DOCTYPE>
	//--------------------------------------------------------------------------------
	//

	public void close()
	throws Exception
	{ socket_.close(); }

	private void init(InetSocketAddress localSocketAddress,
					  InetSocketAddress remoteSocketAddress,
					  Bufferizer<DOCTYPE> bufferizer)
	throws Exception
	{
		bufferizer_	= bufferizer;

		localSocketAddress_	= localSocketAddress;
		remoteSocketAddress_	= remoteSocketAddress;

		socket_	= new DatagramSocket(localSocketAddress_);
	}


	public InetSocketAddress localSocketAddress()
	{ return localSocketAddress_; }


	/**
	 * Blocks until a datagram with a valid cookie arrives; a deserialization error is printed and
	 * rethrown, so callers get either a value or an exception.
	 */
	public DOCTYPE read()
	throws Exception
	{
		byte[] buffer= receiveBytes();
		DOCTYPE value= null;

		try
		{ value= bufferizer_.fromBuffer(buffer, 0, buffer.length);}
		catch(Exception e)
		{
			System.out.println("InetSocket.read(): " + 
					"extraction from buffer failed");
			throw e;
		}

		if(verbosity.isEnabled())
			System.out.println("InetSocket.read('" + value + "')");

		return value;
	}


	protected byte[] receiveBytes()
	throws IOException
	{
		// A new buffer for each call keeps every returned array independent of later receives.
		inPacket_= new DatagramPacket(new byte[bufSize_], bufSize_);

		socket_.receive(inPacket_);

		int nbBytes = inPacket_.getLength();
		int offset  = inPacket_.getOffset();

		byte[] data = inPacket_.getData();

		// A datagram from any sender whose first byte differs makes this call throw instead of
		// waiting for the next datagram.
		if(data[0] != cookie_)
		{
			System.out.println("InetSocket.receiveBytes():" + 
			" invalid cookie rcvd from " + inPacket_.getSocketAddress());
			throw new IOException("Invalid cookie");
		}

		//copyBuffer in zero and skip cookie
		byte[] result= new byte[nbBytes - 1];
		// Example: a 10-byte datagram yields a 9-byte result copied from data[offset + 1] onward.
		DataBufferizer.copyBuffer(data, offset + 1, result, 0, nbBytes - 1);

		// Recorded only for packets that passed the cookie check.
		lastRcvAddress_= inPacket_.getAddress();
		lastRcvTime_= Time.currentTimeMillis();

		if(verbosity.isEnabled())
			System.out.println("InetSocket.receiveBytes() from "
					+ inPacket_.getSocketAddress());

		return result;
	}


	public InetSocketAddress remoteSocketAddress()
	{ return remoteSocketAddress_; }


	/**
	 * Serializes into a scratch array of MAX_BUFFER_SIZE; toBuffer returns the number of bytes
	 * used, and only those are sent.
	 */
	public void write(DOCTYPE value)
	throws Exception
	{
		if(verbosity.isEnabled())
			System.out.println("InetSocket.write('" + value + "')");

		byte[] buffer   = new byte[MAX_BUFFER_SIZE];
		int	 length   = bufferizer_.toBuffer(value, buffer, 0);

		// Send failures stop here: they are printed only when verbosity is enabled and are not
		// passed to the caller.
		try { sendBytes(buffer, 0, length); }
		catch(Exception e)
		{
			if(verbosity.isEnabled())
				System.out.println("  Failed\n" + e);
		}
	}

	protected void sendBytes(byte[] buffer, int offset, int length)
	throws IOException
	{
		if(verbosity.isEnabled())
			System.out.println("InetSocket.sendBytes(" + buffer  + ", " +
								offset + ", " + length	+ ")");

		try
		{
			// The payload goes after a leading cookie byte, so the datagram is length + 1 bytes;
			// for example, 100 serialized bytes leave as 101.
			outPacket_= new DatagramPacket(new byte[bufSize_], bufSize_);

			outPacket_.setAddress(remoteSocketAddress_.getAddress());
			outPacket_.setPort   (remoteSocketAddress_.getPort());

			byte[] data = outPacket_.getData();

			data[0]= cookie_;
			DataBufferizer.copyBuffer(buffer, offset, data, 1, length);
			outPacket_.setLength(length + 1);

			socket_.send(outPacket_);

			lastSndAddress_ = outPacket_.getAddress();
			lastSndTime_ = Time.currentTimeMillis();
		}
		catch(IOException e)
		{
			if(verbosity.isEnabled())
				System.out.println("InetSocket: could not send packet");
			throw e;
		}

		if(verbosity.isEnabled())
			System.out.println("InetSocket... packet= " + outPacket_);
	}


	/**
	 * This socket has no TTL control: it reports 0 and setTTL ignores its argument;
	 * MulticastInetSocket overrides both.
	 */
	public int getTTL()
	{
		return 0;
	}

	public void setTTL(int ttl)
	{
		return;
	}

	public String toString()
	{
		String result= 

			"InetSocket(" +	"localSocket= " + localSocketAddress_  +
							", remoteSocket= " + remoteSocketAddress_ + ")";

		return result;
	}

};
