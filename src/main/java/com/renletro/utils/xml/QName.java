package com.renletro.utils.xml;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.text.Strings;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Interned name of an XML element or attribute. Instances come from a shared cache keyed by full
 * name. Equality and hash use only the full name, so instances with the same prefix and name
 * compare equal whatever namespace is set.
 */
public class QName {

  /** Any prefix set for this XML namespace */
  public static final String OPTION_NAMESPACE_PREFIX = SystemContext.getOptionName( QName.class, "namespace.prefix" );

  /** Any namespace url set for this XML namespace */
  public static final String OPTION_NAMESPACE_URL = SystemContext.getOptionName( QName.class, "namespace.url" );

  /** The namespace used by the library classes for their XML representation by default 
   * (can be overridden globally at the system configuration level) */
  public static final String DEFAULT_NAMESPACE_VALUE = "exampleco";
  /**
   * Used when the configuration sets no namespace URL.
   */
  public static final String DEFAULT_NAMESPACE_URL = "http://www.xmlns-default.example/";

  /* cached default namespace */
  private static String defaultPrefix;
  private static String defaultNamespace;

  /** utility cache object */
  private static ConcurrentHashMap<String,QName> cache = new ConcurrentHashMap<String,QName>();

  private static final String COLON = ":";

  /*
   * static initializer to configure the default namespace and URL value if set up
   */
  static {
    // see if we have a property for a namespace to use
    Configuration config = SystemContext.get().loadConfiguration( QName.class );
    // Read once, when the class loads. Later configuration changes are not seen by
    // getDefaultPrefix or getDefaultNamespace.
    defaultPrefix = config.getProperty( OPTION_NAMESPACE_PREFIX, DEFAULT_NAMESPACE_VALUE );
    defaultNamespace = config.getProperty( OPTION_NAMESPACE_URL, DEFAULT_NAMESPACE_URL );
  }

  /**
   * Configured default name space URL. Defaults to DEFAULT_NAMESPACE_URL    
   * @return the defaultNamespace
   */
  public static String getDefaultNamespace() {
    return QName.defaultNamespace;
  }

  /**
   * Configured default name space prefix. Defaults to DEFAULT_NAMESPACE_VALUE    
   * @return the defaultPrefix
   */
  public static String getDefaultPrefix() {
    return QName.defaultPrefix;
  }

  /**
   * Get a QName with no prefix and undefined namespace, (usually meaning a default namespace)
   * @param elementName the unqualified, simple name of an element or attribute, not including 
   * any prefix
   * @return the QName
   */
  public static QName getQName( final String elementName ) {
    // ConcurrentHashMap rejects null keys, so a null elementName throws NullPointerException here.
    // The lookup key is the bare name, so a prefixed QName with the same local name is never
    // returned.
    QName cached = QName.cache.get( elementName );

    if ( null == cached ) {
      cached = new QName( elementName );
      // Lookup and insert are not one atomic step. Two threads may each build an instance and the
      // later put wins, but both instances still compare equal.
      QName.cache.put( cached.fullName, cached );
    }

    return cached;
  }

  /**
   * Get or create a QName with the given prefix value. The namespace value is undefined 
   * unless set by the caller.
   * @param elementName the unqualified, simple name of an element or attribute, not including 
   * any prefix
   * @param prefix preferred prefix for the given namespace
   * @return the QName
   */
  public static QName getQName( final String elementName, final String prefix ) {
    // A null prefix throws NullPointerException. An empty prefix is dropped, as in the
    // constructor, so the lookup key is then the bare name.
    QName cached = QName.cache.get( 0 == prefix.length() ? elementName : prefix.concat( COLON ).concat( elementName ) );

    if ( null == cached ) {
      cached = new QName( elementName, prefix );
      // Storing under fullName can replace an existing entry with the same full name.
      QName.cache.put( cached.fullName, cached );
    }

    return cached;
  }

