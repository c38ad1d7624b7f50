/*
 * Enumerates common MIME types, each constant supplying a bare content type, a variant with a
 * UTF-8 charset parameter, a default file extension, and two flags, binary and marshaled, which
 * both default to false. Lookups run the other way: fromString asks every constant's isContentType
 * in declaration order, then every constant's isFileExtension, and returns the first hit.
 * fromFileName ignores the constants' own extensions and maps through a fixed table instead.
 * Because the first match wins, the order of the constants decides the result whenever two of them
 * accept the same input.
 */
package com.renletro.utils.data.mime;

import com.renletro.utils.http.Headers;
import com.renletro.utils.text.Strings;

/**
 * List of common MIME types & associated file-extensions.
 * Wrapped in an enum type to provide additional methods and flags
 * for common operations.
 */
public enum MIME {
  ANY {
    @Override public String toContentType() { return "*/*"; }
    @Override public String toUTF8ContentType() { return this.toContentType(); }
    @Override public String getFileExtension() { return null; }
    @Override public boolean isBinary() { return true; }
  },
  // --------------------
  // Text-based Documents
  // --------------------

  TEXT_PLAIN {
    // As with every non-binary constant, the UTF-8 form is the bare type with "; charset=UTF-8"
    // appended.
    @Override public String toContentType() { return "text/plain"; }
    @Override public String toUTF8ContentType() { return "text/plain; charset=UTF-8"; }
    @Override public String getFileExtension() { return "txt"; }
  },
  TEXT_HTML {
    @Override public String toContentType() { return "text/html"; }
    @Override public String toUTF8ContentType() { return "text/html; charset=UTF-8"; }
    @Override public String getFileExtension() { return "html"; }
  },
  MESSAGE_HTTP {
    @Override public String toContentType() { return "message/http"; }
    @Override public String toUTF8ContentType() { return "message/http; charset=UTF-8"; }
    @Override public String getFileExtension() { return "http"; }
  },
  TEXT_XML {
    @Override public String toContentType() { return "text/xml"; }
    @Override public String toUTF8ContentType() { return "text/xml; charset=UTF-8"; }
    // A null extension makes the inherited isFileExtension return false, so this type is only
    // found through its content type.
    @Override public String getFileExtension() { return null; }
    @Override public boolean isMarshaled() { return true; }
  },
  TEXT_CSV {
    @Override public String toContentType() { return "text/csv"; }
    @Override public String toUTF8ContentType() { return "text/csv; charset=UTF-8"; }
    @Override public String getFileExtension() { return "csv"; }
    @Override public boolean isMarshaled() { return true; }
  },
  TEXT_CSS {
    @Override public String toContentType() { return "text/css"; }
    @Override public String toUTF8ContentType() { return "text/css; charset=UTF-8"; }
    @Override public String getFileExtension() { return "css"; }
  },
  // --------------------
  // XML-based Documents
  // --------------------

  APPLICATION_FORM {
    // Form-encoded bodies have no file form, so only a content-type match reaches this constant.
    @Override public String toContentType() { return "application/x-www-form-urlencoded"; }
    @Override public String toUTF8ContentType() { return "application/x-www-form-urlencoded; charset=UTF-8"; }
    @Override public String getFileExtension() { return null; }
  },
  APPLICATION_XML {
    @Override public String toContentType() { return "application/xml"; }
    @Override public String toUTF8ContentType() { return "application/xml; charset=UTF-8"; }
    @Override public String getFileExtension() { return "xml"; }
    @Override public boolean isMarshaled() { return true; }
  },
  APPLICATION_XHTML {
    @Override public String toContentType() { return "application/xhtml+xml"; }
    @Override public String toUTF8ContentType() { return "application/xhtml+xml; charset=UTF-8"; }
    @Override public String getFileExtension() { return "xhtml"; }
  },
  APPLICATION_XSLT {
    @Override public String toContentType() { return "application/xslt+xml"; }
    @Override public String toUTF8ContentType() { return "application/xslt+xml; charset=UTF-8"; }
    @Override public String getFileExtension() { return "xslt"; }
    @Override public boolean isMarshaled() { return true; }
  },
  APPLICATION_PROPERTIES {
    @Override public String toContentType() { return "application/properties"; }
    @Override public String toUTF8ContentType() { return "application/properties; charset=UTF-8"; }
    @Override public String getFileExtension() { return "properties"; }
    @Override public boolean isMarshaled() { return true; }
  },
  APPLICATION_ATOM {
    @Override public String toContentType() { return "application/atom+xml"; }
    @Override public String toUTF8ContentType() { return "application/atom+xml; charset=UTF-8"; }
    @Override public String getFileExtension() { return "atom"; }
    @Override public boolean isMarshaled() { return true; }
  },
  APPLICATION_RDF {
    @Override public String toContentType() { return "application/rdf+xml"; }
    @Override public String toUTF8ContentType() { return "application/rdf+xml; charset=UTF-8"; }
    @Override public String getFileExtension() { return "rdf"; }
    @Override public boolean isMarshaled() { return true; }
  },
  APPLICATION_SOAP {
    @Override public String toContentType() { return "application/soap+xml"; }
    @Override public String toUTF8ContentType() { return "application/soap+xml; charset=UTF-8"; }
    @Override public String getFileExtension() { return null; }
    @Override public boolean isMarshaled() { return true; }
  },
  APPLICATION_XMPP {
    @Override public String toContentType() { return "application/xmpp+xml"; }
    @Override public String toUTF8ContentType() { return "application/xmpp+xml; charset=UTF-8"; }
    @Override public String getFileExtension() { return null; }
    @Override public boolean isMarshaled() { return true; }
  },
  // --------------------------------------------------
  // Binary Documents (currently only proprietary ones!)
  // --------------------------------------------------

