package com.ralnoro.spark.ep;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.pool.KryoPool;
import com.ralnoro.spark.ep.protocol.Protocol;
import com.ralnoro.spark.ep.protocol.WrapperProtocol;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 
 * KryoContext regulates Kryo message processing on each socket at the 
 * SAS Embedded Process Spark server side. 
 * 
 *
 */
public class KryoContext {

	/**
	 * One context per socket, keyed by the socket hash code; entries of closed sockets are
	 * removed on the next lookup.
	 */
	private static final HashMap<String, KryoContext> _KRYO_CONTEXT_PER_SOCKET = new HashMap<String, KryoContext>(2);
	private final KryoPool kryoPool = KryoPoolManager.getPool();
	private Input kryoIn;
	private Output kryoOut;
	private Socket socket;

	/**
	 * 
	 * Finds a registered KryoContext in a pool
	 * which services a socket. If none found, a new
	 * KryoContext will be created and services that socket. 
	 * 
	 * @param socket (EP task as a client).
	 * @return KryoContext.
	 */
	static KryoContext getOrCreateKryoContextPerSocket(Socket socket) throws IOException {

		// The map is a plain HashMap, so all lookups and inserts must hold this lock.
		synchronized(_KRYO_CONTEXT_PER_SOCKET) {
		    removeClosedSockets();
		    String key = "KRYO_CTXT" + socket.hashCode();

		    KryoContext kryoContext = _KRYO_CONTEXT_PER_SOCKET.get(key);

		    if (kryoContext == null || kryoContext.socket != socket) {
			    kryoContext = new KryoContext();
			    kryoContext.socket = socket;
			    kryoContext.kryoIn = new Input(socket.getInputStream());
			    kryoContext.kryoOut = new Output(socket.getOutputStream());

			    _KRYO_CONTEXT_PER_SOCKET.put(key, kryoContext);
		    }

		    return kryoContext;
		}
	}

	private KryoContext() {

	}

	private static void removeClosedSockets() {
		Iterator<KryoContext> it = _KRYO_CONTEXT_PER_SOCKET.values().iterator();
		while (it.hasNext()) {
			if (it.next().socket.isClosed())
				it.remove();
		}
	}

	Protocol readInnerProtocolObject() {

		Protocol innerProtocol = null;

		Kryo kryo = kryoPool.borrow();

		// Kryo is borrowed per message; if readObject throws, the instance is not released.
		WrapperProtocol wrapperProtocol = kryo.readObject(kryoIn, WrapperProtocol.class);
		if (wrapperProtocol != null)
			innerProtocol = wrapperProtocol.getInnerProtocol();

		kryoPool.release(kryo);

		return innerProtocol;
	}

	/**
	 * Synchronized so that writes from several threads on one socket do not interleave their
	 * bytes.
	 */
	synchronized void writeInnerProtocolObject(Protocol innerProtocol) {

		Kryo kryo = kryoPool.borrow();

		WrapperProtocol wrapperProtocol = new WrapperProtocol();
		wrapperProtocol.setInnerProtocol(innerProtocol);

		kryo.writeObject(kryoOut, wrapperProtocol);
		// Flushed after every message so the peer gets it at once and does not wait on a full
		// buffer.
		kryoOut.flush();

		kryoPool.release(kryo);
	}

}
