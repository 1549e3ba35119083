package com.ralnoro.spark.ep;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.pool.KryoFactory;
import com.esotericsoftware.kryo.pool.KryoPool;
import com.ralnoro.spark.ep.protocol.WrapperProtocol;

/**
 * KryoPoolManager instantiates a KryoPool for managing Kryo within EP.
 * A Kryo pool is used because Kryo is not a thread safe object.
 */

public class KryoPoolManager {

	private static volatile KryoPoolManager poolManager;
	private KryoPool kryoPool;

	public static KryoPool getPool() {

		// Double-checked locking; the field is volatile and set only after createPool so no thread
		// sees a manager without a pool.
		if (poolManager == null) {// check 1
			synchronized (KryoPoolManager.class) {
				if (poolManager == null) // check 2
				{
					// publish the manager only after its pool is created
					KryoPoolManager manager = new KryoPoolManager();
					manager.createPool();
					poolManager = manager;
				}
			}
		}

		return poolManager.kryoPool;
	}

	private KryoPoolManager() {

	}

	private void createPool() {

		KryoFactory factory = new KryoFactoryImpl();
		// Soft references let the garbage collector free idle Kryo instances when memory is short.
		kryoPool = new KryoPool.Builder(factory).softReferences().build();
	}

	private static class KryoFactoryImpl implements KryoFactory {

		public Kryo create() {

			// This class's own loader is used so Kryo can resolve the protocol classes when the
			// thread context loader differs.
			ClassLoader classLoader = getClass().getClassLoader();

			Kryo kryo = new Kryo();
            kryo.setClassLoader(classLoader);
            // Only the wrapper class is registered; other classes are written with their class
            // names.
            kryo.register(WrapperProtocol.class);
            
            return kryo;
		}
	}

}