  APPLICATION_EXCEL {
    // Like every constant that reports isBinary true, it returns the bare type from
    // toUTF8ContentType, since a charset means nothing for binary content.
    @Override public String toContentType() { return "application/vnd.ms-excel"; }
    @Override public String toUTF8ContentType() { return this.toContentType(); }
    @Override public String getFileExtension() { return "xls"; }
    @Override public boolean isBinary() { return true; }
    // Accepts both spreadsheet extensions even though getFileExtension reports only xls; for
    // example "Report.XLSX" gives ext "XLSX", which matches case-insensitively.
    @Override public boolean isFileExtension(String resourceName) {
      // The extension null check keeps the same guard as the base method, although this constant's
      // extension is fixed.
      if ((null == resourceName) || (null == this.getFileExtension())) {
        return false;
      }

      if (-1 != resourceName.lastIndexOf('.')) {
        String ext = resourceName.substring(resourceName.lastIndexOf('.')+1);
        return "xls".equalsIgnoreCase(ext) || "xlsx".equalsIgnoreCase(ext);
      }

      return false;
    }
  },
  // ---------------------
  // JavaScript Documents
  // ---------------------

  APPLICATION_JSON {
    @Override public String toContentType() { return "application/json"; }
    @Override public String toUTF8ContentType() { return "application/json; charset=UTF-8"; }
    @Override public String getFileExtension() { return "json"; }
    @Override public boolean isMarshaled() { return true; }
  },
  APPLICATION_SERIES {
    @Override public String toContentType() { return "application/series+json"; }
    @Override public String toUTF8ContentType() { return "application/series+json; charset=UTF-8"; }
    @Override public String getFileExtension() { return "series"; }
  },
  APPLICATION_CHART {
    @Override public String toContentType() { return "application/chart+json"; }
    @Override public String toUTF8ContentType() { return "application/chart+json; charset=UTF-8"; }
    @Override public String getFileExtension() { return "chart"; }
  },
  APPLICATION_JAVASCRIPT {
    @Override public String toContentType() { return "application/javascript"; }
    @Override public String toUTF8ContentType() { return "application/javascript; charset=UTF-8"; }
    @Override public String getFileExtension() { return "js"; }
  },
  // ------------------------
  // Proprietary Types
  // ------------------------

  APPLICATION_JAVA {
    @Override public String toContentType() { return "application/x-java-serialized-object"; }
    @Override public String toUTF8ContentType() { return this.toContentType(); }
    @Override public String getFileExtension() { return "ser"; }
    @Override public boolean isBinary() { return true; }
    @Override public boolean isMarshaled() { return true; }
  },
  APPLICATION_OCTET_STREAM {
    @Override public String toContentType() { return "application/octet-stream"; }
    @Override public String toUTF8ContentType() { return this.toContentType(); }
    @Override public String getFileExtension() { return "bin"; }
    @Override public boolean isBinary() { return true; }
    // Uses exact equality against three spellings instead of the inherited prefix test, so
    // "application/binary" matches but a value with trailing parameters does not.
    @Override public boolean isContentType(String contentType) {
      if (null == contentType)  {
        return false;
      }
      // Allow for alternative ways of specifying binary streams
      return contentType.equals("application/octet-stream")
            || contentType.equals("application/bin")
            || contentType.equals("application/binary");
    }
    @Override public boolean isMarshaled() { return true; }
  },
  APPLICATION_KML {
    @Override public String toContentType() { return "application/vnd.google-earth.kml+xml"; }
    @Override public String toUTF8ContentType() { return "application/vnd.google-earth.kml+xml; charset=UTF-8"; }
    @Override public String getFileExtension() { return "kml"; }
    @Override public boolean isMarshaled() { return true; }
  },
  // -------------------
  // Binary image Types
  // -------------------

