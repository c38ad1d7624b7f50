package com.renletro.utils.http;

import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.io.Marshaler;
import com.renletro.utils.text.Strings;
import com.renletro.utils.xml.ToXML;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * HTTP Utilities - Message headers.
 * 
 */
public class Headers {

    /**
     * Logger.
     */
    private static final Logger logger = LogManager.getLogger(Headers.class);
    
    // Standard header fields.
    
    public static final String Accept = "Accept";
    public static final String AcceptCharset = "Accept-Charset";
    public static final String AcceptEncoding = "Accept-Encoding";
    public static final String AcceptLanguage = "Accept-Language";
    public static final String AcceptRanges = "Accept-Ranges";
    public static final String Age = "Age";
    public static final String Allow = "Allow";
    public static final String Authorization = "Authorization";
    public static final String WWWAuthenticate = "WWW-Authenticate";
    public static final String CacheControl = "Cache-Control";
    public static final String Connection = "Connection";
    public static final String ContentEncoding = "Content-Encoding";
    public static final String ContentLanguage = "Content-Language";
    public static final String ContentLength = "Content-Length";
    public static final String ContentLocation = "Content-Location";
    public static final String ContentMD5 = "Content-MD5";
    public static final String ContentRange = "Content-Range";
    public static final String ContentType = "Content-Type";
    public static final String Cookie = "Cookie";
    public static final String Date = "Date";
    public static final String Expires = "Expires";
    public static final String Host = "Host";
    public static final String IfModifiedSince = "If-Modified-Since";
    public static final String LastModified = "Last-Modified";
    public static final String IfNoneMatch = "If-None-Match";
    public static final String Etag = "ETag";
    public static final String Links = "Links";
    public static final String LinkTemplates = "Link-Templates";
    public static final String Location = "Location";
    public static final String Pragma = "Pragma";
    public static final String Range = "Range";
    public static final String Referer = "Referer";
    public static final String RetryAfter = "Retry-After";
    public static final String TransferEncoding = "Transfer-Encoding";
    public static final String Server = "Server";
    public static final String SetCookie = "Set-Cookie";
    public static final String UserAgent = "User-Agent";
    public static final String XRequestedWith = "X-Requested-With";
    
    public static final String Origin = "Origin" ;
    
    /**
     * Carriage return then line feed, the line terminator used in HTTP messages.
     */
    public static final byte[] CRLF = new byte[] {0x0D, 0x0A };
    
    // Standard option keys.
    
    public static final String NO_CACHE = "no-cache";
    public static final String MAX_AGE = "max-age";  // in seconds
    
    public static final String DEFLATE = "Deflate"; // compression type
    public static final String GZIP = "gzip";  // compression type
    
    public static final String CHUNKED = "chunked";  // transfer type
    
    // Option for XSLT format transform within REST XML response.
    public static final String XSLT_OPTION = "xslt";
    
    // Charset Name option key
    public static final String CHARSET = "charset";

	/**
    * Find and parse out the XML parser used in the incoming content.
    * @param conn
    * @return
    */
	public static String getXmlParserFromHeader(HttpURLConnection conn) {
	   // getContentType() may return null; the String overload then returns null.
	   return getXmlParserFromHeader(conn.getContentType());
	}

	public static String getXmlParserFromHeader(String contentType) {
	   // Reads the option written by createXmlParserContentType.
	   return getOptionValueFromHeader(contentType, "xml.parser");
	}

	/**
	 * Find and parse out the class used to format the content.
	 * @param conn
	 * @return
	 */
	public static String getMarshalerFromHeader(HttpURLConnection conn) {
	   // getContentType() may return null; the String overload then returns null.
	   return getMarshalerFromHeader(conn.getContentType());
	}

	public static String getMarshalerFromHeader(String contentType) {
	   // Reads the option written by createMarshalerContentType.
	   return getOptionValueFromHeader(contentType, "marshaler");
	}
	
	/**
	 * Return the charset from the response header.
	 * @param conn
	 * @return
	 */
	public static String getCharsetName(HttpURLConnection conn) {
	   // getContentType() may return null; the String overload then returns null.
	   return getCharsetName(conn.getContentType());
	}
	
