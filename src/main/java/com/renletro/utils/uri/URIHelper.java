package com.renletro.utils.uri;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.Property;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.net.IPHelper;
import com.renletro.utils.text.CollectionFormatter;
import com.renletro.utils.text.Strings;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings({"JavaDoc", "RedundantIfStatement"})
public class URIHelper {

    private static final Logger logger = LogManager.getLogger(URIHelper.class);

    public static final char PARAM = '&';
    public static final char QUERY = '?';
    public static final char USER = '@';
    public static final char URI_SEPARATOR = '/';
    public static final char OPTIONS_MARK = ';';
    public static final char PORT_PROTOCOL_MARK = ':';
    public static final String PROTOCOL_SEPARATOR = "://";

    // Lazily filled by listLocalHostNames and never cleared.
    private static Set<String> hostNames = null;

    private static final String IPV6_LOCALHOST = "0:0:0:0:0:0:0:1";

    // These are the RFC 3986 reserved characters except '/', so a multi-segment path still passes.
    // '%' is not listed.
    private static final char[] RESERVED = {'*', '+', '[', ']', '(', ')', '?', '#', '@', '!', '$', '&', '\'', ',', ';',
            ':', '='};

    public URIHelper() {
        super();
    }

    /**
     * Tests for any reserved URI characters.
     *
     * @param path
     * @return true if no reserved characters are present, and false if any are present
     */
    public static final boolean isValidURLPath(String path) {
        // Null is invalid, but an empty path has nothing reserved and is valid.
        if (null == path) {
            return false;
        }

        for (int i = 0; i < path.length(); ++i) {
            for (int j = 0; j < RESERVED.length; ++j) {
                if (RESERVED[j] == path.charAt(i)) {
                    return false; // invalid char, rejected
                }
            }
        }

        return true;
    }

    /**
     * Translate an arbitrary string into a url segment, by replacing invalid characters.
     * <p>
     * Letters, digits and the characters '-', '_', '.' and '~' are kept; brackets and parentheses become '_', and every other
     * character becomes '-'.
     *
     * @param string
     * @return the translated segment, or null if the string is null or empty
     */
    public static String toURISegment(String string) {
        if (null == string || string.length() == 0) {
            return null;
        }

        StringBuilder output = new StringBuilder(string.length());
        for (int i = 0; i < string.length(); ++i) {
            if (Character.isLetterOrDigit(string.charAt(i))) {
                output.append(string.charAt(i));
            } else {
                if (string.charAt(i) == '-' || string.charAt(i) == '_' || string.charAt(i) == '.' || string
                        .charAt(i) == '~') {
                    // unreserved characters are kept as they are
                    output.append(string.charAt(i));
                } else {
                    // Example: "Foo (Bar)!" becomes "Foo-_Bar_-". Non-ASCII letters and digits are
                    // kept as they are.
                    if (string.charAt(i) == '(' || string.charAt(i) == ')' || string.charAt(i) == '[' || string
                            .charAt(i) == ']') {
                        output.append('_');
                    } else {
                        output.append('-');
                    }
                }
            }
        }

        return output.toString();
    }

    /**
     * Append a URI segment to this URI.
     * <p>
     * Note that this method compensates for missing or erroneous '/' and parameter '&' characters on the segment string. That is,
     * if the new segment starts with a '&' character, and the current URI segment ends with '&' (which is a syntax error) then one
     * is removed. This compensation also applies to '/' (URI separator) characters: there should only ever be one URI separator
     * between every segment of a URI path.
     * </p>
     *
     * @param baseURI    the URI to append to
     * @param appendThis the segment to append
     * @return the new full URI including the appended segment
     */
    public static String appendToURI(CharSequence baseURI, CharSequence appendThis) {
        // Two arguments resolve to the varargs buildURI, so the '/' and '&' joining rules apply.
        return buildURI(baseURI, appendThis);
    }

    /**
     * Removes a URI segment from the end of the URI.
     *
     * @param uri the URI to inspect
     * @return the shortened URI resulting from removing the last segment, or null if the passed URI has at most one character.
     */
    public static StringBuilder removeLastSegment(StringBuilder uri) {
        if (null == uri) {
            return null;
        }
        // if there is only portion of the uri, there is no last segment to remove
        if (1 >= uri.length()) {
            return null;
        }

        // lastIndexInSequence ignores the final character, so a trailing '/' is not treated as the
        // cut point.
        int lastSeparator = lastIndexInSequence(uri, URI_SEPARATOR);

        // The builder itself is modified and returned. With no earlier '/', e.g. "abc", everything
        // is deleted and an empty builder is returned, not null.
        return uri.delete(lastSeparator, uri.length());
    }

    private static int lastIndexInSequence(CharSequence uri, char testFor) {
        // 0 is returned when the separator is not found, and also when it is at index 0.
        int last = 0;
        for (int i = uri.length() - 1; i >= 0; --i) {
            if (testFor == uri.charAt(i) && i != uri.length() - 1) {
                last = i;
                break;
            }
        }

        return last;
    }

    /**
     * Removes a URI segment from the start of the URI's relative path.
     *
     * @param uri the URI to inspect
     * @return the remaining path after removing the first segment, or an empty string if there is nothing left.
     */
    public static String removeFirstSegment(String uri) {
        if (null == Strings.emptyToNull(uri)) {
            return "";
        }
        String base = toRelativePath(uri);
        if (0 != base.length() && URI_SEPARATOR == base.charAt(0)) {
            base = base.substring(1);
        }

        if (null == Strings.emptyToNull(base)) {
            return "";
        }

        int slash = base.indexOf(URI_SEPARATOR);
        // A slash that is the last character leaves nothing to return, so "a/" gives "".
        if (0 < slash && slash < base.length() - 1) {
            return base.substring(slash + 1);
        } else {
            return "";
        }
    }

