/*
 * Keeps a HashMap from classes to Serialiser instances, filled by the constructor with built-in
 * handlers and then with any class-to-serialiser pairs read from the configuration property named
 * by TYPE_SERIALISERS. Every Map method passes straight through to that inner HashMap, so put,
 * remove and clear change the lookup table of this instance itself. Construction order matters:
 * scalar serialisers are stored before initialiseArrays, which builds each array serialiser around
 * the element serialiser it reads from the cache at that moment. Custom pairs are added last, so
 * they replace a built-in entry for the same class. get() hands out one lazily built instance per
 * thread.
 */
package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.data.TimeInterval;
import com.renletro.utils.net.Subnet;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalTime;

/**
 * Used to map between classes and the Serialisers handling them. Custom mappings can be added through the system configuration.
 * <b>NOTE: This is not a serialisable object proper.</b>
 */
public class TypeMap implements Map<Class<?>, Serialiser>, Serializable {
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LogManager.getLogger(TypeMap.class);
	
	/**
	 * Name of the configuration property whose value is read as a map of class names to serialiser
	 * class names by initialiseCustom.
	 */
	public static final String TYPE_SERIALISERS = SystemContext.getOptionName(TypeMap.class,"serialisers");
	
	/**
	 * Per-thread cached instances.
	 */
	private static ThreadLocal<TypeMap>	formatterCache;

	static {
		SystemContext.get().getConfiguration( TypeMap.class );

		formatterCache = new ThreadLocal<TypeMap>();
	}
	
	/**
	 * Get a pre-intialised Map from the current thread. Will typically have cache effect if invoked reasonably frequently.
	 * 
	 * @return
	 */
	public static TypeMap get() {
		// The ThreadLocal gives each thread its own TypeMap, built on that thread's first call and
		// returned on every later call, so changes made through it (put, setGlobalEscape) are seen
		// only by that thread.
		TypeMap cached = formatterCache.get();
		
		if ( null == cached ) {
			cached = new TypeMap();
			formatterCache.set( cached );
		}
		return cached;
	}
	//
	// Instance
	//
	
	private HashMap<Class<?>, Serialiser>	cache;
	/**
	 * Last value given to setGlobalEscape, null until it is called; serialisers stored after that
	 * call do not receive it.
	 */
	private String globalEscape;
	

	public TypeMap() {
		super();
		this.cache = new HashMap<Class<?>, Serialiser>();
		
		// Exact-class fallback used when no more specific key matches; String types get a separate
		// plain Serialiser instance in initialiseStrings.
		this.cache.put( Object.class, new Serialiser() );
		this.cache.put( Boolean.class, new BooleanSerialiser() );
		this.cache.put( Byte.class, new ByteSerialiser() );
		this.cache.put( Number.class, new NumberSerialiser() );
		
		// These calls must come before initialiseArrays, which reads the Integer, Double, String,
		// Date and other entries with cache.get; run later, those array serialisers would be built
		// around null.
		initialiseIntegers();
		initialiseDecimal();
		initialiseStrings();
		initialiseDateTime();
		
		this.cache.put( Class.class, new ClassSerialiser() );
		this.cache.put( Character.class, new CharSerialiser() );

		// ToString.getWriter falls back to this key for any Iterable class with no exact entry,
		// and likewise to Object[] for arrays and Map for maps.
		this.cache.put( Iterable.class, new CollectionSerialiser() );
		this.cache.put( Subnet.class, new SubnetSerialiser() );
		initialiseArrays();
		
		this.cache.put( Map.class, new MapSerialiser() );
		
		// Runs last, so a configured pair such as Integer=SomeSerialiser overwrites the built-in
		// Integer entry.
		initialiseCustom();
	}

	private void initialiseCustom() {
		// Uses getClass(), so a subclass reads the configuration for its own class rather than for
		// TypeMap.
		Configuration config = SystemContext.get().getConfiguration(getClass());
		String mapOptions = config.getProperty(TYPE_SERIALISERS);
		// Only if there's anything to do...
		
		if(null != mapOptions && 0 != mapOptions.length()) {
			logger.info("Found Type serialisation options in SystemContext, processing...");
			try {
				@SuppressWarnings("unchecked")
				// Keys and values are read by this map's own String serialiser, since ToString's
				// defaults may still be under construction (they are a TypeMap themselves).
				Map<Object, Object> map = (Map<Object, Object>)new MapSerialiser(this.cache.get(String.class), this.cache.get(String.class)).fromString(mapOptions);
				// Each pair is handled on its own: a bad pair only logs a warning inside
				// initialiseCustom and the remaining pairs still load.
				for(Map.Entry<?, ?> entry : map.entrySet())
					initialiseCustom(entry.getKey().toString(), entry.getValue().toString());
			}
			catch(Exception warn) {
				// A failure parsing the whole option string leaves the built-in entries and any
				// pairs already added in place.
				logger.warn("Error loading Type Serialization options: " + warn, warn);
			}
			logger.info("Completed loading Type serialisation options from SystemContext");
		}
	}