  IMAGE_ICON {
    @Override public String toContentType() { return "image/vnd.microsoft.icon"; }
    @Override public String toUTF8ContentType() { return this.toContentType(); }
    @Override public String getFileExtension() { return "ico"; }
    @Override public boolean isBinary() { return true; }
  },
  IMAGE_GIF {
    @Override public String toContentType() { return "image/gif"; }
    @Override public String toUTF8ContentType() { return this.toContentType(); }
    @Override public String getFileExtension() { return "gif"; }
    @Override public boolean isBinary() { return true; }
  },
  IMAGE_JPEG {
    @Override public String toContentType() { return "image/jpeg"; }
    @Override public String toUTF8ContentType() { return this.toContentType(); }
    @Override public String getFileExtension() { return "jpeg"; }
    @Override public boolean isBinary() { return true; }
  },
  IMAGE_PNG {
    @Override public String toContentType() { return "image/png"; }
    @Override public String toUTF8ContentType() { return this.toContentType(); }
    @Override public String getFileExtension() { return "png"; }
    @Override public boolean isBinary() { return true; }
  },
  // --------------------------------------------------------------
  // Proprietary MIME types (overlapping with generic File types!)
  // --------------------------------------------------------------

  APPLICATION_CRYSTAL {
    @Override public String toContentType() { return "application/crystal+xml"; }
    @Override public String toUTF8ContentType() { return "application/crystal+xml; charset=UTF-8"; }
    @Override public String getFileExtension() { return "rpt"; }
  };

  /**
   * The bare type/subtype with no parameters; toString and all the matching methods build on it.
   */
  public abstract String toContentType();

  public abstract String toUTF8ContentType();

  public abstract String getFileExtension();

  /**
   * Null or empty options give the bare type; otherwise each option is appended after "; ", so
   * TEXT_PLAIN with "charset=UTF-8" and "q=1" yields "text/plain; charset=UTF-8; q=1".
   */
  public String toContentType(String ... options) {
    if ((null == options) || (0 == options.length)) {
      return this.toContentType();
    } else if (1 == options.length) {
      return this.toContentType() + "; " + options[0];
    }

    // A capacity of 32 is only a starting size; the builder grows for longer types and options.
    StringBuilder output = new StringBuilder(32).append(this.toContentType());

    for (String option : options) {
      output.append("; ").append(option);
    }

    return output.toString();
  }

  @Override
  public String toString() {
    // Returning the content type lets a constant be concatenated straight into header text.
    return this.toContentType();
  }

  /**
   * Returns true if the given content type starts with this MIME type.
   */
  public boolean isContentType(String contentType) {
    // The length check rejects values shorter than this type before the prefix test.
    if (null == contentType)  {
      return false;
    }

    if (contentType.length() < this.toContentType().length()) {
      return false;
    }

    // A prefix test, so parameters are tolerated: "text/html; charset=UTF-8" matches TEXT_HTML.
    return contentType.startsWith(this.toContentType());
  }

  /**
   * Compares the text after the last dot with getFileExtension, ignoring case, so "a.b.TXT"
   * matches TEXT_PLAIN; a name without a dot, or a constant without an extension, never matches.
   */
  public boolean isFileExtension(String resourceName) {
    if ((null == resourceName) || (null == this.getFileExtension())) {
      return false;
    }

    if (-1 != resourceName.lastIndexOf('.')) {
      return this.getFileExtension().equalsIgnoreCase(resourceName.substring(resourceName.lastIndexOf('.')+1));
    }

    return false;
  }

  /**
   * The value from Headers.getMimeType is tried first as a content type against all constants, and
   * only if none accepts it is it tried as a file name; null means neither pass matched.
   */
  public static MIME fromString(String contentType) {
    String value = Headers.getMimeType(contentType);

    // Declaration order matters here: an earlier constant whose type is a prefix of the input wins
    // over a later one.
    for (MIME mime : MIME.values()) {
      if (mime.isContentType(value)) {
        return mime;
      }
    }

    // This second pass lets a value such as "report.csv" resolve to TEXT_CSV through the extension
    // after the last dot.
    for (MIME mime : MIME.values()) {
      if (mime.isFileExtension(value)) {
        return mime;
      }
    }

    return null;
  }

