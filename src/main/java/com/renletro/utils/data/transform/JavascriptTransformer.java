/*
 * Wraps a user-supplied script body in a JavaScript function named transform(input), evaluates it
 * in a javax.script engine, then calls that function on each input and returns what it yields. The
 * script is stored as a property in the PropertySet, and initialise reads it back and re-evaluates
 * it, so both setScript and deserialisation go through initialise. The engine is transient; it is
 * built in the constructor and rebuilt in readObject before the script is evaluated again.
 * transform throws ScriptingException while no non-null script has been set.
 */
package com.renletro.utils.data.transform;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.Property;
import com.renletro.utils.PropertySet;
import com.renletro.utils.io.MapSerialiser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class JavascriptTransformer implements Transformer {
	private static final long serialVersionUID = 1L;

	public static final String NAME = "JavaScript";
	public static final String SCRIPT_PROPERTY_NAME = "script";
	public static final String SCRIPT_METHOD_NAME = "transform";
	public static final String SCRIPT_ENGINE_NAME = "JavaScript";
	/**
	 * For a body "return input * 2;" the evaluated source becomes "function transform(input)
	 * {return input * 2;};".
	 */
	private static final String SCRIPT_START = (new StringBuilder("function ")).append(SCRIPT_METHOD_NAME).append("(input) {").toString();
	private static final String SCRIPT_END = "};";
	
	
	/**
	 * Create a new variable of type ScriptEngine to handle JavaScript
	 * @return the JavaScript engine
	 */
	private static ScriptEngine createEngine() {
		ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
		ScriptEngine engine = scriptEngineManager.getEngineByName(SCRIPT_ENGINE_NAME);
		// getEngineByName returns null when no engine is registered under the name; the message
		// then lists the JVM vendor, versions and home to help diagnose the setup.
		if (null == engine) {
			Map<String, String> sys = new HashMap<String,String>(4);
			//standard defined System properties
			sys.put("java.vendor", System.getProperty("java.vendor"));
			sys.put("java.version", System.getProperty("java.version"));
			sys.put("java.vm.version", System.getProperty("java.vm.version"));
			sys.put("java.home", System.getProperty("java.home"));
			throw new RenletroRuntimeException("Scripting Engine not configured for the current JVM: " + MapSerialiser.createFromTemplate("{a=b,c=d}").toString(sys));
		}
		return engine;
	}
	
	private PropertySet properties = new PropertySet();
	private String script;
	private transient ScriptEngine engine;

	public JavascriptTransformer() {
		engine = createEngine();
	}

	/**
	 * The engine is transient, so it must be recreated before initialise(null) re-evaluates the
	 * deserialised script; the other order would call eval on a null engine.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		engine = createEngine();
		initialise(null);
	}


	public String asAlgebra(String variableName) {
		return (new StringBuilder("java-script").append('(').append(variableName).append(')').toString());
	}


	public void initialise(Iterable<com.renletro.utils.Property<?>> properties) {
		// A null argument keeps the current set and only re-reads and re-evaluates the stored
		// script, which is how setScript and readObject use it.
		if (null != properties) this.properties.addAll(properties);
		script = this.properties.getValue(SCRIPT_PROPERTY_NAME, String.class);
		// A null script skips evaluation, so later calls to transform fail until a script is set.
		if (script != null) {
			try {
				engine.eval((new StringBuilder(SCRIPT_START).append(script).append(SCRIPT_END).toString()));
			} catch (ScriptException e) {
				throw new ScriptingException(script, "Error during javascript execution", e);
			}
		}
	}


	public JavascriptTransformer setScript(String javascript) {
		// The old entry is removed first so that getValue in initialise sees only the new script.
		properties.remove(SCRIPT_PROPERTY_NAME);
		properties.add(SCRIPT_PROPERTY_NAME, javascript);
		initialise(null);
		return this;
	}


	public String getScript() {
		return script;
	}


	public Object transform(Object input) {
		if (script == null)
			throw new ScriptingException(script, "Javascript must be properly initialised with non null value.");
		// Collections go to the overload, so each element is passed to the script separately
		// rather than the collection as one value.
		if (input instanceof Collection)
			return transform((Collection<?>) input);
		
		try {
			return ((Invocable) engine).invokeFunction(SCRIPT_METHOD_NAME, new Object[] {
				input
			});
		} catch (ScriptException e) {
			throw new ScriptingException(script, "Error during javascript execution. Possibly wrong input data", e);
		} catch (NoSuchMethodException e) {
			throw new ScriptingException(script, (new StringBuilder("Can't find method ")).append(SCRIPT_METHOD_NAME).append("(input)")
					.append(". Check correctness of the script please").toString(), e);
		}
	}


	public Collection<?> transform(Collection<?> input) {
		int size;
		if (null == input || input.isEmpty())
			return input;
		size = input.size();
		// Null or empty input is returned as the same instance; otherwise a new list is built with
		// a third spare capacity.
		List<Object> transformed = new ArrayList<Object>(size + size / 3);
		Object object;
		// The update clause adds transform(object) after the body has fetched the next element, so
		// results keep the input order and nested collections recurse.
		for (Iterator<?> iterator = input.iterator(); iterator.hasNext(); transformed.add(transform(object)))
			object = iterator.next();

		return transformed;
	}


	public PropertySet getProperties() {
		return properties;
	}

}