    /**
     * Removes a URI segment from the end of the URI.
     *
     * @param uri the URI to inspect
     * @return the shortened URI resulting from removing the last segment, or null if nothing is left.
     */
    public static String removeLastSegment(String uri) {
        if (null == uri || 0 == uri.length()) {
            return null;
        }
        String result = null;
        int hasMore = uri.length() - 1;
        int lastSeparator = 0;
        int query = -1;

        // The buffer is the same length as the input, and nothing is ever written past the input's
        // own length, so it cannot overflow.
        CharBuffer buffer = CharBuffer.allocate(uri.length());

        for (int i = 0; i < uri.length(); ++i) {
            // is there a segment separator on the original URI string?
            if (uri.charAt(i) == URI_SEPARATOR && 0 > query && // only before query
                    i < hasMore &&                                // only if there is more uri yet
                    uri.charAt(i + 1) != URI_SEPARATOR &&        // not the beginning of protocol
                    !Character.isSpaceChar(uri.charAt(i + 1))) { // not followed by whitespace
                lastSeparator = i;
            }
            // is there a query string value?
            if (uri.charAt(i) == QUERY) {
                // reset the buffer to the last seen segment separator
                query = i;
                buffer.position(lastSeparator);
            }
            buffer.put(uri.charAt(i));
        }

        buffer.flip();
        // there is no query, trim to before the last seen separator
        if (0 > query) {
            buffer.limit(lastSeparator);
        }

        result = buffer.toString();

        return 0 == result.length() ? null : result;
    }

    /**
     * Append the passed URI segments to the buffer
     *
     * @param appendTo
     * @param components
     * @return
     * @see {@link #buildURI(CharSequence...)}
     */
    public static StringBuilder buildURI(StringBuilder appendTo, CharSequence... components) {
        int i = -1;
        // nextSegment skips null and empty components, so they never reach charAt(0).
        while ((i = nextSegment(i, components)) >= 0) {
            // a query string has started
            if (QUERY == components[i].charAt(0)) {
                // the rest of the URI is a query string
                return buildQuery(appendTo, components, i);
            }

            if (0 != appendTo.length()) {
                if ((URI_SEPARATOR != appendTo.charAt(appendTo.length() - 1) && URI_SEPARATOR != components[i]
                        .charAt(0))) {
                    // segments have lost their separator and/or protocol separator
                    appendTo.append(URI_SEPARATOR);
                } else {
                    // segments have doubled separator/protocol separator
                    if ((URI_SEPARATOR == appendTo.charAt(appendTo.length() - 1) && URI_SEPARATOR == components[i]
                            .charAt(0))) {
                        appendTo.deleteCharAt(appendTo.length() - 1);
                    }
                }
            }
            appendTo.append(components[i]);
        }

        // A single trailing '/' is removed from the finished path.
        if (0 != appendTo.length() && URI_SEPARATOR == appendTo.charAt(appendTo.length() - 1)) {
            appendTo.deleteCharAt(appendTo.length() - 1);
        }

        return appendTo;
    }

    private static StringBuilder buildQuery(StringBuilder appendTo, CharSequence[] components, int startAt) {
        int i = startAt;

        // appendTo is read at its last character here. It must already hold a path before the
        // query starts.
        if (URI_SEPARATOR == appendTo.charAt(appendTo.length() - 1)) {
            appendTo.deleteCharAt(appendTo.length() - 1);
        }

        // A '?' is added unless the path already ends in one or the query component brings its
        // own.
        if ((QUERY != appendTo.charAt(appendTo.length() - 1) &&
                QUERY != components[startAt].charAt(0))) {
            appendTo.append(QUERY);
        }
        appendTo.append(components[startAt]);

        while ((i = nextSegment(i, components)) >= 0) {
            // Parameters are joined with a single '&'. Example: "h?x=1" then "y=2" then "&z=3"
            // gives "h?x=1&y=2&z=3". A '&' on both sides is collapsed into one.
            if (0 != appendTo.length() && (PARAM != appendTo.charAt(appendTo.length() - 1) && QUERY != appendTo
                    .charAt(appendTo.length() - 1) && PARAM != components[i].charAt(0))) {
                // parameters have lost their separator and/or protocol separator
                appendTo.append(PARAM);
            } else {
                // parameters have doubled separator/protocol separator
                if ((PARAM == appendTo.charAt(appendTo.length() - 1) && PARAM == components[i].charAt(0))) {
                    appendTo.deleteCharAt(appendTo.length() - 1);
                }
            }
            appendTo.append(components[i]);
        }

        // One trailing '/', '?' or '&' is removed. So an empty query leaves no dangling '?'.
        if (0 != appendTo.length() && (URI_SEPARATOR == appendTo.charAt(appendTo.length() - 1) || QUERY == appendTo
                .charAt(appendTo.length() - 1) || PARAM == appendTo.charAt(appendTo.length() - 1))) {
            appendTo.deleteCharAt(appendTo.length() - 1);
        }

        return appendTo;
    }