	public static String getCharsetName(String contentType) {
	   String name = getOptionValueFromHeader(contentType, CHARSET);
	   // A quoted value, such as charset="UTF-8", is returned without its quotes.
	   if (null != name && 2 <= name.length() && name.startsWith("\"") && name.endsWith("\"")) {
	      name = name.substring(1, name.length() - 1);
	   }
	   return name;
	}
	
	/* Content types considered "plain text". */
   private static final Pattern TEXT_CONTENT = Pattern.compile("text|xml|json|script");
	
	/**
	 * Indicates whether the content is intended to be textual.
	 * @param conn
	 * @return
	 */
	public static boolean isText(HttpURLConnection conn) {
      String type = conn.getContentType();
      // With no Content-Type, the type is guessed from the URL path, so a path with an unknown
      // extension counts as binary.
      if (null == type) {
         // No content type, let is do some guess work.
         MIME m = MIME.fromFileName(conn.getURL().getPath());
         if (null == m) {
            return false;
         }
         else {
            return !m.isBinary();
         }
      }
      else {
         return isText(type);
      }
   }

	/**
	 * Indicates whether the content type is textual.
	 * @param contentType
	 * @return
	 */
	public static boolean isText(String contentType) {
      // find() matches anywhere in the value, so "application/json" and "application/xhtml+xml"
      // both count as text.
      if ((null == contentType) || ! TEXT_CONTENT.matcher(contentType).find()) {
         return false;
      }
      else {
         // A declared charset the JVM does not support makes the content non-text. No charset at
         // all still counts as text.
         String charSet = getCharsetName(contentType);
         if (null != charSet) {
            return Charset.isSupported(charSet);
         }
         return true;
      }
	}
	
	/**
	 * Returns the response charset.
	 * @param conn
	 * @return
	 */
	public static Charset getCharset(HttpURLConnection conn) {
      return getCharset(conn.getContentType());
   }
   
   public static Charset getCharset(String contentType) {
      // isText has already checked that any declared charset is supported, so forName below only
      // sees supported names.
      if (Headers.isText(contentType)) {
         String name = Headers.getCharsetName(contentType);
         if (null != name) {
            return Charset.forName(name);
         }
      }
      // Null for non-text content or content with no declared charset; callers pick their own
      // default.
      return null;
   }
	
	/**
	 * Creates HTTP content type header value from the specified XML parser class.
	 * @param parserClazz
	 * @return
	 */
	public static String createXmlParserContentType(Class<?> parserClazz) {
		if (null == parserClazz) {
			return MIME.APPLICATION_XML.toUTF8ContentType();
		}
		else {
			// The appended "xml.parser=<class>" option is what getXmlParserFromHeader reads back.
			return MIME.APPLICATION_XML.toUTF8ContentType() + "; " + "xml.parser" + "=" + parserClazz.getName();
		}
	}
	
	
	/**
	 * Creates HTTP content type header value from the XML parser class of the specified object.
	 * @param xmlSerializable
	 * @return
	 */
	public static String createXmlParserContentType(ToXML xmlSerializable) {
		// A null reader class gives the plain UTF-8 XML content type with no parser option.
		return createXmlParserContentType(xmlSerializable.xmlReaderClass());
	}

	/**
	 * Create HTTP content type header value from specified marshalling class.
	 * Generate the complete "Content-Type" header, including the option key/value to wot the marshalling class.
	 * @param marshaler agent that write the data object.
	 * @return HTTP content type header value, including actual mime type and the writer.  Never null.
	 */
	public static String createMarshalerContentType(Marshaler marshaler) {
		// The appended "marshaler=<class>" option is what getMarshalerFromHeader reads back.
		return marshaler.getOutputMIME().toUTF8ContentType() + "; " + "marshaler" + "=" + marshaler.getClass().getName();
	}

	/**
	 * Extract the MIME type from a header value.
	 * @param header A string with a content type.
	 * @return The MIME type only, null if invalid or not found.
	 */
	static public String getMimeType(String header) {
		if (null == header) {
			return null;
		}

		int start = 0;
		// end is an inclusive index, hence the end + 1 in substring below.
		int end = header.length() - 1;

		// Cut off anything trailing a semi-colon.
		int test = header.indexOf(';', start);
		if (-1 != test) {
			// Stops just before the semicolon. For example, " text/html ; q=0.5" keeps " text/html
			// " before trimming and returns "text/html".
			end = test - 1;
		}

		// Trim spaces on each side.
		while (end > start && Character.isSpaceChar(header.charAt(start))) {
			++start;
		}
		while (0 < end && Character.isSpaceChar(header.charAt(end))) {
			--end;
		}

		// Make sure anything is left.
		if (start <= end) {
			return header.substring(start, end + 1);
		}
		// An empty header, or one starting with ';', leaves end below start and returns null.
		return null;
	}

