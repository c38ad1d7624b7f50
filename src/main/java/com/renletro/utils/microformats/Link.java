/*
 * Models a link as a set of optional string attributes, with fluent setters that turn null or
 * whitespace-only input into null. Equality and hashing look only at href, rel, rev and id, while
 * sorting orders by rel and then name. XML output is produced by a fresh LinkWriter for each call,
 * toString returns that same XML, and JSON goes through a JsonLinkMarshaler.
 */
package com.renletro.utils.microformats;

import com.renletro.utils.data.mime.json.JsonLinkMarshaler;
import com.renletro.utils.json.JsonMarshaler;
import com.renletro.utils.json.ToJSON;
import com.renletro.utils.microformats.xml.LinkReader;
import com.renletro.utils.microformats.xml.LinkWriter;
import com.renletro.utils.text.ArrayFormatter;
import com.renletro.utils.text.Strings;
import com.renletro.utils.xml.ToXML;
import com.renletro.utils.xml.XMLReader;
import com.renletro.utils.xml.XMLSerializer;
import com.renletro.utils.xml.XMLWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;

public class Link
        implements ToXML, Comparable<Link>, ToJSON {

    /**
     * <code>serialVersionUID</code> - needed for serialization
     */
    private static final long serialVersionUID = 1L;

    /**
     * Element name reported by xmlName.
     */
    public static final String XML_NAME = "link";
    public static final String CHARSET = "charset";
    public static final String HREF = "href";
    public static final String HREFLANG = "hreflang";
    public static final String TYPE = "type";
    public static final String REL = "rel";
    public static final String REV = "rev";
    public static final String MEDIA = "media";
    public static final String ID = "id";
    public static final String CLAZZ = "clazz";
    public static final String STYLE = "style";
    public static final String TITLE = "title";
    public static final String NAME = "name";
    public static final String TAGS = "tags";

    private String charset;
    private String href;
    private String hreflang;
    private String type;
    private String rel;
    private String rev;
    private String media;
    private String id;
    private String clazz;
    private String style;
    private String title;
    private String name;
    /**
     * One comma-separated string; tagArray and tagList split it on ',' each time they are called
     * rather than caching the pieces.
     */
    private String tags;

    /**
     * With no tags this returns an immutable empty list; otherwise the Arrays.asList view is
     * fixed-size, so add or remove on it throws.
     */
    public List<String> tagList() {
        final String[] array = tagArray();
        if ( (null == array) || (0 == array.length) ) {
            return Collections.emptyList();
        }
        return Arrays.asList(array);
    }

    /**
     * Returns null, not an empty array, when tags are unset, which is why tagList checks for both.
     */
    public String[] tagArray() {
        if (null != tags) {
            return Strings.split( this.tags, ',' );
        }
        return null;
    }

    public String tags() {
        return this.tags;
    }

    /**
     * Every setter in this class follows this rule: null, "" and "   " all store null, so a getter
     * never returns a blank string, but a non-blank value is stored untrimmed, so " a " stays " a
     * ".
     */
    public Link tags( String value ) {
        if ( (null != value) && (0 != value.trim().length()) ) {
            this.tags = value;
        } else {
            this.tags = null;
        }
        return this;
    }

    /**
     * A null or zero-length array clears the tags; otherwise the elements are joined by
     * ArrayFormatter.DEFAULT into the single stored string.
     */
    public Link tags( String[] values ) {
        if ( (null != values) && (0 != values.length) ) {
            this.tags = ArrayFormatter.DEFAULT.format( values );
        } else {
            this.tags = null;
        }
        return this;
    }

    public String name() {
        return this.name;
    }

    public Link name( String value ) {
        if ( (null != value) && (0 != value.trim().length()) ) {
            this.name = value;
        } else {
            this.name = null;
        }
        return this;
    }

    public String title() {
        return this.title;
    }

    public Link title( String value ) {
        if ( (null != value) && (0 != value.trim().length()) ) {
            this.title = value;
        } else {
            this.title = null;
        }
        return this;
    }

    public String style() {
        return this.style;
    }

    public Link style( String value ) {
        if ( (null != value) && (0 != value.trim().length()) ) {
            this.style = value;
        } else {
            this.style = null;
        }
        return this;
    }

    public String clazz() {
        return this.clazz;
    }

    public Link clazz( String value ) {
        if ( (null != value) && (0 != value.trim().length()) ) {
            this.clazz = value;
        } else {
            this.clazz = null;
        }
        return this;
    }

    public String id() {
        return this.id;
    }

    public Link id( String value ) {
        if ( (null != value) && (0 != value.trim().length()) ) {
            this.id = value;
        } else {
            this.id = null;
        }
        return this;
    }

    public String charset() {
        return this.charset;
    }

    public Link charset( String value ) {
        if ( (null != value) && (0 != value.trim().length()) ) {
            this.charset = value;
        } else {
            this.charset = null;
        }
        return this;
    }

    public String href() {
        return this.href;
    }

    /**
     * Because href takes part in equals, a link given a blank href is equal to one whose href was
     * never set.
     */
    public Link href( String value ) {
        if ( (null != value) && (0 != value.trim().length()) ) {
            this.href = value;
        } else {
            this.href = null;
        }
        return this;
    }

    public String hreflang() {
        return this.hreflang;
    }

    public Link hreflang( String value ) {
        if ( (null != value) && (0 != value.trim().length()) ) {
            this.hreflang = value;
        } else {
            this.hreflang = null;
        }
        return this;
    }

    public String type() {
        return this.type;
    }

    public Link type( String value ) {
        if ( (null != value) && (0 != value.trim().length()) ) {
            this.type = value;
        } else {
            this.type = null;
        }
        return this;
    }

    public String rel() {
        return this.rel;
    }

    public Link rel( String value ) {
        if ( (null != value) && (0 != value.trim().length()) ) {
            this.rel = value;
        } else {
            this.rel = null;
        }
        return this;
    }

    public String rev() {
        return this.rev;
    }

    public Link rev( String value ) {
        if ( (null != value) && (0 != value.trim().length()) ) {
            this.rev = value;
        } else {
            this.rev = null;
        }
        return this;
    }

    public String media() {
        return this.media;
    }

    public Link media( String value ) {
        if ( (null != value) && (0 != value.trim().length()) ) {
            this.media = value;
        } else {
            this.media = null;
        }
        return this;
    }

    /**
     * @see com.renletro.utils.json.ToJSON#createMarshaller()
     */
    @Override
    public JsonMarshaler createMarshaller() {
        // A new marshaler is created for each call.
        return new JsonLinkMarshaler();
    }

    /**
     * @see com.renletro.utils.xml.ToXML#xmlReaderClass()
     */
    @Override
    public Class<? extends XMLReader<?>> xmlReaderClass() {
        // Returns the reader class, not an instance, so the caller decides how to construct it.
        return LinkReader.class;
    }

    /**
     * @see com.renletro.utils.xml.ToXML#xmlWriterClass()
     */
    @Override
    public Class<? extends XMLWriter> xmlWriterClass() {
        return LinkWriter.class;
    }

    /**
     * @see com.renletro.utils.xml.ToXML#createXMLWriter()
     */
    @Override
    public XMLWriter createXMLWriter() {
        return new LinkWriter();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj ) {
        if ( null == obj ) {
            return false;
        }
        if ( this == obj ) {
            return true;
        }
        if ( obj instanceof Link ) {
            final Link ln = (Link)obj;
            if ( null != this.href ) {
                if ( !this.href.equals( ln.href ) ) {
                    return false;
                }
            } else if ( ln.href != null ) {
                return false;
            }
            if ( null != this.rel ) {
                if ( !this.rel.equals( ln.rel ) ) {
                    return false;
                }
            } else if ( ln.rel != null ) {
                return false;
            }
            if ( null != this.rev ) {
                if ( !this.rev.equals( ln.rev ) ) {
                    return false;
                }
            } else if ( ln.rev != null ) {
                return false;
            }
            if ( null != this.id ) {
                if ( !this.id.equals( ln.id ) ) {
                    return false;
                }
            } else if ( ln.id != null ) {
                return false;
            }
            return true;
        }

        // Link extends Object directly, so this is the identity test already done above and yields
        // false for any non-Link.
        return super.equals(obj);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Starts from 0x25 and XORs in the hash of each non-null field that equals compares, so
        // equal links always hash alike. XOR also means that equal strings in two fields cancel:
        // href "x" and rel "x" together leave the hash at 0x25.
        int hash = 0x25;
        if ( null != this.href ) {
            hash ^= this.href.hashCode();
        }
        if ( null != this.rel ) {
            hash ^= this.rel.hashCode();
        }
        if ( null != this.rev ) {
            hash ^= this.rev.hashCode();
        }
        if ( null != this.id ) {
            hash ^= this.id.hashCode();
        }
        return hash;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Does the full XML serialization on every call, so logging a link costs as much as
        // writing it.
        return toXML();
    }

    /**
     * @see com.renletro.utils.xml.ToXML#toXML()
     */
    @Override
    public String toXML() {
        // The builder starts at 256 characters and grows as the output needs.
        return createXMLWriter()
            .write( this, new StringBuilder(256) ).toString();
    }

    /**
     * @see com.renletro.utils.xml.ToXML#toXML(com.renletro.utils.xml.XMLSerializer)
     */
    @Override
    public void toXML( XMLSerializer serializerToUse )
            throws IOException, XMLStreamException {
        // Writes through the caller's serializer; IOException and XMLStreamException pass straight
        // through.
        createXMLWriter().write( this, serializerToUse );
    }

    /**
     * @see com.renletro.utils.xml.ToXML#xmlName()
     */
    @Override
    public String xmlName() {
        return XML_NAME;
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo( Link o ) {
        // Orders on rel, then name, which are not the fields equals uses, so a sorted set will
        // hold only one of two unequal links that share rel and name. A null field sorts first:
        // rel null against rel "me" returns -1.
        int diff;
        if ( null == this.rel ) {
            if ( null != o.rel ) {
                return -1;
            }
        } else {
            if ( null == o.rel ) {
                return 1;
            }
            // String.compareTo is case-sensitive and compares UTF-16 code units, so "Me" sorts
            // before "me".
            diff = rel.compareTo( o.rel );
            if ( 0 != diff ) {
                return diff;
            }
        }
        if ( null == this.name ) {
            if ( null != o.name ) {
                return -1;
            }
        } else {
            if ( null == o.name ) {
                return 1;
            }
            diff = name.compareTo( o.name );
            if ( 0 != diff ) {
                return diff;
            }
        }
        // Returning 0 here covers both fields null on both sides as well as both fields equal.
        return 0;
    }

}
