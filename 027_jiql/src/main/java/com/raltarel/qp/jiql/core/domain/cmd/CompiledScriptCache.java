package com.raltarel.qp.jiql.core.domain.cmd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Transient;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache for precompiled scripts. It is used by the dynamic commands and events.
 */
public class CompiledScriptCache {
	@Transient
	private static final Logger log = LoggerFactory.getLogger(CompiledScriptCache.class);

	/**
	 * Counts every lookup. It only drives the debug line, written on every 100th call, e.g. at
	 * 100, 200, 300.
	 */
	private static int scriptCounter = 0;

	/**
	 * Caches/retrieves a compiled handler for a given implementation
	 *
	 * @param type
	 *            the type of handler
	 * @param key
	 *            the key used to identify script
	 * @param engine
	 *            an instance of the script engine which corresponds to a given
	 *            handler implementation
	 * @param scriptImplementation
	 *            the script implementation
	 * @return a precompiled script
	 * @throws Exception
	 *             if script compilation fails
	 */
	public static CompiledScript getCompiledScript(HandlerType type, Integer key, ScriptEngine engine,
			String scriptImplementation) throws Exception {

		scriptCounter++;
		if (scriptCounter % 100 == 0) {
			log.debug("scriptcounter at: " + scriptCounter);
		}

		// Lock-free read first, since most calls hit the cache.
		CompiledScript script = compiledScriptCache.get(key);
		if (script != null)
			return script;

		// Re-check under the lock so two threads that both missed the same key compile it only
		// once.
		synchronized (compiledScriptCache) {
			script = compiledScriptCache.get(key);
			if (script != null)
				return script;

			// The engine must implement Compilable, or the cast throws ClassCastException. Scripts
			// are keyed by id alone; type is used only for logging.
			script = compileScript(type, key, (Compilable) engine, scriptImplementation);
		}
		return script;
	}

	/**
	 * Compiles the script and stores it in the cache under the given key.
	 * 
	 * @param type
	 * @param key
	 * @param engine
	 * @param scriptImplementation
	 * @return the compiled script
	 * @throws ScriptException
	 */
	public static CompiledScript compileScript(HandlerType type, Integer key, Compilable engine,
			String scriptImplementation) throws ScriptException {
		if (log.isDebugEnabled()) {
			log.debug("Compiling script for type [{}], id=[{}] ", type.toString(), key);
		}
		Compilable scriptEngine = engine;
		// If compilation throws, nothing is stored and the next call retries.
		CompiledScript script = scriptEngine.compile(scriptImplementation);
		// Overwrites any script already held under this key.
		compiledScriptCache.put(key, script);
		return script;
	}

	/**
	 * Cleans up the script cache.
	 */
	public static void cleanScriptCache() {
		synchronized (compiledScriptCache) {
			if (log.isDebugEnabled()) {
				log.debug("Cleaning compiled script cache.");
			}
			compiledScriptCache.clear();
		}
	}

	public static void removeCachedScript(Integer key) {
		synchronized (compiledScriptCache) {
			// Removing an absent key does nothing, not even the log line.
			if (compiledScriptCache.containsKey(key)) {
				if (log.isDebugEnabled()) {
					log.debug("Removing compiled script: " + key);
				}
				compiledScriptCache.remove(key);
			}
		}
	}

	private static Map<Integer, CompiledScript> compiledScriptCache = new ConcurrentHashMap<>();

}
