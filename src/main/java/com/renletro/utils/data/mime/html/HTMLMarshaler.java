/*
 * Produces HTML through the inherited XSLT stylesheet machinery, and only changes the output type
 * and content type it reports.
 */
package com.renletro.utils.data.mime.html;

import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.data.mime.xml.XsltFactory;
import com.renletro.utils.data.mime.xml.XsltMarshaler;

import javax.xml.transform.TransformerConfigurationException;

public class HTMLMarshaler extends XsltMarshaler {

  public HTMLMarshaler(String classPathStylesheet, XsltFactory factory) throws TransformerConfigurationException {
    super(classPathStylesheet, factory);
  }

  /*
   *  Conversional Operations
   */

  @Override
  public MIME getOutputMIME() {
    return MIME.TEXT_HTML;
  }

  @Override
  public String getContentType() {
    // The content type is derived from getOutputMIME, so a subclass that overrides that method
    // changes both values; the UTF-8 form is used here.
    return getOutputMIME().toUTF8ContentType();
  }

}