    /**
     * Strips any trailing URI separator chars from the passed URI.
     *
     * @param clean the URI to clean
     * @return the URI without trailing separators, or null if nothing is left
     */
    public static String buildURI(CharSequence clean) {
        if (null == clean) {
            return null;
        }

        // Every trailing '/' is stripped. Input made only of slashes, e.g. "///", returns null;
        // "a//" returns "a".
        while (0 < clean.length() && clean.charAt(clean.length() - 1) == URI_SEPARATOR) {
            clean = clean.subSequence(0, clean.length() - 1);
        }
        if (clean.length() == 0) {
            return null;
        }

        return clean.toString();
    }

    /**
     * Join URI segments, inserting the required URI separator chars as needed
     *
     * @param components URI segments. If a segment starts with a / char then this method does not insert an extra separator. All
     *                   null values are skipped over.
     * @return
     */
    public static String buildURI(CharSequence... components) {
        if (components.length == 0) {
            return null;
        }
        // A single component has all its trailing slashes stripped, but an all-slash value gives
        // "" here rather than null. A single non-array argument resolves to buildURI(CharSequence)
        // instead.
        if (components.length == 1) {
            if (null == components[0]) {
                return null;
            }
            String copy = components[0].toString();

            while (0 < copy.length() && copy.charAt(copy.length() - 1) == URI_SEPARATOR) {
                copy = copy.substring(0, copy.length() - 1);
            }
            return copy;
        } else {
            // The capacity is an estimate; StringBuilder grows as needed.
            return buildURI(new StringBuilder(components.length * 8), components).toString();
        }
    }

    // i runs from -1 up to components.length - 1. -1 means there are no further non-empty
    // components.
    private static int nextSegment(int i, CharSequence[] components) {
        // no more segments
        if (i == components.length - 1) {
            return -1;
        }

        int next = i + 1;
        // ignore null/blank segments
        if (null != components[next] && 0 != components[next].length()) {
            return next;
        }

        for (int j = next; j < components.length; ++j) {
            if (null != components[j] && 0 != components[j].length()) {
                return j;
            }
        }

        return -1;
    }

    /**
     * Split a path (a type of URI without a protocol and domain portion) into its segments (which are separated by
     * {@link URIHelper#URI_SEPARATOR} characters), using a LinkedList based implementation.
     *
     * @param path the url path to split into segments.
     * @return a list of strings, with one string per segment.
     */
    public static LinkedList<String> getPathSegments(String path) {
        // Empty segments from leading, trailing or doubled slashes are dropped, so "/a//b/" gives
        // [a, b]. A null path gives an empty list.
        LinkedList<String> output = new LinkedList<>();

        if (null != path) {
            int start = 0;
            for (int i = 0; i < path.length(); ++i) {
                if (URI_SEPARATOR == path.charAt(i)) {
                    if (start < i) {
                        output.add(path.substring(start, i));
                    }
                    start = i + 1;
                }
            }
            if (start < path.length()) {
                output.add(path.substring(start));
            }
        }
        return output;
    }

    /**
     * Determines whether the specified URI references a configured alias to the local host, even if it's not being used directly by the
     * application, and normalises to this naming scheme.
     *
     * @param uri
     * @return
     */
    public static String normaliseLocalhostNames(String uri) {
        return normaliseLocalhostNames(uri, getLocalHostName());
    }

    /**
     * Determines whether the specified URI references a configured alias to the local host, even if it's not being used directly by the
     * application, and normalises to this naming scheme.
     *
     * @param uri
     * @param localhost the preferred host name string to use
     * @return
     */
    public static String normaliseLocalhostNames(String uri, String localhost) {
        Collection<String> aliases = listLocalHostNames();
        // Set iteration order is unspecified. If several aliases match, which one is replaced
        // depends on that order, and only the first match is used.
        for (String aliasHostName : aliases) {
            // the preferred host name, don't use it for substitution!
            if (localhost.equals(aliasHostName)) {
                continue;
            }
            int index = uri.indexOf(aliasHostName);
            // Only the character after the alias is checked: end of string, ':' or '/'.
            if (-1 != index && // alias is in the uri
                    (uri.length() == index + aliasHostName.length() ||  // alias is end of uri, or
                            uri.charAt(index + aliasHostName.length()) == ':' || // alias is followed by port #
                            uri.charAt(index + aliasHostName.length()) == '/')) // alias is followed by path
            {
                // replace() substitutes every occurrence of the alias text in the URI, not only
                // the one checked above. uri and localhost must not be null.
                uri = uri.replace(aliasHostName, localhost);
                break;
            }
        }

        return uri;
    }

    /**
     * Gets the value of property "localhost" from the configuration if set, otherwise it is inferred from the OS and set in the
     * configuration.
     * 
     * @return
     */
    public static String getLocalHostName() {
        // The inferred name is written back under "localhost", so the OS lookup runs only until a
        // value is stored.
        String hostName = SystemContext.get().getConfiguration().getProperty("localhost");

        if (null != hostName) {
            return hostName;
        }
        try {
            hostName = InetAddress.getLocalHost().getHostName();

            SystemContext.get().getConfiguration().setProperty("localhost", hostName);
            if (logger.isInfoEnabled()) {
                logger.info("Preffered host name not set in config, inferring host name: [" + hostName + "]");
            }

            return hostName;
        } catch (UnknownHostException e) {
            throw new RenletroRuntimeException(
                    "FATAL ERROR: Running network enabled code on a machine without an ETHERNET connection!", e);
        }
    }