	private void initialiseCustom( final String clazz, final String serialiserClazz ) {
		logger.info("Attempting to initialise Type serialisation options for class: " + clazz + " - using serialiser: " + serialiserClazz);
		
		try {
			// Both names are resolved by ClassSerialiser; if either comes back null the pair is
			// skipped without a warning.
			Class<?> type = (Class<?>)new ClassSerialiser().fromString(clazz);
			Class<?> serialiser = (Class<?>)new ClassSerialiser().fromString(serialiserClazz);
			
			if(null != type && null != serialiser) {
				// The serialiser class needs a public no-argument constructor; a missing
				// constructor, a failing constructor, or a class that is not a Serialiser is
				// caught below and only logged.
				Constructor<?> c = serialiser.getConstructor((Class[]) null);
				Serialiser custom = (Serialiser)c.newInstance((Object[]) null);
				this.cache.put( type, custom );
			}
		}
		catch(Exception warn) {
			logger.warn("Error loading Type Serialization options: " + clazz + "=" + serialiserClazz + " because:" + warn, warn);
		}
	}
	
	private void initialiseArrays() {
		this.cache.put( Object[].class, new ArraySerialiser() );
		// String arrays use the same shared plain Serialiser that String, StringBuffer and
		// StringBuilder map to.
		this.cache.put( String[].class, new ArraySerialiser(this.cache.get(String.class)));
		
		// Primitive arrays reuse the wrapper serialisers, so int[] elements are handled by the
		// IntegerSerialiser stored under Integer.class.
		this.cache.put( boolean[].class, new ArraySerialiser(this.cache.get(Boolean.class)));
		this.cache.put( int[].class, new ArraySerialiser(this.cache.get(Integer.class)));
		this.cache.put( byte[].class, new ArraySerialiser(this.cache.get(Byte.class)));
		this.cache.put( short[].class, new ArraySerialiser(this.cache.get(Short.class)));
		this.cache.put( long[].class, new ArraySerialiser(this.cache.get(Long.class)));
		this.cache.put( double[].class, new ArraySerialiser(this.cache.get(Double.class)));
		this.cache.put( float[].class, new ArraySerialiser(this.cache.get(Float.class)));
		this.cache.put( char[].class, new ArraySerialiser(this.cache.get(Character.class)));
		
		this.cache.put( Boolean[].class, new ArraySerialiser(this.cache.get(Boolean.class)));
		this.cache.put( Number[].class, new ArraySerialiser(this.cache.get(Number.class)));
		this.cache.put( Integer[].class, new ArraySerialiser(this.cache.get(Integer.class)));
		this.cache.put( Byte[].class, new ArraySerialiser(this.cache.get(Byte.class)));
		this.cache.put( Short[].class, new ArraySerialiser(this.cache.get(Short.class)));
		this.cache.put( Long[].class, new ArraySerialiser(this.cache.get(Long.class)));
		this.cache.put( Double[].class, new ArraySerialiser(this.cache.get(Double.class)));
		this.cache.put( Float[].class, new ArraySerialiser(this.cache.get(Float.class)));
		this.cache.put( Character[].class, new ArraySerialiser(this.cache.get(Character.class)));
		
		this.cache.put( Date[].class, new ArraySerialiser(this.cache.get(Date.class)));
		this.cache.put( Time[].class, new ArraySerialiser(this.cache.get(Time.class)));
		this.cache.put( Timestamp[].class, new ArraySerialiser(this.cache.get(Timestamp.class)));

		this.cache.put( Class[].class, new ArraySerialiser(this.cache.get(Class.class)));
		
		// Relies on Subnet being stored in the constructor before initialiseArrays is called.
		this.cache.put( Subnet[].class, new ArraySerialiser(this.cache.get(Subnet.class)));
	}

	private void initialiseDateTime() {
		// TimestampSerialiser reads its default format from configuration once, when its class is
		// first loaded.
		this.cache.put( Timestamp.class, new TimestampSerialiser() );
		this.cache.put( Time.class, new TimeSerialiser() );
		this.cache.put( Date.class, new DateSerialiser() );
		this.cache.put( DateTime.class, new DateTimeSerialiser() );
		this.cache.put( java.sql.Date.class, new SQLDateSerialiser() );
		this.cache.put( TimeInterval.class, new TimeIntervalSerialiser() );
		this.cache.put(LocalTime.class, new LocalTimeSerialiser());
	}

