/*
 * Writes microformat Link objects as JSON objects, or as an array of them, and reads them back.
 * writeLink emits only the attributes that are set, under the same keys readLink recognises, so a
 * link survives a round trip. unmarshal looks at the reader's current token to decide whether to
 * read a single link or a list. Both readers rely on the reader's position: readLink starts on a
 * START_OBJECT and stops on its END_OBJECT.
 */
package com.renletro.utils.data.mime.json;

import com.renletro.utils.data.IterableArray;
import com.renletro.utils.io.MarshalerException;
import com.renletro.utils.json.JsonReader;
import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.microformats.Link;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Provides marshaling support for microformat Link tags
 */
public class JsonLinkMarshaler 
extends DefaultJsonMarshaler {

  /**
   * Marshal the supplied object to the provided JSON writer
   * 
   * @param o
   * @param out
   * @throws IOException
   */
  public void marshal(Object o, JsonWriter out) throws IOException,MarshalerException {
    // A single Link becomes one object. An array is wrapped in IterableArray and an Iterable is
    // used directly; both are written as a JSON array of link objects.
    if (o instanceof Link) {
      final Link link = (Link)o;
      writeLink(out,link);
    } else if (o.getClass().isArray()) {
      final IterableArray<Link> links = new IterableArray<Link> (o);
      writeLinks(links, out);
    } else if (o instanceof Iterable) {
      writeLinks((Iterable<Link>)o, out);
      
    }
  }

  /**
   * Writes one object per link in iteration order; an empty source gives an empty array.
   */
  private void writeLinks(Iterable<Link> links, JsonWriter out) throws IOException, MarshalerException {
    out.writeStartArray();
    for (Link link : links) 
      writeLink( out, link);
    out.writeEndArray();
  }

  /**
   * A null attribute is skipped, so the object holds only the set fields. The class attribute is
   * keyed "clazz", matching readLink.
   */
  protected void writeLink(JsonWriter out, Link link) throws IOException {
    out.writeStartObject();

    if (null != link.name()) {
      out.writeFieldName("name");
      out.writeString(link.name());
    }
    if (null != link.charset()) {
      out.writeFieldName("charset");
      out.writeString(link.charset());
    }
    if (null != link.href()) {
      out.writeFieldName("href");
      out.writeString(link.href());
    }
    if (null != link.hreflang()) {
      out.writeFieldName("hreflang");
      out.writeString(link.hreflang());
    }
    if (null != link.type()) {
      out.writeFieldName("type");
      out.writeString(link.type());
    }
    if (null != link.rel()) {
      out.writeFieldName("rel");
      out.writeString(link.rel());
    }
    if (null != link.rev()) {
      out.writeFieldName("rev");
      out.writeString(link.rev());
    }
    if (null != link.media()) {
      out.writeFieldName("media");
      out.writeString(link.media());
    }
    if (null != link.id()) {
      out.writeFieldName("id");
      out.writeString(link.id());
    }
    if (null != link.clazz()) {
      out.writeFieldName("clazz");
      out.writeString(link.clazz());
    }
    if (null != link.style()) {
      out.writeFieldName("style");
      out.writeString(link.style());
    }
    if (null != link.title()) {
      out.writeFieldName("title");
      out.writeString(link.title());
    }
    if (null != link.tags()) {
      out.writeFieldName("tags");
      out.writeString(link.tags());
    }

    out.writeEndObject();
  }

  @Override
  public Object unmarshal(JsonReader in) throws IOException,MarshalerException { 
    while (in.getCurrentToken() != JsonReader.JsonToken.START_ARRAY) {
      if (in.getCurrentToken() == JsonReader.JsonToken.START_OBJECT) {
        return readLink(in);
      } else if (in.getCurrentToken() != JsonReader.JsonToken.FIELD_NAME || in.nextToken() == null)
        return null;
    }
    if (in.getCurrentToken() == JsonReader.JsonToken.START_ARRAY) 
        return readLinkArray(in);
    else
        return null;
  }

  /**
   * Each START_OBJECT element is read by readLink, which consumes through its END_OBJECT, so the
   * next nextToken moves to the following element. An empty array gives an empty list.
   */
  private List<Link> readLinkArray(JsonReader in) throws IOException {
    ArrayList<Link> entries = new ArrayList<Link> ();
    while ( in.nextToken() != JsonReader.JsonToken.END_ARRAY) {
      if (in.getCurrentToken() == JsonReader.JsonToken.START_OBJECT)
        entries.add(readLink(in));
      else
        in.nextToken();
    }
    return entries;
  }
  
  /**
   * Each pass reads a field name, advances to its value and passes the text to the matching
   * setter. Unrecognised names are ignored; their scalar value has already been consumed by the
   * advance.
   */
  protected Link readLink(JsonReader in) throws IOException {
    Link l = new Link();
    
    while (in.nextToken() != JsonReader.JsonToken.END_OBJECT) {
      String name = in.getCurrentName();
      in.nextToken();
      if ("href".equals(name)) {
        l.href(in.getText());
        continue;
      }
      if ("clazz".equals(name)) {
        l.clazz(in.getText());
        continue;
      }
      if ("id".equals(name)) {
        l.id(in.getText());
        continue;
      }
      if ("name".equals(name)) {
        l.name(in.getText());
        continue;
      }
      if ("rel".equals(name)) {
        l.rel(in.getText());
        continue;
      }
      if ("rev".equals(name)) {
        l.rev(in.getText());
        continue;
      }
      if ("media".equals(name)) {
        l.media(in.getText());
        continue;
      }
      if ("style".equals(name)) {
        l.style(in.getText());
        continue;
      }
      if ("tags".equals(name)) {
        l.tags(in.getText());
        continue;
      }
      if ("title".equals(name)) {
        l.title(in.getText());
        continue;
      }
      if ("type".equals(name)) {
        l.type(in.getText());
        continue;
      }
      if ("charset".equals(name)) {
        l.charset(in.getText());
        continue;
      }
      if ("hreflang".equals(name)) {
        l.hreflang(in.getText());
      }
      
    }
    return l;
  }


  @Override
  public boolean isUnmarshalingSupported() {
    return true;
  }

}