    public static String getHostName() {
        String hostName = SystemContext.get().getConfiguration().getProperty("HOSTNAME");

        if (null != hostName) {
            return hostName;
        }
        try {
            hostName = InetAddress.getLocalHost().getHostName();
            SystemContext.get().getConfiguration().setProperty("HOSTNAME", hostName);
            if (logger.isInfoEnabled()) {
                logger.info("Actual host name not set in config, inferring host name: [" + hostName + "]");
            }

            return hostName;
        } catch (UnknownHostException e) {
            throw new RenletroRuntimeException(
                    "FATAL ERROR: Running network enabled code on a machine without an ETHERNET connection!", e);
        }
    }

    /**
     * This is a static configuration of the host names that this host is reachable at.
     *
     * @return
     */
    public static Collection<String> listLocalHostNames() {
        // The set is built once and then returned as is. Later configuration changes are not seen,
        // and callers receive the cached set itself, so changing it changes later lookups.
        if (null != hostNames) {
            return hostNames;
        }
        // getHostName is called here for its side effect of storing HOSTNAME in the configuration.
        if (null == SystemContext.get().getConfiguration().getProperty("HOSTNAME")) {
            getHostName();
        }
        String[] configValues = SystemContext.get().getConfiguration().getArrayProperty("hostnames");

        if (null != configValues && 0 != configValues.length) {
            hostNames = new HashSet<>();
            for (String value : configValues) {
                hostNames.add(value);
            }
        }

        if (null != hostNames && logger.isInfoEnabled()) {
            logger.info(
                    "Using config host names: [" + CollectionFormatter.PIPE.format(hostNames) + "]");
        }

        // Implied names are added even when "hostnames" is not configured. In that case they
        // become the whole set.
        hostNames = addImpliedHostNames(hostNames);

        return hostNames;
    }

    private static Set<String> addImpliedHostNames(Set<String> names) {
        try {
            Set<String> inferredNames = new HashSet<>();
            InetAddress[] addrs = Inet4Address.getAllByName(Inet4Address.getLocalHost().getHostName());
            // An empty or null lookup result is turned into UnknownHostException, so it reaches
            // the same fatal error as a failed lookup.
            if (null != addrs && 0 != addrs.length && null != addrs[0]) {
                for (InetAddress inetAddress : addrs) {
                    inferredNames.add(inetAddress.getCanonicalHostName());
                    inferredNames.add(inetAddress.getHostAddress());
                    inferredNames.add(inetAddress.getHostName());
                }
                // The loopback address and "localhost" are always added once lookup succeeds,
                // whatever the resolver returned.
                inferredNames.add("127.0.0.1");
                inferredNames.add("localhost");
            } else {
                throw new UnknownHostException("Failed to determine localhost name or address");
            }

            if (logger.isInfoEnabled()) {
                logger.info("Added Inferred valid host names: [" + CollectionFormatter.PIPE.format(inferredNames)
                        + "]");
            }

            if (null == names) {
                names = inferredNames;
            } else {
                names.addAll(inferredNames);
            }

            // Decimal forms are gathered in a fresh set and merged after the loop. Adding to names
            // while iterating over it would throw ConcurrentModificationException.
            inferredNames = new HashSet<String>();

            decimalIPs:
            for (String name : names) {
                for (int i = 0; i < name.length(); ++i) {
                    // Only names made entirely of digits and dots are converted. Anything
                    // containing a letter is skipped as a domain name.
                    if (!Character.isDigit(name.charAt(i)) && name.charAt(i) != '.') {
                        // domain name, ignore for this step
                        continue decimalIPs;
                    }
                }

                inferredNames.add(Long.toString(IPHelper.dotDecimalToUnsignedInt(name)));
            }

            if (logger.isInfoEnabled()) {
                logger.info("Added valid decimal notation IP addresses: [" + CollectionFormatter.PIPE
                        .format(inferredNames) + "]");
            }

            names.addAll(inferredNames);

            return names;
        } catch (UnknownHostException e) {
            throw new RenletroRuntimeException(
                    "FATAL ERROR: Running network enabled code on a machine without an ETHERNET connection!", e);
        }
    }

    public static String getLastSegment(String path) {
        String result = null;
        int start = -1;
        int end = -1;
        if (null != path && 0 != path.length()) {
            // The scan starts just before the last '?', or at the end when there is no query or
            // the '?' is at index 0 or 1.
            start = path.lastIndexOf(QUERY) - 1;
            if (start <= 0) {
                start = path.length() - 1;
            }
            // A trailing '/' is skipped, so "/a/b/" gives "b". "/a/b?x" also gives "b", and "abc"
            // gives "abc".
            if (path.charAt(path.length() - 1) == URI_SEPARATOR) {
                start--;
            }
            end = start;
            while (start > 0 && path.charAt(start) != URI_SEPARATOR) {
                start--;
            }
            if (start >= 0 && path.charAt(start) == URI_SEPARATOR) {
                start++;
            }
        }

        // A null path keeps start at -1, so this returns null before path.length() is evaluated.
        if (start < 0 || start > path.length() - 1 || end < start) {
            // no last segment
            return result;
        }

        return path.substring(start, end + 1);
    }

