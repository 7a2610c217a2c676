/*
 * Stand-in for a Riemann monitoring server: accepts Riemann TCP frames (4-byte big-endian length,
 * then a protobuf Msg) on a loopback port, decodes the events, logs one line per event and
 * answers ok. Used by the example service and the tests in place of the real server.
 */
package com.calvitro.stubs;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RiemannServerStandIn implements AutoCloseable
{
	private static final Logger LOG = LoggerFactory.getLogger(RiemannServerStandIn.class);

	private final ServerSocket serverSocket;
	private final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();

	public RiemannServerStandIn(final int port) throws IOException
	{
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		final Thread acceptor = new Thread(this::acceptLoop, "riemann-stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
		LOG.info("Riemann stand-in listening on {}", getPort());
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	/** The events received so far, each as its decoded fields. */
	public List<Map<String, Object>> getEvents()
	{
		return events;
	}

	private void acceptLoop()
	{
		while (!serverSocket.isClosed())
		{
			try
			{
				final Socket socket = serverSocket.accept();
				final Thread reader = new Thread(() -> serve(socket), "riemann-stand-in-connection");
				reader.setDaemon(true);
				reader.start();
			}
			catch (final IOException e)
			{
				LOG.debug("Riemann stand-in stopped accepting", e);
			}
		}
	}

	private void serve(final Socket socket)
	{
		try (Socket s = socket;
				DataInputStream in = new DataInputStream(s.getInputStream());
				DataOutputStream out = new DataOutputStream(s.getOutputStream()))
		{
			while (true)
			{
				final byte[] message = new byte[in.readInt()];
				in.readFully(message);
				final CodedInputStream msg = CodedInputStream.newInstance(message);
				for (int tag = msg.readTag(); tag != 0; tag = msg.readTag())
				{
					if (tag >>> 3 == 6)
					{
						final Map<String, Object> event = decodeEvent(msg.readByteArray());
						LOG.info("Riemann stand-in received event {}", event);
						events.add(event);
					}
					else
					{
						msg.skipField(tag);
					}
				}
				final ByteArrayOutputStream reply = new ByteArrayOutputStream();
				final CodedOutputStream replyOut = CodedOutputStream.newInstance(reply);
				replyOut.writeBool(2, true);
				replyOut.flush();
				out.writeInt(reply.size());
				reply.writeTo(out);
				out.flush();
			}
		}
		catch (final EOFException e)
		{
			LOG.debug("Riemann client closed the connection");
		}
		catch (final IOException e)
		{
			LOG.warn("Riemann stand-in connection failed", e);
		}
	}

	private static Map<String, Object> decodeEvent(final byte[] bytes) throws IOException
	{
		final Map<String, Object> event = new LinkedHashMap<>();
		final CodedInputStream in = CodedInputStream.newInstance(bytes);
		for (int tag = in.readTag(); tag != 0; tag = in.readTag())
		{
			switch (tag >>> 3)
			{
				case 1: event.put("time", in.readInt64()); break;
				case 2: event.put("state", in.readString()); break;
				case 3: event.put("service", in.readString()); break;
				case 4: event.put("host", in.readString()); break;
				case 5: event.put("description", in.readString()); break;
				case 7: event.merge("tags", in.readString(), (a, b) -> a + "," + b); break;
				case 9:
					final CodedInputStream attribute = CodedInputStream.newInstance(in.readByteArray());
					String key = null;
					for (int t = attribute.readTag(); t != 0; t = attribute.readTag())
					{
						if (t >>> 3 == 1)
						{
							key = attribute.readString();
						}
						else if (t >>> 3 == 2)
						{
							event.put("attribute." + key, attribute.readString());
						}
						else
						{
							attribute.skipField(t);
						}
					}
					break;
				case 14: event.put("metric", in.readDouble()); break;
				// Other event fields, such as ttl and the integer or float metric, are skipped
				// here, whereas a real Riemann server keeps them on the event.
				default: in.skipField(tag);
			}
		}
		return event;
	}

	@Override
	public void close() throws IOException
	{
		serverSocket.close();
	}
}
