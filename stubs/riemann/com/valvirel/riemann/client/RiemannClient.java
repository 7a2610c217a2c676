/*
 * Replacement for the Riemann client library (not served by the package registry): a TCP client
 * speaking Riemann's framing (4-byte big-endian length, then a protobuf Msg).
 */
package com.valvirel.riemann.client;

import com.google.protobuf.CodedInputStream;
import com.valvirel.riemann.Proto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

/**
 * A TCP connection to a Riemann server.
 */
public class RiemannClient
{
	private static final int CONNECT_TIMEOUT_MS = 5000;

	private final Resolver resolver;
	private Socket socket;
	private DataOutputStream out;
	private DataInputStream in;

	RiemannClient(final Resolver resolver)
	{
		this.resolver = resolver;
	}

	public static RiemannClient tcp(final String host, final int port)
	{
		return new RiemannClient(new CachingResolver(new InetSocketAddress(host, port)));
	}

	public synchronized void connect() throws IOException
	{
		final Socket newSocket = new Socket();
		newSocket.connect(resolver.resolve(), CONNECT_TIMEOUT_MS);
		newSocket.setSoTimeout(CONNECT_TIMEOUT_MS);
		socket = newSocket;
		out = new DataOutputStream(newSocket.getOutputStream());
		in = new DataInputStream(newSocket.getInputStream());
	}

	public synchronized boolean isConnected()
	{
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	public synchronized void disconnect() throws IOException
	{
		if (socket != null)
		{
			socket.close();
		}
	}

	/**
	 * Sends the events in one message and waits for the server's answer.
	 */
	public synchronized void sendEvents(final List<Proto.Event> events) throws IOException
	{
		// Unlike the public Riemann Java client, whose sendEvents returns a promise of the
		// server's reply, this one blocks until the reply arrives and throws an IOException when
		// the reply's ok field is false or absent.
		if (!isConnected())
		{
			throw new IOException("Not connected");
		}
		try
		{
			final byte[] message = Proto.encodeMsg(events);
			out.writeInt(message.length);
			out.write(message);
			out.flush();
			final byte[] reply = new byte[in.readInt()];
			in.readFully(reply);
			checkReply(reply);
		}
		catch (final IOException e)
		{
			socket.close();
			throw e;
		}
	}

	private static void checkReply(final byte[] reply) throws IOException
	{
		final CodedInputStream input = CodedInputStream.newInstance(reply);
		boolean ok = false;
		String error = null;
		for (int tag = input.readTag(); tag != 0; tag = input.readTag())
		{
			if (tag >>> 3 == 2)
			{
				ok = input.readBool();
			}
			else if (tag >>> 3 == 3)
			{
				error = input.readString();
			}
			else
			{
				input.skipField(tag);
			}
		}
		if (!ok)
		{
			throw new IOException("Riemann server refused the events: " + error);
		}
	}
}