  /**
   * The name must be non-null. The query part is cut off before the extension is taken, so
   * "/img/logo.PNG?v=2" becomes "/img/logo.PNG", gives ext "PNG" and returns IMAGE_PNG.
   */
  public static MIME fromFileName(String name) {
    String ext = null;

    // Cutting at the last '?' first keeps a dot inside query parameters from being read as the
    // extension.
    if (-1 != name.lastIndexOf('?')) {
      name = name.substring(0, name.lastIndexOf('?'));
    }

    if (-1 != name.lastIndexOf('.')) {
      ext = name.substring(name.lastIndexOf('.')+1);
    }

    // A name with no dot leaves ext null, and a trailing dot gives an empty ext; both return null.
    if (null == Strings.emptyToNull(ext)) {
      return null;
    }

    // This table is separate from getFileExtension: it adds aliases such as xsl, xsd, jpg, dat and
    // hex, and omits extensions such as csv, xls, properties, ser and rpt, which therefore return
    // null here.
    if (ext.equalsIgnoreCase("xsl")) {
      return MIME.APPLICATION_XSLT;
    } else if (ext.equalsIgnoreCase("xslt")) {
      return MIME.APPLICATION_XSLT;
    } else if (ext.equalsIgnoreCase("xml")) {
      return MIME.APPLICATION_XML;
    } else if (ext.equalsIgnoreCase("json")) {
      return MIME.APPLICATION_JSON;
    } else if (ext.equalsIgnoreCase("series")) {
      return MIME.APPLICATION_SERIES;
    } else if (ext.equalsIgnoreCase("chart")) {
      return MIME.APPLICATION_CHART;
    } else if (ext.equalsIgnoreCase("ico")) {
      return MIME.IMAGE_ICON;
    } else if (ext.equalsIgnoreCase("xsd")) {
      return MIME.APPLICATION_XML;
    } else if (ext.equalsIgnoreCase("html")) {
      return MIME.TEXT_HTML;
    } else if (ext.equalsIgnoreCase("xhtml")) {
      return MIME.APPLICATION_XHTML;
    } else if (ext.equalsIgnoreCase("txt")) {
      return MIME.TEXT_PLAIN;
    } else if (ext.equalsIgnoreCase("gif")) {
      return MIME.IMAGE_GIF;
    } else if (ext.equalsIgnoreCase("jpg")) {
      return MIME.IMAGE_JPEG;
    } else if (ext.equalsIgnoreCase("png")) {
      return MIME.IMAGE_PNG;
    } else if (ext.equalsIgnoreCase("jpeg")) {
      return MIME.IMAGE_JPEG;
    } else if (ext.equalsIgnoreCase("css")) {
      return MIME.TEXT_CSS;
    } else if (ext.equalsIgnoreCase("js")) {
      return MIME.APPLICATION_JAVASCRIPT;
    } else if (ext.equalsIgnoreCase("kml")) {
      return MIME.APPLICATION_KML;
    } else if (ext.equalsIgnoreCase("rdf")) {
      return MIME.APPLICATION_RDF;
    } else if (ext.equalsIgnoreCase("atom")) {
      return MIME.APPLICATION_ATOM;
    } else if (ext.equalsIgnoreCase("http")) {
      return MIME.MESSAGE_HTTP;
    } else if (ext.equalsIgnoreCase("bin")) {
      return MIME.APPLICATION_OCTET_STREAM;
    } else if (ext.equalsIgnoreCase("binary")) {
      return MIME.APPLICATION_OCTET_STREAM;
    } else if (ext.equalsIgnoreCase("dat")) {
      return MIME.APPLICATION_OCTET_STREAM;
    } else if (ext.equalsIgnoreCase("hex")) {
      return MIME.APPLICATION_OCTET_STREAM;
    }

    return null;
  }

  /**
   * Overridden to true by ANY, the spreadsheet, serialized-object and octet-stream types, and the
   * four image types.
   */
  public boolean isBinary() {
    return false;
  }

  /**
   * Overridden to true by the structured formats, such as the XML family, CSV, properties, JSON,
   * KML, serialized objects and octet streams.
   */
  public boolean isMarshaled() {
    return false;
  }
}