	private void initialiseStrings() {
		// One instance serves all three keys, so setting the escape through String.class also
		// changes the StringBuffer and StringBuilder entries.
		final Serialiser writer = new Serialiser();
		this.cache.put( String.class, writer );
		this.cache.put( StringBuffer.class, writer );
		this.cache.put( StringBuilder.class, writer );
	}

	private void initialiseDecimal() {
		this.cache.put( Float.class, new FloatSerialiser() );
		this.cache.put( Double.class, new DecimalSerialiser() );
		this.cache.put( BigDecimal.class, new BigDecimalSerialiser() );
	}

	private void initialiseIntegers() {
		this.cache.put( Short.class, new ShortSerialiser() );
		this.cache.put( Integer.class, new IntegerSerialiser() );
		this.cache.put( Long.class, new LongSerialiser() );
		// AtomicLong and AtomicInteger share the Long and Integer serialiser instances, so changes
		// to those entries apply to both keys.
		this.cache.put( AtomicLong.class, this.cache.get( Long.class ) );
		this.cache.put( AtomicInteger.class, this.cache.get( Integer.class ) );
		this.cache.put( BigInteger.class, new BigIntegerSerialiser() );
	}

	@Override
	public void clear() {
		this.cache.clear();
	}

	@Override
	public boolean containsKey( final Object key ) {
		return this.cache.containsKey( key );
	}

	@Override
	public boolean containsValue( final Object value ) {
		return this.cache.containsValue( value );
	}

	@Override
	public Set<java.util.Map.Entry<Class<?>, Serialiser>> entrySet() {
		return this.cache.entrySet();
	}

	@Override
	public Serialiser get( final Object key ) {
		return this.cache.get( key );
	}

	/**
	 * Returns a clone, so a caller can change its format or escape without affecting the shared
	 * entry; null when the exact key is absent, with no Iterable, array or Map fallback.
	 */
	public Serialiser getCopy( final Object key ) {
		Serialiser found = this.cache.get( key );
		if ( null != found ) {
			try {
				found = (Serialiser) found.clone();
			}
			catch ( CloneNotSupportedException wrap ) { throw new RenletroRuntimeException( "Unexpected failure cloning a Serialiser: " + found.getClass() + " " + wrap, wrap ); }
		}
		return found;
	}

	@Override
	public boolean isEmpty() {
		return this.cache.isEmpty();
	}

	@Override
	public Set<Class<?>> keySet() {
		return this.cache.keySet();
	}

	@Override
	public Serialiser put( final Class<?> key, final Serialiser value ) {
		// Keys are matched exactly, so an entry for a class is not used for its subclasses by get.
		return this.cache.put( key, value );
	}

	@Override
	public void putAll( final Map<? extends Class<?>, ? extends Serialiser> m ) {
		this.cache.putAll( m );
	}

	@Override
	public Serialiser remove( final Object key ) {
		return this.cache.remove( key );
	}

	@Override
	public int size() {
		return this.cache.size();
	}

	@Override
	public Collection<Serialiser> values() {
		return this.cache.values();
	}

	/**
	 * Set the global string escape. This applies to the String, Character, primitive wrapper, date/time and Class serialisers only.
	 * 
	 * @param escape
	 * @return
	 */
	public TypeMap setGlobalEscape( String escape ) {
		this.globalEscape = escape;
		// Each of these keys must still be present; after clear() or removing one of them this
		// call throws NullPointerException. Entries sharing an instance, such as StringBuilder or
		// AtomicLong, change too, while Number, BigDecimal, BigInteger, DateTime, java.sql.Date
		// and the array serialisers are not touched.
		this.cache.get(String.class).setEscape(escape);
		this.cache.get(Character.class).setEscape(escape);
		
		this.cache.get(Boolean.class).setEscape(escape);
		this.cache.get(Integer.class).setEscape(escape);
		this.cache.get(Byte.class).setEscape(escape);
		this.cache.get(Short.class).setEscape(escape);
		this.cache.get(Long.class).setEscape(escape);
		this.cache.get(Double.class).setEscape(escape);
		this.cache.get(Float.class).setEscape(escape);
		
		this.cache.get(Date.class).setEscape(escape);
		this.cache.get(Time.class).setEscape(escape);
		this.cache.get(Timestamp.class).setEscape(escape);
		
		this.cache.get(Class.class).setEscape(escape);
		
		return this;
	}

	/**
	 * Will return the set global escape string set or null no escaping string set.
	 * 
	 * @return
	 */
	public String getGlobalEscape() {
		return this.globalEscape;
	}
}