    public static String getFirstSegment(String path) {
        String result = null;
        int start = -1;
        int end = -1;
        if (null != path && 0 != path.length()) {
            start = 0;
            // Leading slashes are skipped, then the segment ends before the next '/' or '?'.
            // Example: "//a/b?x" gives "a". "///" runs past the end and returns null.
            while (path.charAt(start) == URI_SEPARATOR) {
                start++;
                if (start > path.length() - 1) {
                    break;
                }
            }
            end = start;
            while (end < path.length() - 1 &&
                    path.charAt(end) != URI_SEPARATOR &&
                    path.charAt(end) != QUERY) {
                end++;
            }
            if (end < path.length() &&
                    (path.charAt(end) == URI_SEPARATOR || path.charAt(end) == QUERY)) {
                end--;
            }
        }

        if (start < 0 || start > path.length() - 1 || end < start) {
            // no first segment
            return result;
        }

        return path.substring(start, end + 1);
    }

    /**
     * The URI consists of the following components, as per:
     * <p>
     * <pre>
     * - [protocol:][//[user[:password] &#064;]domain[:port]][path...][?query...]
     * </pre>
     * <p>
     * This method returns the user/domain/port sub section of the URI.
     *
     * @param uriString input URI
     * @return the authority section of the URI, or null if the URI has no authority (i,e. it is a relative or a blank URI)
     */
    public static String getAuthority(String uriString) {
        String result = null;
        // start is either at the beginning of the string, or the beginning of
        // the URI's protocol portion
        int start = (null == uriString) ? -1 : 0;
        int end = -1;
        if (null != uriString && 0 != uriString.length()) {
            // The start index first moves to the first ':' or '@'. The branches below then decide
            // whether an authority follows it.
            while (start < uriString.length() && uriString.charAt(start) != PORT_PROTOCOL_MARK &&
                    uriString.charAt(start) != USER) {
                start++;
            }

            if (start + 3 < uriString.length() &&
                    uriString.charAt(start + 1) == URI_SEPARATOR &&
                    uriString.charAt(start + 2) == URI_SEPARATOR) {
                start = start + 3;
            } else if (start + 4 < uriString.length() && start < uriString.indexOf(PROTOCOL_SEPARATOR, start)) {
                start = uriString.indexOf(PROTOCOL_SEPARATOR, start) + PROTOCOL_SEPARATOR.length();
            } else if (-1 != uriString.indexOf(USER)) {
                start = uriString.indexOf(USER);
            } else if (start + 1 < uriString.length()) {
                // a bare host:port, if only digits follow the colon
                start += 1;
                boolean isAuth = false;
                while (start < uriString.length()) {
                    isAuth = Character.isDigit(uriString.charAt(start));
                    if (!(isAuth)) {
                        break;
                    }
                    ++start;
                }
                if (isAuth) {
                    return uriString;
                }
                start = uriString.length();
            } else {
                start = uriString.length();
            }

            // -1 indicates no port mark seen yet
            int portMark = -1;
            // The scan stops before '/', ';' or '?'. It also stops before a second colon, so only
            // one port mark is accepted.
            for (int i = start; i < uriString.length(); ++i) {
                end = i;
                // skip over any user portion
                if (uriString.charAt(i) == USER) {
                    start = i + 1;
                    portMark = -1;
                } else if (uriString.charAt(i) == URI_SEPARATOR ||
                        uriString.charAt(i) == OPTIONS_MARK ||
                        uriString.charAt(i) == QUERY) {
                    end--;
                    break;
                } else if (uriString.charAt(i) == PORT_PROTOCOL_MARK) {
                    if (-1 == portMark) {
                        portMark = i;
                    } else {
                        end--;
                        break;
                    }
                }
            }
        }

        // A null input has start -1, so this test returns before uriString.length() is ever
        // evaluated. An empty input fails on start >= -1.
        if (start < 0 || start >= uriString.length() - 1 || end <= start) {
            // no authority portion, it must be something like "file:/" or "news:"
            return result;
        }
        result = uriString.substring(start, end + 1);

        return result;
    }

    /**
     * This returns the host/domain portion of the URI's authority section. If no port is specified then this returns the same
     * as {@link #getAuthority(String)}.
     *
     * @param uriString
     * @return the host/domain portion of the authority section of the URI, or null if the URI has no authority
     */
    public static String getHost(String uriString) {
        String result = getAuthority(uriString);

        if (null != result) {
            // Everything from the first ':' on is dropped. An authority without a port is returned
            // unchanged.
            int i = result.indexOf(PORT_PROTOCOL_MARK);
            if (i > 0) {
                result = result.substring(0, i);
            }
        }

        return result;
    }

    /**
     * This returns the port of the URI's authority section. If no port is specified then the default port of a known scheme is
     * returned.
     *
     * @param uriString
     * @return the port of the URI, or 0 if the URI has no authority
     */
    public static int getPort(String uriString) {
        String authority = getAuthority(uriString);
        int port = 0;

        if (null != authority) {
            int i = authority.indexOf(PORT_PROTOCOL_MARK);
            // i is the index just after the colon. i > 1 means a colon was found at index 1 or
            // later.
            ++i;
            if (i > 1) {
                // Integer.parseInt throws NumberFormatException when the text after the colon is
                // not a number.
                port = Integer.parseInt(authority.substring(i));
            } else {
                if (uriString.startsWith("https:")) {
                    port = 443;
                } else if (uriString.startsWith("http:")) {
                    port = 80;
                } else if(uriString.contains("jdbc")) {
                    if(uriString.contains("mysql")) {
                        port = 3306;
                    } else if(uriString.contains("oracle")) {
                        port = 1521;
                    } else if(uriString.contains("sqlserver")) {
                        port = 1433;
                    } else if(uriString.contains("postgresql")) {
                        port = 5432;
                    } else if(uriString.contains("sybase")) {
                        port = 7100;
                    } else if(uriString.contains("db2")) {
                        port = 50000;
                    } else if(uriString.contains("derby")) {
                        port = 1527;
                    }
                } else {
                    // Any other scheme without an explicit port defaults to 80.
                    port = 80;
                }
            }
        }

        return port;
    }

