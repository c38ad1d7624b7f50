/*
 * Loads HTML and plain-text email templates from a directory, picks the file for a locale and
 * fills in variables. The constructors check the directory and build a LocaleFileResolver. html
 * and text force the file extension and then call loadAndCompile, which resolves the file for the
 * locale. loadTemplate looks in the OnChangeFileCache before loadBytes reads the disk, and compile
 * then substitutes the variables. The cache and the resolver are fixed at construction and shared
 * by every call.
 */
package com.renletro.utils.text;

import com.renletro.utils.app.Configuration;
import com.renletro.utils.app.ConfigurationException;
import com.renletro.utils.io.FileCache;
import com.renletro.utils.io.LocaleFileResolver;
import com.renletro.utils.io.OnChangeFileCache;
import com.renletro.utils.io.ResourceFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tool for loading Email template files using the locale resolver.
 *
 */
public class EmailTemplates {

	private static final Logger logger = LogManager.getLogger(EmailTemplates.class);

	private static final String DEFAULT_TEMPLATE_DIR = "data/email";

	private static final int MAX_CACHE_SIZE = 32;

	/**
	 * 100*1024 is 102400; it is given to the cache together with the entry count and the delay
	 * above.
	 */
	private static final long MAX_FILE_SIZE = 100*1024;

	private static final long LOOKUP_DELAY = 10000;

	/**
	 * If provided, gives the directory where the mail template files are stored,
	 * otherwise the default path is used.
	 */
	public static final String OPTION_TEMPLATE_DIR = "email.templates.dir";

	private final OnChangeFileCache cache = new OnChangeFileCache(MAX_CACHE_SIZE, MAX_FILE_SIZE, LOOKUP_DELAY);

	private final LocaleFileResolver finder;

	public EmailTemplates(Configuration config) throws ConfigurationException {
		this.finder = setLocaleResolver(config);
	}

	private LocaleFileResolver setLocaleResolver(Configuration config) throws ConfigurationException {
		// Uses the configured directory, or data/email when the option is unset; a path that
		// cannot be found fails construction instead of the first send.
		ResourceFinder rf = new ResourceFinder(config.getProperty(OPTION_TEMPLATE_DIR, DEFAULT_TEMPLATE_DIR));
		if(rf.isMissing()) throw new ConfigurationException("Could not find Email templates directory: " + rf);
		return setLocaleResolver(rf.getFile());
	}

	public EmailTemplates(File mailDirectory) throws ConfigurationException {
		this.finder = setLocaleResolver(mailDirectory);
	}

	/**
	 * Checks the template directory is an existing, readable directory and
	 * creates the locale resolver for it.
	 *
	 * @param mailDirectory The email templates directory.
	 *
	 */
	private LocaleFileResolver setLocaleResolver(File mailDirectory) throws ConfigurationException {
		// A null path counts as missing; the checks run in order (exists, is a directory, is
		// readable), so the message names the first problem found.
		if(null == mailDirectory
		|| ! mailDirectory.exists()) throw new ConfigurationException("Email templates directory: " 
				+ mailDirectory + " does not exists");
		if(! mailDirectory.isDirectory()) throw new ConfigurationException("Configured email templates file: " 
				+ mailDirectory + " is not a directory");
		if(! mailDirectory.canRead()) throw new ConfigurationException("Cannot access email templates file: " 
				+ mailDirectory + ", check permissions");
		logger.info("Configured new local Email template directory: " + mailDirectory);
		return new LocaleFileResolver(mailDirectory);
	}

	public String html(String template, Map<String, String> variables) {
		return html(LocaleFileResolver.DEFAULT_LOCALE, template, variables);
	}

	public String html(String locale, String templateName, Map<String, String> variables) {
		// Only the last extension is cut, so "welcome.v2.txt" becomes "welcome.v2.html" and a name
		// without a dot just gets ".html".
		int dot = templateName.lastIndexOf('.');
		if(-1 != dot) {
			templateName = templateName.substring(0, dot); //remove existing extensions
		}
		templateName += ".html"; // ensure template has the correct extension type
		return loadAndCompile(locale, templateName, variables);
	}

	private String loadAndCompile(String locale, String templateName, Map<String, String> variables) {
		//
		// Load the template
		File src = this.finder.get(templateName, locale);
		// A null here means no file for this name and locale; the caller gets null rather than an
		// exception.
		if(null == src) return null;
		String template = loadTemplate(src);
		if(null == template) return null;
		//
		// Substitute the parameters
		return compile(template, variables);
	}

	private String compile(String template, Map<String, String> variables) {
		// With no variables the template is returned unchanged.
		if(null == variables) return template;
		return Strings.paramSubstitution(template, variables.entrySet());
	}

	private String loadTemplate(File src) {
		// A cache hit avoids reading the disk. On a miss, content that is not empty is offered to
		// the cache, and if the cache declines it the bytes are decoded directly. An empty or
		// unreadable file ends up as "".
		FileCache.Entry entry = this.cache.checkCache(src);
		if(null == entry) {
			byte[] content = loadBytes(src);
			if(null != content
			&& 0 != content.length) {
				entry = this.cache.cache(src, content);
				if(null == entry) return new String(content, Strings.UTF8_CHARACTERSET);
			}
		}
		logger.debug("Template cache Entry " + entry);
		if(null != entry) {
			return new String(entry.content(), Strings.UTF8_CHARACTERSET);
		}
		return "";
	}

	private byte[] loadBytes(File requestedFile) {
		byte[] contents = null;
		FileInputStream reader = null;
		try {
			if(logger.isDebugEnabled()) logger.debug("Loading email template from file: " + requestedFile);
			// The buffer is sized from the file length cast to int. The loop repeats because a
			// read can return fewer bytes than asked; it stops at end of stream or once the buffer
			// is full.
			int total = (int) requestedFile.length();
			contents = new byte[total];
			reader = new FileInputStream(requestedFile);
			int next = -1;
			int read = 0;
			while((next = reader.read(contents, read, total - read)) > 0) {
				read += next;
				if(read >= total) break;
			}
		} catch (FileNotFoundException e) {
			logger.warn("Reqested email template from file: " + requestedFile + " does not exist");
		} catch (IOException e) {
			logger.warn("Reqested email template from file: " + requestedFile + " could not be opened or read from");
			// A read failure drops the partly filled buffer, so the caller gets null.
			contents = null;
		} finally {
			if(null != reader) {
				try {
					reader.close();
				} catch (IOException ignore) {	}
			}
		}
		return contents;
	}

	public String text(String template, Map<String, String> variables) {
		return text(LocaleFileResolver.DEFAULT_LOCALE, template, variables);
	}

	/**
	 * Same as html, except that the name is forced to the ".txt" extension.
	 */
	public String text(String locale, String templateName, Map<String, String> variables) {
		int dot = templateName.lastIndexOf('.');
		if(-1 != dot) {
			templateName = templateName.substring(0, dot); //remove existing extensions
		}
		templateName += ".txt"; // ensure template has the correct extension type
		return loadAndCompile(locale, templateName, variables);
	}

}