	/**
	 * Search for and retrieve the XSLT option value, if any, in the specified header value.
	 * @param contentType The content type header value, possibly including option settings.
	 * @return The name of the XSLT file to be applied (without extension), or null if none found.
	 */
	public static String getXsltOptionFromHeader(String contentType) {
	   return getOptionValueFromHeader(contentType, XSLT_OPTION);
	}

	/**
	 * Search for and retrieve the any value in the specified header value.
	 * @param header The header value, possibly including option settings.
	 * @param optionName Name of the option to look for.
	 * @return The value of the given option, or null if none found.
	 */
	public static String getOptionValueFromHeader(String header, String optionName) {
	   if (null == header) {
	      return null;
	   }

	   // Find the option, even if preceding after the MIME definition.
	   int start = header.indexOf(optionName);
	   // Only where the name is a whole option key, not part of another name or of the MIME type.
	   while (0 <= start && ((0 < start && -1 == " ;,".indexOf(header.charAt(start - 1)))
	         || start + optionName.length() >= header.length() || '=' != header.charAt(start + optionName.length()))) {
	      start = header.indexOf(optionName, start + 1);
	   }

	   // Look for the end of the option setting, even if trailing next options.
	   int end = header.length();
	   int test = 0;

	   // Example: "text/html; charset=UTF-8; q=1" with "charset" finds 11, skips the 7 name
	   // characters and the '=' to reach 19, and stops at the ';' at 24, giving "UTF-8".
	   if (0 <= start) {
	      // Found the option string, now find the actual value.
	      start = start + optionName.length();

	      // Move past the equal sign (if any).
	      ++start;

	      // Find the end of this option setting (if any).
	      test = header.indexOf(';', start);
	      if (-1 != test) {
	         end = test;
	      }

	      // A comma also ends the option setting, as in comma-separated directives.
	      test = header.indexOf(',', start);
	      if (-1 != test && test < end) {
	         end = test;
	      }

	      // Find the end of the value (if any).
	      test = header.indexOf(' ', start);
	      // A space ends the value even before the next ';'.
	      if (-1 != test && test < end) {
	         end = test;
	      }

	      // Isolate the value.
	      return header.substring(start, end);
	   }
	   else {
	      // Not found.
	      return null;
	   }
	}

	/**
	 * Browse the Accept header and determine in which order are organizing the preferred mime types.
	 * @param acceptHeader
	 * @return An ordered list, or an empty list.  Never null.
	 */
	public static List<String> listPreferredMimeTypes(String acceptHeader) {
		if (null == acceptHeader) {
			return Collections.emptyList();
		}

		// Each comma-separated entry becomes one candidate. Its position is kept as the
		// tie-breaker.
		String [] mimes = Strings.split(acceptHeader, ",");
		if (null == mimes || 0 == mimes.length) {
			return Collections.emptyList();
		}

		// Sort out the mimes.
		TreeSet<MimeRank> ranking = new TreeSet<MimeRank>(new MimeSorter());
		for (int i = 0; i < mimes.length; ++i) {
			ranking.add(new MimeRank(mimes[i], i));
		}

		// Rebuild a list from the sorted mimes.
		ArrayList<String> orderedMimes = new ArrayList<String>();
		// The TreeSet iterates in MimeSorter order: highest quality first, then earlier position.
		for (MimeRank rank : ranking) {
			orderedMimes.add(rank.mime);
		}

		return orderedMimes;
	}

	/**
	 * Preferred mime type.
	 */
	private static class MimeRank {

		/**
		 * Mime type used as a anchor.
		 */
		public String mime;

		/**
		 * Order where it appears in accept header. (first is 0).
		 */
		public int order;

		/**
		 * Quality factor of a mime (0.00 -> 1.00) multiplied by 100, default 100 is first choice.
		 */
		public int quality = 100;

