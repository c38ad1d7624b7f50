/*
 * Maps names (MIME flavours or class names) to XSLT source files and hands out Transformers
 * compiled from them, caching one compiled Templates per name. The file map comes from the system
 * XsltFactoryConfig defaults, from a given config, or from a caller's map, and it is exposed read
 * and write through the Map interface. The put, putAll and remove methods drop the cached template
 * of any key whose file they replace or remove, so the next transformer request recompiles it.
 * Templates are compiled on first request by a TransformerFactory that is itself created on first
 * use.
 */
package com.renletro.utils.data.mime.xml;

import com.jclark.xsl.trax.TransformerFactoryImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

public class XsltFactory implements Map<String, File> {
  /**
   * Holds entries only for names already requested through createXsltTranformer, under the same
   * keys as sourceXSLT.
   */
  private Map<String, Templates> xsltTemplates = new ConcurrentHashMap<String, Templates>();
  /**
   * Every constructor replaces this initial map with the supplied or configured one and uses it
   * directly, so clear, put and remove change that map itself.
   */
  private Map<String, File> sourceXSLT = new ConcurrentHashMap<>();
  private TransformerFactory transFact;
  
  public static final String XSLT_MIME_INSTRUCTION = "xslt";
  
  public XsltFactory() {
    super();
    this.sourceXSLT = XsltFactoryConfig.getSystemDefaults().getXsltMimes();
  }

  
  public XsltFactory(XsltFactoryConfig configuration) {
    super();
    this.sourceXSLT = configuration.getXsltMimes();
  }
  
  
  public XsltFactory(Map<String, File> supportedXsltMimes) {
    super();
    this.sourceXSLT = supportedXsltMimes;
  }

  
  /**
   * Returns a copy, so later changes to the factory do not affect the returned list.
   */
  public Collection<String> listSupportedMimes() {
    return new ArrayList<String>(this.sourceXSLT.keySet());
  }
  
  public Collection<File> listXsltFiles() {
    return new ArrayList<File>(this.sourceXSLT.values());
  }
  
  /**
   * Returns null for an unmapped name rather than throwing. Each call builds a new Transformer
   * from the cached Templates, and the stylesheet is compiled only on the first call for that
   * name.
   */
  public Transformer createXsltTranformer(String mime) throws TransformerConfigurationException {
    File source = this.sourceXSLT.get(mime);
    if (null == source) {
      return null; // no XSLT translation available for the requested MIME type.
    }
    Templates template = this.xsltTemplates.get(mime);
    if (null==template) {
      template = createTemplate(mime, source);
    }
    return template.newTransformer();
  }
  
  private Templates createTemplate(String mime, File source) throws TransformerConfigurationException {
    // A compile error throws TransformerConfigurationException before the put, so nothing is
    // cached and the next call retries.
    Templates compiled = getTransFact().newTemplates(new StreamSource(source));
    this.xsltTemplates.put(mime, compiled);
    return compiled;
  }
  
  private TransformerFactory getTransFact() {
    if (null==this.transFact) {
      // Instantiates the jclark TransformerFactoryImpl directly, not through
      // TransformerFactory.newInstance.
      this.transFact = new TransformerFactoryImpl();
    }
    return transFact;
  }

  @Override
  public void clear() {
    this.sourceXSLT.clear();
    this.xsltTemplates.clear();
  }

  @Override
  public boolean containsKey(Object key) {
    return this.sourceXSLT.containsKey(key);
  }
  

  @Override
  public boolean containsValue(Object value) {
    // Also accepts compiled Templates and checks them against the cache; other types are always
    // false.
    if (value instanceof File) {
      return this.sourceXSLT.containsValue(value);
    }
    else if (value instanceof Templates){
      return this.xsltTemplates.containsValue(value);
    }
    
    // ignore every other value type
    
    return false;
  }

  @Override
  public Set<Entry<String, File>> entrySet() {
    // Read-only view: removing entries or calling setValue through it throws
    // UnsupportedOperationException.
    return Collections.unmodifiableMap(this.sourceXSLT).entrySet();
  }

  @Override
  public File get(Object key) {
    return this.sourceXSLT.get(key);
  }

  @Override
  public boolean isEmpty() {
    return this.sourceXSLT.isEmpty();
  }

  @Override
  public Set<String> keySet() {
    return Collections.unmodifiableSet(this.sourceXSLT.keySet());
  }

  @Override
  public File put(String key, File value) {
    // For example, after put("html", a) and a transformer request, put("html", b) returns a and
    // drops the cached template, so the next request compiles b. For a new key there is no
    // template to drop.
    File removed = this.sourceXSLT.put(key, value);
    if (null != removed) {
      this.xsltTemplates.remove(key); // remove any related template as it may be referencing the removed file.
    }
    
    return removed;
  }

  @Override
  public void putAll(Map<? extends String, ? extends File> m) {
    for (Map.Entry<? extends String, ? extends File> entry: m.entrySet()) {
      // Applies the same invalidation rule as put, entry by entry.
      if (null != this.sourceXSLT.put(entry.getKey(), entry.getValue())) {
        this.xsltTemplates.remove(entry.getKey()); // remove any related template as it may be referencing the removed file.
      }
    }
  }

  @Override
  public File remove(Object key) {
    File removed = this.sourceXSLT.remove(key);
    if (null != removed) {
      this.xsltTemplates.remove(key); // remove any related template as it may be referencing the removed file.
      
      return removed;
    }
    
    return null; // remove is null also when an object id untracked. Only when we where tracking the id/key do we need to do maintenance.
  }

  @Override
  public int size() {
    return this.sourceXSLT.size();
  }

  @Override
  public Collection<File> values() {
    return Collections.unmodifiableCollection(this.sourceXSLT.values());
  }
}
