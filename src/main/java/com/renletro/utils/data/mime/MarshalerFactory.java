package com.renletro.utils.data.mime;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.data.mime.html.HTMLMarshaler;
import com.renletro.utils.data.mime.xml.ToXMLMarshaler;
import com.renletro.utils.data.mime.xml.XsltFactory;
import com.renletro.utils.data.mime.xml.XsltFactoryConfig;
import com.renletro.utils.data.mime.xml.XsltMarshaler;
import com.renletro.utils.http.Headers;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.io.ParsingException;
import com.renletro.utils.json.ToJSON;
import com.renletro.utils.xml.ToXML;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.transform.TransformerConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A Marshaler Factory that uses {@link MarshalerDefinition} to manage
 * creating registered {@link Marshaler}'s for translating Java Objects
 * into text or binary streams.
 * <p>
 * The MarshalerFactory acts as a simple registry for locating appropriate
 * Marshallers to handle the semantics of translating Java Objects into byte
 * streams. MarshalerFactory uses {@link MarshalerDefinition} definitions to
 * evaluate the most appropriate marshaler to use in a given situation.
 * <p>
 * Typically the default MarshalerFactory, acessed using {@link #getDefault()},
 * is an auto preconfigured version from {@link #SYSTEM_CONFIG}.
 * <p>
 * Advanced and extended transformers can be added to the system or default contexts
 * using the {@link #add(MarshalerDefinition)} method.
 * <p>   
 * The default selection algorithm selects a possible {@link Marshaler} using the 
 * following sequence:
 * <ol>
 * <li>A registered Marshaller, registered using {@link #add(MarshalerDefinition)} or
 * as a {@link MarshalerDefinition} within the factory's configuration.</li>
 * <li>An XSLT based HTML Marshaler for HTML content types.</li>
 * <li>An XSLT Marshaler if an <code>xslt</code> option is supplied in the
 * content type and the class implements the {@link ToXML} interface.</li>
 * <li>An XML Marshaler that creates a standard XML document serialisation
 * for XML content types.</li>
 * <li>The default JSON Pojo Marshaller, if the class implements the 
 * {@link ToJSON} interface.</li>
 * </ol>
 * 
 * @see MIME
 *
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class MarshalerFactory {

	private static final Logger logger =  LogManager.getLogger(MarshalerFactory.class);
	
	public static final Configuration SYSTEM_CONFIG = SystemContext.get().loadConfiguration(MIME.class); 

	// Static initialisers run in textual order, so SYSTEM_CONFIG must stay declared above this
	// line. The no-argument constructor reads it, and would see null if the order were swapped.
	private static MarshalerFactory DEFAULT_FACTORY = new MarshalerFactory();

	/**
	 * Get the default MarshalerFactory, this will preload all system
	 * configuration from the default system configuration, loaded using
	 * {@link SystemContext#loadConfiguration(Class)}.
	 * @return MarshalerFactory
	 */
	public static synchronized MarshalerFactory getDefault() {
		// Every caller shares this one instance, so add() on it changes marshaler selection for
		// the whole process.
		return DEFAULT_FACTORY;
	}
	
	protected XsltFactory   xsltFactory;   // XSLT templates for XSL based Marshallers
	// Holds the collection given to the constructor, not a copy. add() mutates it, so the supplied
	// collection must be modifiable.
	protected Collection<MarshalerDefinition> store;   // Marshaller Definitions
	
	/**
	 * Load definitions from the default system configuration. 
	 */
	public MarshalerFactory() {
		this(new MarshalerConfiguration(SYSTEM_CONFIG),
		 	 new XsltFactoryConfig(XsltFactoryConfig.SYSTEM_CONFIG));		
	}
	
	/**
	 * Load definitions from the supplied system configuration. 
	 */
	public MarshalerFactory(Configuration config) {
		this(new MarshalerConfiguration(config), 
			 new XsltFactoryConfig(config));
	}

	/**
	 * Load definitions from the supplied system configuration. 
	 */
	public MarshalerFactory(Configuration marshalerConfig , Configuration xsltConfiguration) {
		this(new MarshalerConfiguration(marshalerConfig ), 
			 new XsltFactoryConfig(xsltConfiguration));
	}
	
	/**
	 * Create an MarshalerFactory from a given configuration. 
	 */
	public MarshalerFactory(MarshalerConfiguration config, XsltFactoryConfig  xsltFactoryConfig ) {
		this(config.createDefinitions(), new XsltFactory(xsltFactoryConfig));
	}

	public MarshalerFactory(MarshalerConfiguration config, XsltFactory xsltFactory) {
		this(config.createDefinitions(), xsltFactory);
	}
	
	public MarshalerFactory(Collection<MarshalerDefinition> marshalers, XsltFactory xsltFactory) {
		this.xsltFactory = xsltFactory;
		
		this.store = marshalers;
	}
	
	/**
	 * Find an appropriate marshaler based on the content type. This assumes
	 * that the default type, <code>Object</code> will be used.
	 */
	public Marshaler getMarshaler(String mimeType) throws MarshalerException { 
		return getMarshaler(mimeType, Object.class);
	}
	
	/**
	 * Find an appropriate marshaler for marshalling a specific <code>class</code>.
	 * This searches for the most specific marshaler available.<br>
	 * <p>Inheritence Rules: Handlers assigned to a specific class
	 * take precedance over handlers assigned to an objects ancestor. Handlers assigned to an Interface
	 * take precenance over those handlers supporting Object.class.</p>
	 */
	public Marshaler getMarshaler(String contentType, Class<?> clazz) throws MarshalerException { 
		// Parameters such as charset or xslt are stripped only for matching definitions. The HTML
		// and xslt checks below still use the full contentType.
		String mimeType = Headers.getMimeType(contentType); // extract the mimeType
		Marshaler found = null;
		Class<?> matched = null;
		
		// Look for any possible or explicity class support for the supplied class
		for(MarshalerDefinition def : store) {
			if(def.getMimeType().equals(mimeType)) {
				if(def.getSourceClass() == clazz) {
					return def.getMarshaler(); // got an exact match
				}
				
				if(def.getSourceClass() == Object.class && null == found) {
					found   = def.getMarshaler();
					matched = Object.class; //lower priority
					continue;
				}
				
				if(isClassSupported(def.getSourceClass(), clazz)) {
					// Any real match replaces the Object.class fallback, whatever order the two
					// definitions come in.
					if(null == matched || Object.class == matched) {
						found = def.getMarshaler();
						matched = def.getSourceClass();
					} else if(matched.isInterface() && !def.getSourceClass().isInterface() &&
							  Object.class != def.getSourceClass()) {
						// favour classes over interfaces
						found = def.getMarshaler();
						matched = def.getSourceClass();						
					} else if(matched.isAssignableFrom(def.getSourceClass())) { 
						// favour the more specific subclass
						found = def.getMarshaler();
						matched = def.getSourceClass();
					}										
				}
			}
		}

		// match found! return!
		if(null != found &&  
		   Object.class != matched) {
			return found; 
		}

		// HTML is tested before the xslt option, so text/html with an xslt option is handled by
		// getHtmlTransformer, not getXsltTransformer.
		if(MIME.TEXT_HTML.isContentType(contentType)) {
			return getHtmlTransformer(contentType, clazz);	
		} else if(null != Headers.getOptionValueFromHeader(contentType, "xslt")) {
			// If a magic XSLT header is provided, then use XSLT Marshallers
			Marshaler xslt = getXsltTransformer(contentType, clazz);
			return (null != xslt) ? xslt : found;
		} else if (MIME.APPLICATION_XML.isContentType(mimeType) ||
				   MIME.TEXT_XML.isContentType(mimeType)) {
			// Chosen for any class, whether or not it implements ToXML.
			return new ToXMLMarshaler(contentType);
		} else if(MIME.APPLICATION_JSON.isContentType(mimeType) && ToJSON.class.isAssignableFrom(clazz)) {
			return new ToJSONWrapper();
		}
		// May be null when nothing matched, so callers must handle a null marshaler.
		return found; 		
	}
	
	private boolean isClassSupported(Class<?> sourceClass, Class<?> clazz) {		
        return sourceClass.isAssignableFrom(clazz);
	}
	
	private Marshaler getHtmlTransformer(String contentType, Class<?> clazz) {
		// Stylesheet lookup order: an explicit xslt option, then a template keyed by the class's
		// full name, then the name from XsltFactoryConfig.getXMLName.
		String mimeOption = Headers.getXsltOptionFromHeader(contentType); 
		
		//Do we have an explicit XSLT transform for this class or interace?
		if(null == mimeOption || 0 == mimeOption.length()) {
			if(getXsltFactory().containsKey(clazz.getName())) {
				mimeOption = clazz.getName();
			} else {
				mimeOption = XsltFactoryConfig.getXMLName(clazz);
			}
		}
		
		if(null == mimeOption) {
			logger.warn("Cannot find a suitable XML->HTML XSLT Transformation for " +
					clazz +
					", check that a valid xslt.properties configuration is in the classpath");
			// getMarshaler returns this null straight to its caller.
			return null;
		}		
		
		try {
			return new HTMLMarshaler(mimeOption, getXsltFactory());
		} catch (TransformerConfigurationException e) {
			// This method declares no throws clause, so MarshalerException must be unchecked for
			// this to compile.
			throw new MarshalerException("XSLT parsing error occured when creating an HTMLMarshaler for " +
					clazz + ", caused by: " + e, e);
		}
	}
	
	private Marshaler getXsltTransformer(String contentType, Class<?> clazz) {
		// unsupported
		if(!ToXML.class.isAssignableFrom(clazz)) {
			return null;
		}
		
		String mimeOption = Headers.getXsltOptionFromHeader(contentType); 
		if(null == mimeOption || 0 == mimeOption.length()) {
			logger.warn("Cannot find a suitable Transformation for " +
					clazz +
					", check that a valid xslt.properties configuration is in the classpath");
			return null;
		}		
		
		try {
			return new XsltMarshaler(mimeOption, getXsltFactory());
		} catch (TransformerConfigurationException e) {
			throw new MarshalerException("XSLT parsing error occured when creating an XsltMarshaler for " +
					contentType + ", caused by: " + e, e);
		}
	}
	
	public XsltFactory getXsltFactory() {
		return xsltFactory;
	}
	
	// The built-in checks test the full contentType, while the definition loop compares only the
	// stripped MIME type.
	public boolean isMimeSupportedforClass(Class<?> clazz, String contentType) {
		String mimeType = Headers.getMimeType(contentType); // extract the mimeType
		
		// Is the content type an XML type and does the class support ToXML?
		if((MIME.APPLICATION_XML.isContentType(contentType) || 
		    MIME.TEXT_XML.isContentType(contentType)        )   &&   
		    ToXML.class.isAssignableFrom(clazz)) {
			// At minimum can use reflection to create
			// data representation
			return true;  
		} else if((MIME.TEXT_PLAIN.isContentType(contentType) ||
				   MIME.TEXT_CSV.isContentType(contentType)   ||
				   MIME.TEXT_CSS.isContentType(contentType)     ) &&
				   CharSequence.class.isAssignableFrom(clazz)) {
			return true;
		} else if(MIME.APPLICATION_JSON.isContentType(contentType)   && 
			ToJSON.class.isAssignableFrom(clazz)) {
			return true;
		}
		
		// Do we have a marshaler that can be  selected or applied?
		for(MarshalerDefinition def : store) {
			// Matching uses assignability alone, so an Object.class definition accepts every class
			// for its MIME type.
			if(def.getMimeType().equals(mimeType)&&
			   isClassSupported(def.getSourceClass(), clazz)) {
				return true;
			}  
		}

		return false;
	}
	
	// The object must not be null. An array or Iterable is judged by its first element only. An
	// empty one, or one with a null first element, is unsupported.
	public boolean isMimeSupportedforObject(Object object, String contentType) {

		if(isMimeSupportedforClass(object.getClass(), contentType)) {
			return true;
		}
		
		if(object.getClass().isArray()) {
			if(0 == Array.getLength(object)) {
				return false;
			}
			// Array.get boxes primitives, so for an int[] the check runs on Integer.
			Object item = Array.get(object, 0);
			if(null == item) {
				return false;
			}
			return isMimeSupportedforClass(item.getClass(), contentType);
		}
		
		if(object instanceof Iterable) {
			Iterator<?> itr = ((Iterable)object).iterator();
			Object element = itr.hasNext()? itr.next() : null;
			if(null == element) {
				return false;
			}
			return isMimeSupportedforClass(element.getClass(), contentType);
		}
		
		return false;
	}
	
	public boolean isSupportedMime(String contentType) {
		String mimeType = Headers.getMimeType(contentType); // extract the mimeType
		
		if((MIME.APPLICATION_XML.isContentType(contentType) || 
			MIME.TEXT_XML.isContentType(contentType)        )   ||
			MIME.TEXT_HTML.isContentType(contentType)) {
			return true;  // No magic uses reflection to create data representation
		}
		
		for(MarshalerDefinition def : store) {
			if(def.getMimeType().equals(mimeType)) {
				return true;
			}
		}
		
		return false;
	}
	
	// Builds a new set of the source classes of the definitions for the MIME type, so changing
	// the result leaves the store untouched.
	public Collection<Class<?>> listSupportedClasses(String mimeType) {
		HashSet<Class<?>> list = new HashSet<Class<?>>();
		
		for(MarshalerDefinition def : store) {
			if(def.getMimeType().equals(Headers.getMimeType(mimeType))) list.add(def.getSourceClass());
		}
		
		return list;	
	}
	
	public Collection<String> listSupportedMimeTypes() {
		HashSet<String> list = new HashSet<String>();
		
		for(MarshalerDefinition def : store) {
			list.add(def.getMimeType());
		}
		
		return list;	
	}

	// Replacement relies on MarshalerDefinition equality. A re-added definition moves to the end
	// of iteration order in ordered collections, which can change tie-breaking in getMarshaler.
	public MarshalerFactory add(MarshalerDefinition def) {
		if(store.contains(def)) {
			store.remove(def);
		}
		store.add(def);

		return this;	
	}
	
	// Marshal-only adapter for ToJSON objects. Each call asks the object for its own marshaler and
	// passes on any MIME flavour set on this wrapper.
	private class ToJSONWrapper implements Marshaler {
		private MIME flavour;

		public void setMIME(MIME flavour) {
			this.flavour = flavour;
		}
		
		public void setContentType(String flavour) {
			setMIME(MIME.fromString(flavour));
		}
		
		public void marshal(Object object, Writer writer) throws IOException,
				MarshalerException {
			if(object instanceof ToJSON) {
				ToJSON toJson = (ToJSON)object;
				// A fresh delegate per call means setMIME on it cannot leak into other objects or
				// calls.
				Marshaler delegate = toJson.createMarshaller();
				if(null != flavour) {
					delegate.setMIME(flavour);
				}		
				delegate.marshal(object, writer);
			} else {
				throw new MarshalerException("Object does not support 'ToJSON' and cannot be marshaled: " + object);
			}
		}
		
		public void marshal(Object object, OutputStream os) throws IOException,
				MarshalerException {
			if(object instanceof ToJSON) {
				ToJSON toJson = (ToJSON)object;
				Marshaler delegate = toJson.createMarshaller();
				if(null != flavour) {
					delegate.setMIME(flavour);
				}		
				delegate.marshal(object, os);
			} else {
				throw new MarshalerException("Object does not support 'ToJSON' and cannot be marshaled: " + object);
			}
		}
		
		public void marshal(Object object, OutputStream os, String characterSet) throws IOException, MarshalerException {
			if(object instanceof ToJSON) {
				ToJSON toJson = (ToJSON)object;
				Marshaler delegate = toJson.createMarshaller();
				if(null != flavour) {
					delegate.setMIME(flavour);
				}		
				delegate.marshal(object, os, characterSet);
			} else {
				throw new MarshalerException("Object does not support 'ToJSON' and cannot be marshaled: " + object);
			}
		}
		
		public Object unmarshal(InputStream is) throws IOException,
				MarshalerException {
			throw new ParsingException("Auto marshaling does not support Unmarshalling, define an explicit marshaller in mime.properties");
		}

		public Object unmarshal(InputStream is, String characterSet) throws IOException,
				MarshalerException {
			throw new ParsingException("Auto marshaling does not support Unmarshalling, define an explicit marshaller in mime.properties");
		}

		public Object unmarshal(Reader characterStream) throws IOException,
				MarshalerException {
			throw new ParsingException("Auto marshaling does not support Unmarshalling, define an explicit marshaller in mime.properties");
		}
		
		public boolean isUnmarshalingSupported() {
			return false;
		}

		public MIME getOutputMIME() {
			// With no flavour set, output is application/json, reported with a UTF-8 content type.
			return (null == flavour)  ?  MIME.APPLICATION_JSON : flavour;
		}
		
		public String getContentType() {
			return getOutputMIME().toUTF8ContentType();
		}
	}
	
}
