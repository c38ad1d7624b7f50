/*
 * Maps configured URL patterns to HTTP credentials and answers which credentials, if any, apply to
 * a given URL. Each property named authorisation.<name>.url holds one or more space-separated URLs
 * or patterns. initialise turns each one into an IsLike constraint, files it under its authority
 * in a set ordered longest first, and links it to Credentials built from the sibling username,
 * password and scheme properties. A lookup normalises localhost names, finds the set for the URL's
 * authority and returns the credentials of the first constraint that allows the URL. Both maps are
 * rebuilt from scratch whenever an authorisation property changes after construction.
 */
package com.renletro.utils.http;

import com.renletro.utils.Property;
import com.renletro.utils.PropertyBag;
import com.renletro.utils.PropertySet;
import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.SystemContext;
import com.renletro.utils.data.constraints.IsLike;
import com.renletro.utils.text.CollectionFormatter;
import com.renletro.utils.text.Strings;
import com.renletro.utils.uri.URIHelper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CredentialsConfiguration extends Configuration {
	
	private final static Logger logger = LogManager.getLogger(CredentialsConfiguration.class);

	private static final long serialVersionUID = 1L;
	public static final String OPTION_BASE = "authorisation";
	public static final String OPTION_FILE = OPTION_BASE + ".properties";
	public static final String OPTION_SUFFIX_URL = "url";
	public static final String OPTION_SUFFIX_USERNAME = "username";
	public static final String OPTION_SUFFIX_PASSWORD = "password";
	public static final String OPTION_SUFFIX_SCHEME = "scheme";
	/**
	 * Matches names such as authorisation.intranet.url, where the middle part may hold only
	 * letters, digits, underscores and hyphens, and both dots are literal.
	 */
	private static Pattern URL_REGEX = Pattern.compile(OPTION_BASE + "\\.[a-zA-Z0-9_-]+\\."
			+ OPTION_SUFFIX_URL);
	private static CredentialsConfiguration defaultCredentials;
	
	/**
	 * Built on the first call from the configuration loaded under the authorisation base name;
	 * later calls return that same instance.
	 */
	public static CredentialsConfiguration getDefault() {
		if(null == defaultCredentials) {
			Configuration config = SystemContext.get().loadConfiguration(OPTION_BASE);
			defaultCredentials = new CredentialsConfiguration(config);
		}
		
		return defaultCredentials;
	}

	/**
	 * Authority string to its URL constraints, each set kept longest first by ContsraintSorter.
	 */
	private Map<String, Set<IsLike>> authorityMap;
	/**
	 * Constraint to the credentials returned when a URL matches it.
	 */
	private Map<IsLike, Credentials> authorisationMap;
	
	/**
	 * False until the first initialise finishes, so notifyListeners does not rebuild the maps
	 * before a constructor has built them.
	 */
	private boolean initialised;

	public CredentialsConfiguration() {
		initialise();
	}

	public CredentialsConfiguration(PropertySet defaults) {
		super(defaults);
		initialise();
	}

	public CredentialsConfiguration(PropertyBag defaults) {
		super(defaults);
		initialise();
	}

	public CredentialsConfiguration(Properties defaults) {
		super(defaults);
		initialise();
	}

	public CredentialsConfiguration(String[] defaults) {
		super(defaults);
		initialise();
	}

	public CredentialsConfiguration(String parseMe) {
		super(parseMe);
		initialise();
	}

	public CredentialsConfiguration(String parseMe, String propertyDelimiter) {
		super(parseMe, propertyDelimiter);
		initialise();
	}

	public CredentialsConfiguration(String parseMe, String propertyDelimiter, String nameValueDelimiter) {
		super(parseMe, propertyDelimiter, nameValueDelimiter);
		initialise();
	}

	public boolean authorityHasCredentials(String authority) {
		
		if (logger.isDebugEnabled()) {
			logger.debug("Checking authorisation required for: " + authority + " normalised to: "
					+ URIHelper.normaliseLocalhostNames(authority));
			}

		if(!this.authorityMap.containsKey(URIHelper.normaliseLocalhostNames(authority))) {
			logger.debug("Failed to match: " + authority + " normalised to: "
					+ URIHelper.normaliseLocalhostNames(authority) + " with any of the following: " + CollectionFormatter.DEFAULT.format(this.authorityMap.keySet()));
		}
		
		// The argument is normalised the same way stored URLs were, so the check compares like
		// with like.
		return this.authorityMap.containsKey(URIHelper.normaliseLocalhostNames(authority));
		
	}

	public Credentials getAuthorisation(String url) {
		
		String normalisedURL = URIHelper.normaliseLocalhostNames(url);
		
		Credentials auth = null;

		// Only the authority selects the candidate set; the full normalised URL is then tested
		// against each constraint in that set.
		Set<IsLike> pathList = this.authorityMap.get(URIHelper.getAuthority(normalisedURL));

		if (null == pathList || pathList.isEmpty()) {
			if (logger.isDebugEnabled()){
				logger.debug("Cannot find authorisation restrictions for " + url + " normalised to: " + normalisedURL);
			}
		} else {
			for (IsLike constraint : pathList) {
				if (constraint.allow(normalisedURL)) {
					auth = this.authorisationMap.get(constraint);
					if (logger.isDebugEnabled()) {
						logger.debug("URL constraint: " + constraint + " matches " + url + " normalised to: " + normalisedURL
								+ " with autorisation: " + auth);
					}
					break;
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("URL constraint: " + constraint + " does NOT match " + url + " normalised to: " + normalisedURL);
					}
				}
			}
		}

		return auth;
	}
	
	@Override
	protected void notifyListeners(String name, String oldValue, String newValue) {
		
		// A null name returns at once, so the superclass listeners are not told either.
		if(null == name) {
			return;
		}
		
		// Any change to a name under the authorisation base rebuilds both maps from all
		// properties; before initialised is set, each constructor calls initialise itself after
		// super returns.
		if(this.initialised && name.startsWith(OPTION_BASE)) {
			initialise();
		}

		super.notifyListeners(name, oldValue, newValue);
	}

	private void initialise() {
		// Fresh maps replace the old ones, so constraints from removed or changed properties do
		// not linger.
		this.authorityMap = new HashMap<>();
		this.authorisationMap = new HashMap<>();

		Set<Property<String>> urls = getProperties(URL_REGEX);

		for (Property<String> url : urls) {
			createAuthorisation(url);
		}
		
		this.initialised = true;

	}

	private void createAuthorisation(Property<String> url) {
		// Stored in the same normalised form as the lookups use, so localhost aliases match alike.
		url = new Property<String>(url.getName(), URIHelper.normaliseLocalhostNames(url.getStringValue()));
		// Several space-separated entries are handled by calling this method once per entry under
		// the same property name, so all of them share one set of credentials.
		String split[] = Strings.split(url.getStringValue(), " ");
		if (null != split && 1 < split.length) { // More than one item
			for (int i = 0; i < split.length; i++) {
				createAuthorisation(new Property<String>(url.getName(), split[i]));
			}
		} else {
			
			IsLike pathPattern = null;

			if (URIHelper.isValidURLPath(URIHelper.toRelativePath(url.getStringValue()))) {
				// A simple path
				pathPattern = new IsLike(url.getStringValue());
			} else if (url.getStringValue().endsWith("/*")) {
				String pattern = url.getStringValue().substring(0, url.getStringValue().length() - 2);
				pattern = pattern + "[/]{0,1}.*";
				pathPattern = new IsLike(Pattern.compile(pattern));
			} else {
 				pathPattern = new IsLike(Pattern.compile(url.getStringValue()));
			}

			// Strips the url suffix, so authorisation.intranet.url gives the base
			// authorisation.intranet. for the sibling properties.
			Credentials auth = matchCredentials(url.getName().substring(0, url.getName().length() - OPTION_SUFFIX_URL.length()));

			// Without a username nothing is stored, so this URL never matches.
			if (null != auth) {
				String authority = URIHelper.getAuthority(url.getStringValue());
				// A final character that is neither a letter nor a digit is dropped from the key,
				// e.g. host: becomes host.
				if (!Character.isLetterOrDigit(authority.charAt(authority.length() - 1))) {
					authority = authority.substring(0, authority.length() - 1);
				}
				Set<IsLike> pathList = createPathList(authority);

				pathList.add(pathPattern);
				
				if(logger.isDebugEnabled()){
					logger.debug("Adding authorisation credentials " + auth + " for " + pathPattern);
				}

				this.authorisationMap.put(pathPattern, auth);
			}

		}

	}

	/**
	 * Supplies each authority's set with the match order that getAuthorisation relies on.
	 */
	private class ContsraintSorter implements Comparator<IsLike> {

		@Override
		public int compare(IsLike o1, IsLike o2) {
			// Longest first; equal lengths are ordered by text so that neither is dropped
			int diff = o2.toString().length() - o1.toString().length();
			return 0 != diff ? diff : o1.toString().compareTo(o2.toString());
		}

	}

	/**
	 * Returns the authority's existing set or registers a new empty sorted one, so additions land
	 * directly in the map's set.
	 */
	private Set<IsLike> createPathList(String authority) {
		Set<IsLike> set = this.authorityMap.get(authority);
		if (null == set) {
			set = new TreeSet<>(new ContsraintSorter());
			if (logger.isDebugEnabled()){
				logger.debug("Creating new Authorisation Map for: " + authority);
			}
			this.authorityMap.put(authority, set);
		}

		return set;
	}

	private Credentials matchCredentials(String propertyBase) {
		String username = getProperty(propertyBase + OPTION_SUFFIX_USERNAME);

		if (null == username) {
			return null;
		}

		// The realm is the part between the base and the trailing dot: for authorisation.intranet.
		// it takes characters 14 up to length minus 1, giving intranet.
		String realm = propertyBase.substring(OPTION_BASE.length() + 1, propertyBase.length() - 1);

		String password = getProperty(propertyBase + OPTION_SUFFIX_PASSWORD);
		String scheme = getProperty(propertyBase + OPTION_SUFFIX_SCHEME);

		// The password may be null; the scheme is passed only when configured, otherwise the
		// three-argument constructor is used.
		if (null != scheme) {
			return new Credentials(username, password, realm, scheme);
		} else {
			return new Credentials(username, password, realm);
		}
	}

	/**
	 * @return a copy of the URL constraint to credentials mapping
	 */
	public Map<IsLike, Credentials> getCredentialsMap() {
		// Shallow copy: callers may change the returned map without affecting lookups, but the
		// IsLike and Credentials objects are shared.
		HashMap<IsLike, Credentials> copy = new HashMap<IsLike, Credentials>();
		copy.putAll(this.authorisationMap);
		return copy;
	}

}