    /**
     * Retrieves the URI protocol (scheme) e.g. http, https, jms, file
     *
     * @param uriString the uri to parse the scheme from
     * @return the scheme name, or null if the string is not a valid URI
     */
    public static String getProtocol(String uriString) {
        String result = null;
        int end = 0;

        if (uriString != null && uriString.length() > 1) {
            // The scheme is whatever precedes the first ':', so "host:80" gives "host". Input with
            // no colon, a leading colon or fewer than 2 characters gives null.
            while (end < uriString.length() && uriString.charAt(end) != PORT_PROTOCOL_MARK) {
                end++;
            }
            if (end != 0 && end < uriString.length()) {
                result = uriString.substring(0, end);
            }
        }

        return result;
    }

    /**
     * Determines whether the child URI is a direct child of the parent URI.
     *
     * @param parentURI
     * @param childURI
     * @return
     */
    public static boolean isParentAndChild(String parentURI, String childURI) {
        if (null == parentURI || null == childURI) {
            return false;
        }

        if (isRelative(parentURI) || isRelative(childURI)) {
            parentURI = toRelativePath(parentURI);
            childURI = toRelativePath(childURI);
        } else {
            // normalise host names usage for the purpose of this test
            parentURI = normaliseLocalhostNames(parentURI);
            childURI = normaliseLocalhostNames(childURI);
        }

        // The parent must be non-empty and strictly shorter than the child, so equal strings are
        // never parent and child.
        boolean result = parentURI.length() < childURI.length() && parentURI.length() != 0;

        if (result) {
            result = childURI.startsWith(parentURI);
        }

        // the remainder of the child must start with a separator
        if (result) {
            int start = parentURI.length();

            // A parent ending in '/' starts the remainder one character earlier, so the remainder
            // still begins with '/'. Example: "/a/" and "/a/b" give "/b".
            if (parentURI.charAt(parentURI.length() - 1) == URIHelper.URI_SEPARATOR) {
                // the parent has a trailing separator, include it in the remainder
                start -= 1;
            }

            String childPath = childURI.substring(start);
            // The remainder must be '/' plus at least one more character. This also rejects a
            // sibling such as "/ab" against "/a".
            result = childPath.charAt(0) == URIHelper.URI_SEPARATOR && 1 < childPath.length();

            // check that the segment does not contain any URI separators or whitespace
            if (result) {
                // The last character is excluded from the slash check, so a child with one
                // trailing '/' such as "/a/b/" still counts as direct.
                for (int i = 1; i < childPath.length() - 1; ++i) {
                    result = childPath.charAt(i) != URIHelper.URI_SEPARATOR &&
                            !(Character.isWhitespace(childPath.charAt(i)));
                    if (!(result)) {
                        break;
                    }
                }
                if (result) {
                    result = !Character.isWhitespace(childPath.charAt(childPath.length() - 1));
                }
            }
        }

        return result;
    }

    /**
     * Determines whether the two uris share the same parent.
     *
     * @param uri
     * @param compareWith
     * @return
     */
    public static boolean areSiblings(String uri, String compareWith) {
        boolean result = null != uri && null != compareWith;
        if (result) {
            if (isRelative(uri) || isRelative(compareWith)) {
                uri = toRelativePath(uri);
                compareWith = toRelativePath(compareWith);
            } else {
                // normalise host names usage for the purpose of this test
                uri = normaliseLocalhostNames(uri);
                compareWith = normaliseLocalhostNames(compareWith);
            }

            String first = removeLastSegment(uri);
            String second = removeLastSegment(compareWith);

            // Two URIs with no removable segment (both null) also count as siblings.
            if (null == first) {
                result = (null == second);
            } else {
                result = first.equals(second);
            }
        }

        return result;
    }

    /**
     * Warning! The implementation of this method currently relies on the presence of a host name!
     *
     * <pre>
     * - [protocol:][//[user[:password] &#064;]domain[:port]]
     * </pre>
     *
     * @param target
     * @return
     */
    public static String getRootURI(String target) {
        if (null == target || 0 == target.length()) {
            return null;
        }
        String authority = getAuthority(target);
        if (null == authority || 0 == authority.length()) {
            return null;
        }
        int end = 0;
        for (int i = 0; i < target.length(); ++i) {
            if (target.charAt(i) == ':') {
                end = (i + 1) + 2;
                break;
            }
        }
        if (0 != end) {
            StringBuilder output = new StringBuilder(24);
            output.append(target.substring(0, end)).append(authority);

            return output.toString();
        } else {
            return null;
        }
    }

    /**
     * Warning! The implementation of this method currently relies on the presence of a host name!
     *
     * <pre>
     * - [protocol:][//[user[:password] &#064;]domain[:port]]
     * </pre>
     *
     * @param target
     * @return
     */
    public static String getRootURI(URI target) {
        if (null == target || null == target.getAuthority()) {
            return null;
        }
        StringBuilder output = new StringBuilder(24);
        // java.net.URI.getAuthority includes any user info, so this result can differ from
        // getRootURI(String) for the same address.
        output.append(target.getScheme()).append(PROTOCOL_SEPARATOR).append(target.getAuthority());

        return output.toString();
    }

