/*
 * Stand-in for James Clark's XT TrAX factory (com.jclark.xsl.trax.TransformerFactoryImpl),
 * which no package registry serves. XsltFactory creates this class by name; every call is
 * handed on to the JDK's own default TrAX factory, which does the real XSLT work.
 */
package com.jclark.xsl.trax;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;

public class TransformerFactoryImpl extends TransformerFactory {

  /**
   * Every call goes to the JDK's default TrAX factory, so transformations, features and attributes
   * behave as the JDK's XSLT processor does, not as XT's own engine would.
   */
  private final TransformerFactory delegate = TransformerFactory.newDefaultInstance();

  @Override
  public Transformer newTransformer(Source source) throws TransformerConfigurationException {
    return delegate.newTransformer(source);
  }

  @Override
  public Transformer newTransformer() throws TransformerConfigurationException {
    return delegate.newTransformer();
  }

  @Override
  public Templates newTemplates(Source source) throws TransformerConfigurationException {
    return delegate.newTemplates(source);
  }

  @Override
  public Source getAssociatedStylesheet(Source source, String media, String title, String charset)
      throws TransformerConfigurationException {
    return delegate.getAssociatedStylesheet(source, media, title, charset);
  }

  @Override
  public void setURIResolver(URIResolver resolver) {
    delegate.setURIResolver(resolver);
  }

  @Override
  public URIResolver getURIResolver() {
    return delegate.getURIResolver();
  }

  @Override
  public void setFeature(String name, boolean value) throws TransformerConfigurationException {
    delegate.setFeature(name, value);
  }

  @Override
  public boolean getFeature(String name) {
    return delegate.getFeature(name);
  }

  @Override
  public void setAttribute(String name, Object value) {
    delegate.setAttribute(name, value);
  }

  @Override
  public Object getAttribute(String name) {
    return delegate.getAttribute(name);
  }

  @Override
  public void setErrorListener(ErrorListener listener) {
    delegate.setErrorListener(listener);
  }

  @Override
  public ErrorListener getErrorListener() {
    return delegate.getErrorListener();
  }
}