  /**
   * Parse the element name, into its namespace declaration prefix and simple element name if present
   * @param element the XML element scoped and simple name
   * @return parsed QName
   */
  public static QName parse( final String element ) {
    // The cache is shared with getQName, so an instance created earlier for the same text is
    // returned, together with any namespace set on it.
    QName cached = QName.cache.get( element );

    if ( null == cached ) {
      final String[] split = Strings.splitPair( element, COLON ); 
      // A second part from splitPair means a prefix was found. The first part becomes the
      // prefix and the second the local name.
      if ( null != split[ 1 ] ) {
        cached = new QName( split[ 1 ], split[ 0 ] );
      } else {
        cached = new QName( element );
      }

      // add to parsed cache
      QName.cache.put( cached.fullName, cached );
    }

    return cached;
  }

  /** the full textual name */
  private String fullName;

  /** the short name */
  private String shortName;

  /** the namespace prefix this belongs to */
  private String prefix;

  /** The namespace for this QName */
  private String namespace;

  /**
   * Construct a QName without a prefix
   * @param elementName the simple name of the element
   */
  public QName( final String elementName ) {
    this.shortName = elementName;
    this.fullName = elementName;
  }

  /**
   * Construct a QName from the element name and prefix passed to this method
   * @param elementName the simple name of the element
   * @param namespacePrefix the prefix for the element, null or empty for none
   */
  public QName( final String elementName, final String namespacePrefix ) {
    this.shortName = elementName;
    // An empty prefix is stored as null, so fullName never starts with a colon.
    this.prefix = null == namespacePrefix || 0 == namespacePrefix.length() ? null : namespacePrefix;
    if ( null != this.prefix ) {
      this.fullName = this.prefix.concat( COLON ).concat( elementName );
    } else {
      this.fullName = elementName;
    }
  }

  /**
   * Construct a QName from the element name, prefix and namespace passed to this method
   * @param elementName the simple name of the element
   * @param namespacePrefix the prefix for the element, null or empty for none
   * @param namespace the namespace, null or empty for none
   */
  public QName( final String elementName, 
      final String namespacePrefix, final String namespace ) {
    this( elementName, namespacePrefix );
    this.namespace = null == namespace || 0 == namespace.length() ? null : namespace;
  }

  /**
   * The full qualified name, prefix:element
   * @return full name
   */
  public String getFullName() {
    return fullName;
  }

  /**
   * @return the namespace
   */
  public String getNamespace() {
    return namespace;
  }


  /**
   * @return the prefix
   */
  public String getPrefix() {
    return prefix;
  }

  /**
   * The simple name
   * @return the shortName
   */
  public String getShortName() {
    return shortName;
  }

  /**
   * (non-Javadoc)
   * @see java.lang.Object#equals
   */
  @Override
  public boolean equals( final Object compare ){

    if( compare == null || ! ( compare instanceof QName ) ) return false;
    final QName tmp = ( QName ) compare;
    // Prefix and namespace are not compared on their own; only the combined full name counts.
    return this.fullName.equals( tmp.fullName );

  }

  /**
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode(){

    return this.fullName.hashCode();
  }

  /**
   * (non-Javadoc)
   * @see java.lang.Object#toString
   */
  @Override
  public String toString(){

    return this.fullName;
  }

  /**
   * @return a fully qualified string, including the namespace definition
   */
  public String toFullyQualifiedString() {
    if ( null != this.namespace ) {
      final StringBuilder output = new StringBuilder( this.fullName );
      // With a namespace, the output is the full name followed by the namespace as a quoted
      // attribute, bound to the prefix if there is one. Without one, the result equals toString().
      output.append( null == this.prefix ? " xmlns='" : " xmlns:" + this.prefix + "='" );
      output.append( this.namespace );
      output.append( "'" );
      return output.toString();
    } else {
      return toString();
    }
  }

  /**
   * @param namespace the namespace to set
   */
  public void setNamespace( final String namespace ) {
    // Unlike the constructor, this keeps an empty string rather than turning it into null. Cached
    // instances are shared, so the change is seen by every holder of this instance.
    this.namespace = namespace;
  }

}