    /**
     * Strips the schema and authority information from a URI, leaving only the non-domain specific path.
     *
     * @param uri
     * @return
     */
    public static String toRelativePath(String uri) {
        String result = uri;
        // A value starting with '/' is already a path and is returned unchanged, as is one with no
        // colon or a colon at index 0.
        if (null != uri && 0 != uri.length() && uri.charAt(0) != URI_SEPARATOR) {
            int start = uri.indexOf(PORT_PROTOCOL_MARK);
            int end = uri.length();
            if (0 < start) {
                // strip off only the authority segment
                start += 3;
                while (start < end && uri.charAt(start) != URI_SEPARATOR) {
                    start++;
                }

                result = uri.substring(start);
            }
        }

        return result;
    }

    /**
     * Strips the schema, authority, resource identifier and query information from a URI, leaving only the non-domain specific path.
     *
     * @param uri
     * @return
     */
    public static String toRelativePathOnly(String uri) {
        String result = uri;
        if (null != uri && 0 != uri.length()) {
            int start = uri.indexOf(PORT_PROTOCOL_MARK);
            int end = uri.lastIndexOf(QUERY);
            if (0 > end) {
                end = uri.lastIndexOf('#');
            }
            if (0 > end) {
                end = uri.length();
            }
            if (0 < start) {
                // strip off only the authority segment
                start += 3;
                while (start < end && uri.charAt(start) != URI_SEPARATOR) {
                    start++;
                }
            } else {
                start = 0;
            }

            result = uri.substring(start, end);
        }

        return result;
    }

    public static boolean isURI(String scheme, String test) {
        if (null == scheme || 0 == scheme.length() || null == test) {
            return false;
        }

        if (test.length() < scheme.length() + PROTOCOL_SEPARATOR.length() + 1) {
            return false;
        }

        for (int i = 0; i < scheme.length(); ++i) {
            if (Character.toLowerCase(test.charAt(i)) != Character.toLowerCase(scheme.charAt(i))) {
                return false;
            }
        }

        if (test.charAt(scheme.length()) == PORT_PROTOCOL_MARK &&
                test.charAt(scheme.length() + 1) == URI_SEPARATOR &&
                test.charAt(scheme.length() + 2) == URI_SEPARATOR) {
            return true;
        }

        return false;
    }

    public static boolean isRelative(String uri) {
        if (null == uri || uri.length() == 0) {
            return true;
        }

        // try check for a full URI
        if (uri.charAt(0) != URI_SEPARATOR) {
            for (int i = 0; i < uri.length(); ++i) {
                // Only a ':' directly followed by '/' marks an absolute URI. "file:/x" is
                // absolute, while "mailto:x" and "host:80/x" are relative.
                if (uri.charAt(i) == PORT_PROTOCOL_MARK && i + 1 < uri.length() && uri.charAt(i + 1) == URI_SEPARATOR) {
                    return false;
                }
            }
        }

        return true;
    }

    public static List<Property<?>> readQueryString(String queryString, String encoding) {
        List<Property<?>> parameters = new ArrayList<Property<?>>();
        if (null != queryString && 0 != queryString.length()) {
            // Names and values are decoded after the split on '&' and '=', so an encoded %26 or %3D
            // stays in its value.
            if (queryString.charAt(0) == QUERY) {
                queryString = queryString.substring(1);
            }
            String[] paramArray = Strings.split(queryString, PARAM);

            for (String pair : paramArray) {
                parameters.add(readParameterString(pair, encoding));
            }
        }

        return parameters;
    }

    /**
     *
     * @param key the parameter name to look for
     * @param queryString the full query string, including '?' char if required
     * @param encoding URL encoding used in the query string
     * @return true if the query string contains a parameter called {@code key} (the value does not have to be present)
     */
    public static boolean hasParameter(String key, String queryString, String encoding) {
        if (null == Strings.emptyToNull(queryString) || null == Strings.emptyToNull(key)) {
            return false;
        }

        if (queryString.charAt(0) == QUERY) {
            queryString = queryString.substring(1);
        }

        // Each name is decoded after the split on '&', so an encoded %26 or %3D stays in its value.
        // The key must be followed by '=', so a bare flag such as "?debug" is not found.
        int i;
        for (String pair : queryString.split(String.valueOf(PARAM))) {
            if (0 < (i = pair.indexOf('=')) && key.equals(decode(pair.substring(0, i), encoding))) {
                return true;
            }
        }

        return false;
    }

    public static String readParamFromQueryString(String key, String queryString, String encoding) {
        if (null == Strings.emptyToNull(queryString) || null == Strings.emptyToNull(key)) {
            return null;
        }

        if (queryString.charAt(0) == QUERY) {
            queryString = queryString.substring(1);
        }

        // Each name and value is decoded after the split on '&', so an encoded %26 or %3D stays in
        // its value. Example: "?a=1&b=22" with key "b" returns "22".
        int i;
        for (String pair : queryString.split(String.valueOf(PARAM))) {
            if (0 < (i = pair.indexOf('=')) && key.equals(decode(pair.substring(0, i), encoding))) {
                // the parameter has no value
                return (i + 1 < pair.length()) ? decode(pair.substring(i + 1), encoding) : null;
            }
        }

        return null;
    }

    public static List<Property<?>> readQueryString(String queryString) {
        return readQueryString(queryString, "UTF-8");
    }

