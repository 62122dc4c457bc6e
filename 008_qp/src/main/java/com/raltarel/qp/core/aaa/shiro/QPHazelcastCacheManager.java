package com.raltarel.qp.core.aaa.shiro;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.IMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.util.Destroyable;

/**
 * {@link CacheManager} implementation used by Shiro that uses Map instances defined in Hazelcast configuration file. It
 * is generated automatically Hazelcast bundle upon first call to {@link Hazelcast#getMap(String)}
 */
public class QPHazelcastCacheManager implements CacheManager,Destroyable {

	/**
	 * Every call wraps the Hazelcast map of that name in a new cache object, so two caches
	 * returned for the same name do not share a local fallback map.
	 */
	public <K, V> Cache<K, V> getCache(String cacheName) throws CacheException {
		IMap map = Hazelcast.getMap(cacheName);
		return new QPHazelcastCache<K,V>(map);
	}

	/**
	 * Reads check the node-local fallback map first, then the distributed map; the local map
	 * exists only while it holds entries.
	 */
	private class QPHazelcastCache<K, V>  implements Cache<K, V> {
		private HashMap<K, V> nonSerializable;

		QPHazelcastCache(IMap map){
			this.cache = map;
		}

		public V get(K k) throws CacheException {
			if(nonSerializable != null){
				V v = (V) getLocalCache().get(k);
				if(v != null ){
					return v;
				}
			}
			return (V) cache.get(k);
		}

		/**
		 * A workaround is done to be able to store non-serializable object in a hazelcast cache. When serialization
		 * error occurs when trying to store a non-serializable object in hazelcast i.e. a exception will be thrown a
		 * local HashMap will be used instead of the hazelcast cache
		 * @param k
		 * @param v
		 */
		public V put(K k, V v) throws CacheException{
			try {
				return  (V)cache.put(k, v);
			} catch (Exception nse) {
				// Any exception from the distributed put, not only a serialization failure, sends
				// the entry to this node-local map instead.
				return (V)getLocalCache().put(k, v);
			}
		}

		public V remove(K k) throws CacheException {
			V v = (V) cache.remove(k);
			if(nonSerializable != null){
				v = (V) getLocalCache().remove(k);
				// Dropping the emptied map lets get skip the local lookup again.
				if (getLocalCache().size() == 0) {
					nonSerializable = null;
				}
			}
			return v;
		}

		public void clear() throws CacheException {
			cache.clear();
			if(nonSerializable != null){
				nonSerializable.clear();
				nonSerializable = null;
			}
		}

		public int size() {
			return cache.size();
		}

		public Set<K> keys() {
			return cache.keySet();
		}

		public Collection<V> values() {
			Collection<V> vs = cache.values();
			if (nonSerializable != null) {
				vs.addAll((Collection<V>) getLocalCache().values());
			}
			return vs;
		}
		/**
		 * Created on first use; remove and clear reset it to null.
		 */
		private Map getLocalCache() {
			if (nonSerializable == null) {
				nonSerializable = new HashMap<K, V>();
			}
			return nonSerializable;
		}
		private IMap cache;


	}

	/**
	 * Shuts down every Hazelcast instance in this JVM, not only the maps this manager handed out.
	 */
	public void destroy() throws Exception {		
		Hazelcast.shutdownAll();		
	}

}
