package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.xml.XMLReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides a String based serialisation/persistence utility allowing objects to be written out as string sequences, and parsed back from string sequences. <br/>
 * Writing and reading are delegated to the {@link Serialiser} registered for the object's type, instance specific handlers are consulted before the
 * application defaults.
 */
public class ToString extends Serialiser {
	private static final long serialVersionUID = 1L;

	/**
	 * Default Type Serialisers for this application, used when no instance specific handler exists for a type.
	 */
	public static  Map<Class<?>, Serialiser> DEFAULTS = new TypeMap();
	
	
	static {
		// Only the side effect of the call is used; the returned configuration is discarded.
		SystemContext.get().getConfiguration( ToString.class );
	}

	/**
	 * Get the default Serialiser currently set up for this type. 
	 *  
	 * @param forClass
	 * @return One of {@link ObjectWriter}, but may return other implementations depending on system configuration and initialisation by the user.
	 */
	public static Serialiser getDefaultWriter( Class<?> forClass ) {
		Serialiser handler = getWriter( forClass, DEFAULTS );
		// With no default for the type, the result is a new ObjectWriter inner instance of the
		// String default serialiser.
		return ( null == handler )?
			getDefaultWriter( String.class ).new ObjectWriter():
			handler;
	}
	
	/**
	 * Get the Serialiser currently set up for this type. This will return null if no handler is currently setup, {@link #getDefaultWriter(Class)} will always return some
	 * invoker.
	 * 
	 * @param forClass
	 * @param handlers
	 * @return
	 */
	public static Serialiser getWriter( Class<?> forClass, Map<Class<?>, Serialiser> handlers ) {
		// A null type, or a null or empty map, gives null, which lets callers fall through to the
		// next lookup.
		if ( ( null == forClass ) || ( null == handlers ) || handlers.isEmpty() ) {
			return null;
		}
		Serialiser handler = handlers.get( forClass );
		
		// An exact-type match wins. Otherwise the fallbacks apply in this order: Iterable, then
		// any array via Object[], then Map. A type that is both Iterable and Map gets the Iterable
		// handler.
		if (null == handler) {
			if (Iterable.class.isAssignableFrom( forClass ))
				handler = handlers.get( Iterable.class );
			else if (forClass.isArray()) {
				handler = handlers.get( Object[].class );
			}
			else if (Map.class.isAssignableFrom( forClass ))
				handler = handlers.get( Map.class );
		}
		
		return handler;
	}
	
	/**
	 * Instance specific handlers, consulted before the default mappings.
	 */
	private Map<Class<?>, Serialiser> localHandlers = Collections.emptyMap();

	public ToString() {
	}

	public ToString( final TypeMap overrides ) {
		// The given map is used as-is and receives later setWriter entries, unless it is empty, in
		// which case setWriter swaps in a new HashMap.
		this.localHandlers = overrides;
	}

	/**
	 * Set the handler ({@link Serialiser}) for the given type. If a handler exists, it will be replaced.
	 * 
	 * @param forClass
	 * @param handler
	 * @return This ToString instance.
	 */
	public Serialiser setWriter( final Class<?> forClass, final Serialiser handler ) {
		// The initial emptyMap rejects puts, so the first registration switches to a mutable map.
		if ( this.localHandlers.isEmpty() ) {
			this.localHandlers = new HashMap<Class<?>, Serialiser>(); 
		}
		
		localHandlers.put( forClass, handler );
		
		// Container serialisers resolve their element handlers through the local handlers
		if ( handler instanceof ArraySerialiser ) {
			ArraySerialiser writer = (ArraySerialiser) handler;
			// Container handlers get this instance's local map, so their element lookups see local
			// registrations.
			writer.setHandlers( this.localHandlers );
		}
		else if ( handler instanceof CollectionSerialiser ) {
			final CollectionSerialiser writer = (CollectionSerialiser) handler;
			writer.setHandlers( this.localHandlers );
		}
		else if ( handler instanceof MapSerialiser ) {
			final MapSerialiser writer = (MapSerialiser) handler;
			writer.setHandlers( this.localHandlers );
		}
		
		return this;
	}
	
	/**
	 * Will return the handler ({@link Serialiser}) for the given type. If no handler is defined then the default for the given type will be 
	 * used if it exists, otherwise a general Object writer will be used.
	 * @param forClass
	 * @return Serialiser
	 */
	public Serialiser getWriter( final Class<?> forClass ) {
		// Lookup order is local handlers with container fallbacks, then application defaults, then
		// a plain ObjectWriter.
		Serialiser handler = getWriter(forClass, localHandlers);
		if( null == handler ) {
			handler = getDefaultWriter(forClass);
		}
		
		return (null == handler)?
			new Serialiser(). new ObjectWriter():
			handler;
	}