    private static Property<?> readParameterString(String pair, String encoding) {
        // An empty pair yields null, and readQueryString adds that null to its list as is.
        if (null == pair || 0 == pair.length()) {
            return null;
        }
        String name = decode(pair, encoding);
        String value = null;
        int i = 0;
        // An '=' at index 0 is not a split point: "=v" becomes a name of "=v" with a null value.
        // "a=" also has a null value.
        if (0 < (i = pair.indexOf('='))) {
            name = decode(pair.substring(0, i), encoding);
            if (pair.length() > i + 1) {
                value = decode(pair.substring(i + 1), encoding);
                // A comma in the value produces a list property. Example: "a=1,2" gives a list of
                // "1" and "2".
                if (value.indexOf(',') != -1) {
                    return new Property<List<String>>(name, Arrays.asList(Strings.split(value, ',')));
                }
            }
        }
        return new Property<String>(name, value);

    }

    private static String decode(String text, String encoding) {
        if (null == encoding) {
            return text;
        }
        try {
            return URLDecoder.decode(text, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new RenletroRuntimeException(
                    "Cannot parse Query String, enconding: " + encoding + " is invalid: " + e, e);
        }
    }

    /**
     * Builds a safe, encoded query string from the supplied parameters and returns it as URI segment. If a parameter has a null value,
     * its name in braces is used as the value, this makes working with paramter templates easier e.g. "?private-key={private-key}".
     *
     * Every name and value is encoded with {@link java.net.URLEncoder#encode(String, String)} using the "UTF-8" encoding.
     *
     * @param params Proeprty name/value collection to create query string from
     * @return query string safe segment, with leading question mark ("?"), and name-value pairs encoded and placed in the query string
     * @see {@link java.net.URLEncoder#encode(String, String)}
     */
    public static <T extends Property<?>> String toQueryString(Collection<T> params) {
        // An empty or null collection gives null rather than a bare "?".
        if (null == params || params.isEmpty()) {
            return null;
        }

        StringBuilder builder = new StringBuilder(params.size() * 12);
        Iterator<? extends Property<?>> iterator = params.iterator();

        Property<?> p = null;
        try {
            builder.append(QUERY);

            while (iterator.hasNext()) {
                p = iterator.next();
                builder.append(URLEncoder.encode(p.getName(), "UTF-8"));
                builder.append('=');
                // A null value becomes "{name}" with the raw, unencoded name. Example: a=1 and
                // b=null give "?a=1&b={b}".
                if (null == p.getValue()) {
                    builder.append('{');
                    builder.append(p.getName());
                    builder.append('}');
                } else {
                    builder.append(URLEncoder.encode(p.getStringValue(), "UTF-8"));
                }
                if (iterator.hasNext()) {
                    builder.append('&');
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new RenletroRuntimeException(
                    "Fatal error: default characterset [UTF-8] caused encoding error: " + e, e);
        }

        return builder.toString();
    }

    public static boolean areAuthoritiesEqual(String authority1, String authority2) {
        if (null == authority1 && null == authority2) {
            return true;
        }
        if(null == authority1 || null == authority2) {
            return false;
        }
        if(0 == authority1.length() && 0 == authority2.length()) {
            return true;
        }
        if(0 == authority1.length() || 0 == authority2.length()) {
            return false;
        }
        // An exact string match returns true without touching the host-name configuration.
        boolean match = authority1.equals(authority2);
        if (!match) {
            int colon1 = authority1.lastIndexOf(':');
            // The IPv6 loopback literal ends in ":1", which would look like a port. A last colon
            // at length - 2 on exactly that string is treated as no port.
            if (authority1.length() - 2 == colon1 && IPV6_LOCALHOST.equals(authority1)) {
                colon1 = -1;
            }
            int colon2 = authority2.lastIndexOf(':');
            if (authority2.length() - 2 == colon2 && IPV6_LOCALHOST.equals(authority2)) {
                colon2 = -1;
            }
            if (authority1.length() - colon1 == authority2.length() - colon2) {
                // they match if they are the same length and the same after the
                // last ':'
                match = true;
                // start from the right hand side, i.e. the port
                // number and work backwards
                for (int i = authority1.length() -1, j = authority2.length() -1; i >= colon1 ; --i) {
                    if (authority1.charAt(i) != authority2.charAt(j--)) {
                        match = false;
                        break;
                    }
                }
            }
            // Host names are compared only when the ports matched or neither side has a port. If
            // the ports differ, the result stays false without any host lookup.
            if (match || (-1 == colon1 && -1 == colon2)) {
                // check for alias host names
                String host1 = (-1 != colon1 && !(IPV6_LOCALHOST.equals(authority1))) ? authority1.substring(0, colon1) : authority1;
                String host2 = (-1 != colon2 && !(IPV6_LOCALHOST.equals(authority2))) ? authority2.substring(0, colon2) : authority2;
                Collection<String> lookup = listLocalHostNames();
                // replace local host aliases with the preferred host name
                if (lookup.contains(host1)) {
                    host1 = getLocalHostName();
                }

                if (lookup.contains(host2)) {
                    host2 = getLocalHostName();
                }

                match = host1.equals(host2);
            }
        }

        return match;
    }

    /**
     *
     * @param url url string that may contain URL template parameters
     * @return true if the URL contains any URL template parameters, otherwise false
     */
    public static boolean isURLTemplate(String url) {
        // Any '{' counts, whether or not a matching '}' follows.
        return null != url && -1 != url.indexOf('{');
    }
}