		/**
		 * Extract key information out of the header.
		 * @param headerInstruction Subset of an Accept header representing a mime preference, special characters removed.
		 *           Example: "text/html; q=0.5 bar=3"
		 * @param order Order where it appears in accept header. (first is 0).
		 */
		MimeRank(String headerInstruction, int order) {
			// Only the part before any ';' is kept as the MIME type.
			this.mime = getMimeType(headerInstruction);

			this.order = order;
			
			String q = getOptionValueFromHeader(headerInstruction, "q");
			
			if (null != q  && 0 != q.length()) {
				try {
					// "0.5" gives 50. The cast truncates, so "0.333" gives 33. Badly formatted
					// values keep the default of 100.
					quality = (int)(100.0 * Double.valueOf(q));
				}
				catch (Exception ignore) {
					// Default value will apply on invalid formatting. No exception needed.
				}
			}
		}

		@Override
		public String toString() {
			return "Accept:{mime:" + mime + ", order:" + order + ", q:" + quality + "}";
		}
	} 

	/**
	 * Preferred mime Comparator (priority to quality of service.)
	 */
	private static class MimeSorter implements Comparator<MimeRank>, Serializable {
		/**
		 * Serialization support.
		 */
		private static final long serialVersionUID = 1L;

		@Override
		public int compare(MimeRank o1, MimeRank o2) {
			// Higher quality sorts first; equal quality keeps header order, so no two entries
			// compare as equal.
			return o2.quality != o1.quality ? o2.quality - o1.quality : o1.order - o2.order;
		}
	}

	public static String createBasicAuthorisationHeader(String username, String password) {
		String credentials = username + ":" + password;
		// getBytes() uses the platform default charset for the "user:password" text.
		return "Basic " + Strings.encodeAsBase64(credentials.getBytes());	
	}

	public static Credentials decodeBasicAuthorisationHeader(HttpURLConnection conn) {
		// The charset comes from the request's own Content-Type, so it is null unless that type is
		// textual and declares one.
		return decodeBasicAuthorisationHeader(conn.getHeaderField(Headers.Authorization), getCharset(conn), null);
	}
	
	public static Credentials decodeBasicAuthorisationHeader(String header, Charset charSet) {
		return decodeBasicAuthorisationHeader(header, charSet, null);
	}

	/**
	 * Decode the auth field from base64 to username:password.
	 * @param realm 
	 * @return the basic auth credentials, or null if none found.
	 */
	public static Credentials decodeBasicAuthorisationHeader(String header, Charset charSet, String realm) {
		// Check for credentials.
		if (header == null) {
			return null;
		}

		String encoded = null;
		// Matching "asic " accepts both "Basic " and "basic "; "ASIC " covers the all-uppercase
		// form.
		int start = header.indexOf("asic ", 0);
		if (-1 == start) {
			start = header.indexOf("ASIC ", 0);
		}

		if (-1 != start ) {
			// The skipped 5 characters are "asic ". The leading 'B' lies before start.
			encoded = header.substring(start + 5);  // "Basic " .length()
		}
		String decoded = Strings.decodeFromBase64(encoded, charSet);
		
		if (logger.isDebugEnabled()) {
			logger.debug("decoding Basic Auth header");
		}
		
		if (null != decoded && -1 != decoded.indexOf(':')) {
			// Splits at the first ':', so the password may itself contain ':'.
			String username = decoded.substring(0, decoded.indexOf(':'));
			String password = decoded.substring(decoded.indexOf(':') + 1);
			// An empty username yields null even if the value decoded.
			if (null != username && 0 != username.length()) {
				return new Credentials(username, password, realm);
			}
		}
		return null;
	}

	public static Integer getMaxAge(String header) {
		if (header == null) {
			return null;
		}
		
		String opt = getOptionValueFromHeader(header, Headers.MAX_AGE);
		if (null == opt) {
			return null;
		}
		
		try {
			// The value must be digits only up to the next ';', ',' or space. Anything else
			// yields null.
			return Integer.parseInt(opt);
		}
		catch (NumberFormatException supress) {
			return null;
		}
	}
	
	public static boolean isNoCache(String header) {
		if (header == null) {
			return false;
		}
		// "no-cache" anywhere in the value wins. Otherwise only an explicit max-age of 0 counts as
		// no-cache.
		int index = header.indexOf(Headers.NO_CACHE);
		if (-1 == index) {
			Integer maxAge = getMaxAge(header);
			return null != maxAge && 0 == maxAge.intValue();
		}
		else {
			return true;
		}
	}

}