	@Override
	protected boolean isSerializable( final Object data ) {
		return ( null != data );
	}
	
	@Override
	public void write( final Object data, final java.io.Writer output ) throws IOException {
		// data must be non-null; its runtime class selects the delegate.
		Serialiser delegate = getWriter( data.getClass() );
		if ( null != delegate ) {
			delegate.write( data, output );
		}
		// Always flushes, even when no delegate was found.
		output.flush();
	}

	@Override
	public StringBuilder write( final Object data, final StringBuilder out ) {
		Serialiser delegate = getWriter( data.getClass() );
		if ( null != delegate ) {
			delegate.write(data, out);
		}
		return out;
	}

	@Override
	public Object fromString( final String serialized ) {
		// Without a target type the text is read as a String.
		return fromString( serialized, String.class );
	}

	public Object fromString( final String serialized, final Class<?> clazz ) {
		// XMLReader types skip handler lookup and are parsed by a fresh instance of that class.
		if ( XMLReader.class.isAssignableFrom( clazz ) ) {
			return fromXMLString( serialized.trim(), clazz );
		}
		Serialiser delegate = getWriter( clazz );
		if ( null != delegate ) {
			return delegate.fromString( serialized );
		}
		return null;
	}
	
	/**
	 * Rehydrates an XML sequence with a new instance of the given XMLReader class. Will snip the XML down to the first start and last end brackets if
	 * it does not begin with one.
	 * @param serialized
	 * @param parserClazz
	 * @return
	 */
	private Object fromXMLString( String serialized, final Class<?> parserClazz ) {
		// strip any leading or trailing text outside the markup
		if ( !serialized.isEmpty() && serialized.charAt( 0 ) != '<' ) {
			// Keeps the first '<' through the last '>', so "text <a/> more" becomes "<a/>". With
			// no '<' the substring call throws StringIndexOutOfBoundsException.
			int start = serialized.indexOf( '<' ),
				end = serialized.lastIndexOf( '>' );
			serialized = serialized.substring( start, end + 1 );
		}
		
		try {
			// The reader class needs a public no-argument constructor. Construction or parse
			// failures are wrapped in RenletroRuntimeException.
			XMLReader<?> delegate = (XMLReader<?>) parserClazz.getConstructor( (Class<?>[]) null ).newInstance( (Object[]) null );
			return delegate.parse( new StringReader( serialized ) );
		}
		catch( Exception escalate ) {
			throw new RenletroRuntimeException( "Could not create XMLReader: " + parserClazz, escalate );
		}
	}


	
	/**
	 * Formats a given object using a temporary non-persistent reformat of the current serialiser, does not alter the 
	 * present Serialiser for this object type. Usually this is to allow for the ad-hoc formatting of various types of
	 * objects on the fly. The Serialiser is cloned with the format then applied.
	 * 
	 * @param data
	 * @param format
	 * @return
	 */
	public String toString( final Object data, final String format ) {
		Serialiser delegate = getWriter( data.getClass() );
		try {
			// Formats through a clone, so the registered handler keeps its own format.
			delegate = (Serialiser) delegate.clone();
			delegate.setFormat( format );
			return delegate.toString( data );
		}
		catch ( CloneNotSupportedException wrap ) { throw new RenletroRuntimeException( "Unexpected failure cloning a Serialiser: " + delegate.getClass() + " " + wrap, wrap ); }
	}
	
	/**
	 * Creates a deep copy of all local handlers old copies unaffected.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		ToString copy = new ToString();
		if ( null != localHandlers ) {
			// This is only a sizing hint and the map grows as entries are added. For example, 9
			// handlers start with capacity 3.
			copy.localHandlers = new HashMap<Class<?>, Serialiser>( localHandlers.size() / 3 );
			
			for ( Map.Entry<Class<?>, Serialiser> entry : localHandlers.entrySet() ) {
				// Each handler is cloned, so reformatting a handler in the copy leaves the
				// original's untouched.
				copy.localHandlers.put( entry.getKey(), (Serialiser)entry.getValue().clone() );
			}
		}
		copy.close = close;
		copy.format = format;
		copy.open = open;
		copy.nullSynonyms = nullSynonyms;
		return copy;
	}
}
