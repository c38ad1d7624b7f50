package com.renletro.utils.data;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.text.NumberFormatter;
import com.renletro.utils.uri.URIHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.CharBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Extends Sequence in order to implement the OIDGenerator interface when used
 * with a sequencer, for example:
 * <p>
 * <code>OIDGenerator oidGenerator = new OIDSequence();<br>
 * FOO.setOID(oidGenerator.generate(someValue));</code>
 * 
 * @see OIDGenerator
 */
public class OIDSequence extends Sequence implements OIDGenerator<String> {
    /** This is the default sequence separator character: {@value} */
    private static final char DEFAULT_SEPARATOR = '/';

    /** Supported characters for use in seed Strings. */
    public static final Pattern SUPPORTED_SEED_CHARS = Pattern.compile("\\A[\\.a-zA-Z0-9/:\\+\\-~@]{1,109}\\Z");

    /** The default name to use when creating a sequence file: {@value} */
    public static final String DEFAULT_FILE_NAME = "oid-sequence.log";

    /** The maximum number of string characters we need for an OID: {@value} */
    public static final int MAX_OID_LENGTH = 128;

    /** Static counter used to generate a default seed for generators. */
    private static final AtomicInteger autoIndex = new AtomicInteger();

    /** Charaters available for use in the seed. */
    private static final int MAX_SEED_LENGTH = 109;

    /** Holds the local host name, or the IP address where the name is not usable. */
    private static String HOST;

    /*
     * Un-synchronised lazy loader for the host id.
     */
    private static String getHost() {
        // This is not synchronised, so concurrent first calls may each resolve and store the host,
        // and the last write wins. After that, the cached value is reused for the life of the
        // class.
        if(null == HOST) {
            String host = URIHelper.getLocalHostName();

            // The name localhost does not identify a machine, and underscores are not allowed in
            // DNS host names. Either case is replaced by the local IP address.
            if(("localhost".equalsIgnoreCase(host) || host.contains("_"))) {
                InetAddress inet = null;

                try {
                    inet = InetAddress.getLocalHost();
                }
                catch(UnknownHostException e) {
                    // Without a resolvable local address no default seed can be built, so this
                    // fails outright.
                    throw new RenletroRuntimeException("FATAL ERROR: Running network enabled code on a machine without an ETHERNET connection!",
                                                     e);
                }

                host = inet.getHostAddress();
            }

            HOST = host;
        }

        return HOST;
    }

    /**
     * Creates a new OIDSequence.
     * <p>
     * If the target argument is not there (i.e <code>null</code>) this
     * constructor will create a 'memory only' sequence. If the target is a
     * directory, a new numbered 'sequence.log' file will be created in it.
     * Failing that, if the target is a file it will create it if it does not
     * exist.
     * 
     * @param target
     *            defines the location of a log file used to store the value of
     *            the sequence.
     * @param seed
     *            the value to use as the seed.
     * 
     * @throws IOException
     *             if there is a problem creating the file.
     */
    public OIDSequence(File target, Number seed) throws IOException {
        // The file-backed counter is set up first. A seed rejected here throws after the log file
        // has already been created.
        super(target);
        setSeed(seed);
    }

    /**
     * Creates a Sequence from the File with the specified seed for the OID
     * generation.
     * <p>
     * If the target argument is not there (i.e <code>null</code>) this
     * constructor will create a 'memory only' sequence. If the target is a
     * directory, a new numbered 'sequence.log' file will be created in it.
     * Failing that, if the target is a file it will create it if it does not
     * exist.
     * 
     * @param target
     *            defines the location of a log file used to store the value of
     *            the sequence.
     * @param seed
     *            the value to use as the seed.
     * 
     * @throws IOException
     *             if there is a problem creating the file.
     */
    public OIDSequence(File target, String seed) throws IOException {
        super(target);
        setSeed(seed);
    }

    /**
     * Reads the file contents as the seed from which the oid is generated.
     * 
     * @param target
     *            defines the location of a log file used to store the value of
     *            the sequence.
     * @param seed
     *            the file holding the seed.
     * 
     * @throws IOException
     *             if there is a problem creating or reading the seed file.
     */
    public OIDSequence(File target, File seed) throws IOException {
        super(target);
        setSeed(seed);
    }

    /**
     * Creates an OIDSequence with a generated seed.
     * <p>
     * If the target argument is not there (i.e <code>null</code>) this
     * constructor will create a 'memory only' sequence. If the target is a
     * directory, a new numbered 'sequence.log' file will be created in it.
     * Failing that, if the target is a file it will create it if it does not
     * exist.
     * 
     * @param target
     *            defines the location of a log file used to store the value of
     *            the sequence.
     * 
     * @throws IOException
     *             if there is a problem creating the file.
     */
    public OIDSequence(File target) throws IOException {
        super(target);
        setSeed(generateSeed());
    }

    /**
     * Creates an OIDSequence.
     * <p>
     * Uses the supplied {@link java.lang.Number Number} as the constructor
     * supplied sequence seed.
     * 
     * @param target
     *            the sequence whose {@link java.util.concurrent.atomic.AtomicLong
     *            AtomicLong} counter is shared.
     * @param seed
     *            the value to use as the seed.
     */
    public OIDSequence(Sequence target, Number seed) {
        // Only the counter is shared. This instance has no log file or shutdown hook of its own,
        // so persistOnExit(true) throws. All instances sharing the counter draw distinct numbers
        // from it.
        sequence = target.sequence;
        setSeed(seed);
    }

    /**
     * Creates an OIDSequence.
     * <p>
     * Uses the supplied {@link java.lang.String String} as the constructor
     * supplied sequence seed.
     * 
     * @param target
     *            the sequence whose {@link java.util.concurrent.atomic.AtomicLong
     *            AtomicLong} counter is shared.
     * @param seed
     *            the value to use as the seed.
     * 
     */
    public OIDSequence(Sequence target, String seed) {
        sequence = target.sequence;
        setSeed(seed);
    }

    /**
     * Creates an OIDSequence using the definition supplied. The content of the
     * file is loaded as the seed for the values in this sequence.
     * 
     * @param target
     *            the sequence whose {@link java.util.concurrent.atomic.AtomicLong
     *            AtomicLong} counter is shared.
     * @param seed
     *            the file holding the seed.
     * 
     * @throws IOException
     *             if there is a problem reading the seed file.
     */
    public OIDSequence(Sequence target, File seed) throws IOException {
        sequence = target.sequence;
        setSeed(seed);
    }

    /**
     * Creates a OIDSequence basing the OID seed on the default OID generation
     * recipy: '&lt;host_id&gt;:&lt;classId&gt;:&lt;autoIndex&gt;/'
     * 
     * @param target
     *            the sequence whose counter is shared.
     */
    public OIDSequence(Sequence target) {
        sequence = target.sequence;
        setSeed(generateSeed());
    }

    /**
     * Creates a memory only OID sequence with a generated seed.
     */
    public OIDSequence() {
        // A memory-only OIDSequence starts at 0, so its first generated number is 1.
        // Sequence(null) starts at 1, which makes its first number 2.
        sequence = new AtomicLong();
        setSeed(generateSeed());
    }

    /**
     * Generates the seed to be used by the sequence, based on the pattern:
     * <code>HOST:classSeed:autoIndex</code>.
     * <p>
     * <strong>Note</strong>: This method does not append the seed separator
     * char.
     * 
     * @return generates a seed value based on a pre-defined pattern.
     */
    public String generateSeed() {
        // The seed takes the shape HOST:classSeed:index with no trailing separator;
        // setSeed(String) appends it. The static autoIndex gives every call in this JVM a new
        // index, across all generators.
        final StringBuilder seedStr = new StringBuilder(getHost());
        seedStr.append(':').append(getClassSeed()).append(':');
        java.text.NumberFormat formatter = NumberFormatter.getInstance("00");
        seedStr.append(formatter.format(autoIndex.incrementAndGet()));
        return seedStr.toString();
    }

    /** Holds the class seed. */
    private String classId;

    /**
     * Builds the class part of the default seed from the identity hash code of
     * the runtime class.
     */
    private String getClassSeed() {
        // The value is cached per instance. The identity hash of the runtime class is the same for
        // every instance of that class in one JVM, but it is not stable across runs.
        if(null == classId) {
            int value = System.identityHashCode(getClass());
            classId = NumberFormatter.getInstance("00000000").format(value);
        }

        return classId;
    }

    @Override
    public String generate() {
        // The stored seed already carries its separator, so seed "abc/" with counter 42 gives
        // "abc/42". Without a seed, the bare number is returned.
        if(null != seed) {
            return seed + incrementAndGet();
        }
        return String.valueOf(incrementAndGet());
    }

    @Override
    public String generate(Object useSeed) {
        // The given seed goes through the same conversion as a stored one but does not replace it.
        // The shared counter still advances.
        String seedStr = toSeedString(useSeed);
        return (null != seedStr ? seedStr : "") + incrementAndGet();
    }

    @Override
    public String getSeed() {
        return seed;
    }

    @Override
    public String lastGenerated() {
        // This reads without incrementing. Another generator sharing the counter may have advanced
        // it, so the value need not be one this instance produced.
        if(null != seed) {
            return seed + get();
        }

        return String.valueOf(get());
    }

    @Override
    public String lastGenerated(Object useSeed) {
        String seedStr = toSeedString(useSeed);
        return (null != seedStr ? seedStr : "") + get();
    }

    @Override
    public OIDGenerator<String> setSeed(Object seed) {
        // toSeedString returns a String, so this call resolves to setSeed(String), which truncates
        // and validates the converted text.
        setSeed(toSeedString(seed));
        return this;
    }

    /**
     * Helper method for creating seed string representations.
     * 
     * @param obj
     *            to represent as a seed String.
     * 
     * @return the String seed representation.
     */
    public String toSeedString(Object obj) {
        if(null == obj) {
            return null;
        }

        String strValue = obj.toString();

        // All string values have to pass this match to be included automagically!
        if(useSeparator) {
            // Text outside the allowed set, or longer than 109 characters, is replaced by the
            // object's hashCode. Equal objects then give equal seeds, but different objects may
            // collide.
            if(!SUPPORTED_SEED_CHARS.matcher(strValue).matches()) {
                strValue = String.valueOf(obj.hashCode());
            }

            // The separator is added at most once: "abc" becomes "abc/" and "abc/" is kept. With
            // the separator switched off, the text is returned without any check.
            if(strValue.charAt(strValue.length() - 1) != separator) {
                strValue = strValue + separator;
            }
        }

        return strValue;
    }

    /**
     * Loads the contents of the specified file to use as the seed for all OIDs
     * that are generated from this object. The reads the first characters up to
     * the MAX_SEED_LENGTH.
     * 
     * @param seed
     *            contains the seed to be used by the sequence
     * 
     * @return a reference to <code>this</code> object.
     * 
     * @throws IOException
     *             if the file cannot be read or its contents are not a valid
     *             seed.
     * 
     * @see #MAX_SEED_LENGTH
     * @see #SUPPORTED_SEED_CHARS
     */
    public OIDSequence setSeed(File seed) throws IOException {
        Reader reader = null;

        // Only an existing, readable regular file is used; anything else raises an IOException.
        if(seed.exists() && seed.isFile() && seed.canRead()) {
            try {
                reader = new InputStreamReader(new BufferedInputStream(new FileInputStream(seed)));
                // A single read takes at most 109 characters in the platform default charset.
                // Anything beyond that, or beyond what this one read returns, is ignored.
                CharBuffer buffer = CharBuffer.allocate(MAX_SEED_LENGTH);
                reader.read(buffer);
                // The buffer is flipped so that toString returns only the characters actually
                // read.
                buffer.flip();

                try {
                    setSeed(buffer.toString());
                }
                catch(Exception all) {
                    // A seed rejected by setSeed(String) is reported as an IOException that names
                    // the file.
                    throw new IOException("Invalid contents found in file: " + seed + ". " + all, all);
                }
            }
            finally {
                if(null != reader) {
                    try {
                        reader.close();
                    }
                    catch(Exception ignore) {
                    }
                }
            }

            return this;
        }

        throw new IOException("Cannot read/find file: " + seed);
    }

    /**
     * Sets the seed used by the OIDSeqeunce. Only values that match the
     * {@link #SUPPORTED_SEED_CHARS SUPPORTED_SEED_CHARS} expression are
     * allowed, and longer seeds than {@link #MAX_SEED_LENGTH seed length} are
     * truncated.
     * 
     * @param base
     *            String representation of the seed for all generated OIDs.
     * 
     * @return a reference to <code>this</code> object.
     */
    public OIDSequence setSeed(String base) {
        if(null != base) {
            // Truncation keeps 108 characters, leaving room for the separator. 108 + 1 + the 19
            // digits of the largest long makes 128, which is MAX_OID_LENGTH.
            if(MAX_SEED_LENGTH < base.length() || (useSeparator && MAX_SEED_LENGTH == base.length()
                    && base.charAt(MAX_SEED_LENGTH - 1) != separator)) {
                base = base.substring(0, MAX_SEED_LENGTH - 1);
            }

            // The check runs before the separator is appended. A null base is allowed and clears
            // the seed, after which generate returns bare numbers.
            if(!SUPPORTED_SEED_CHARS.matcher(base).matches()) {
                throw new RenletroRuntimeException("Invalid OID Seed value: " + base);
            }
        }

        seed = toSeedString(base);
        return this;
    }

    /**
     * Sets the seed based on the contents of the char array, truncated at
     * {@link #MAX_SEED_LENGTH MAX_SEED_LENGTH}. Shorter seeds than the defined
     * maximum are also permissible.
     * 
     * @param seed
     *            the initial seed to be used by the sequence
     * 
     * @return <code>this</code> object for usage convenience.
     * 
     * @see String#valueOf(char[])
     */
    public OIDSequence setSeed(char[] seed) {
        // At most 109 characters are copied; setSeed(String) does the checking.
        char[] newSeed = new char[MAX_SEED_LENGTH < seed.length ? MAX_SEED_LENGTH : seed.length];

        for(int i = 0; i < newSeed.length; i++) {
            newSeed[i] = seed[i];
        }

        return setSeed(String.valueOf(newSeed));
    }

    /**
     * Sets the seed based on the contents of the Number.
     * 
     * @param seed
     *            the initial seed to start generating OIDs from.
     * 
     * @return <code>this</code> object for usage convenience.
     * 
     * @throws RenletroRuntimeException
     *             if the number does not make sense as an OID seed.
     */
    public OIDSequence setSeed(Number seed) {
        // For example, 42 becomes the seed "42/" with the default separator.
        return setSeed(seed.toString());
    }

    /** The separator character to use for seed strings. */
    private char separator = DEFAULT_SEPARATOR;

    /** If we need to use separator characters in seed strings. */
    private boolean useSeparator = true;

    /** Holds the value of the OID seed. */
    private String seed;

    /**
     * Sets the seed separator character.
     * 
     * @param separator
     *            the character used to separate the seed Strings. The default
     *            value is the {@link #DEFAULT_SEPARATOR forward slash: '/'}
     * 
     * @return <code>this</code> object for method call chaining.
     * 
     * @see #useSeedSeparator(boolean)
     */
    public OIDSequence setSeedSeparator(char separator) {
        this.separator = separator;
        if(useSeparator && null != seed) {
            // While the separator is in use, the stored seed ends in the old one. It is dropped
            // before the new one is appended, so "abc/" with '#' becomes "abc#". The field must be
            // set first because toSeedString reads it.
            seed = seed.substring(0, seed.length() - 1);
        }

        seed = toSeedString(seed);
        return this;
    }

    /**
     * Sets if the seed should always be followed by the seperator character.
     * 
     * @param flag
     *            if <code>true</code> the seperator character should be used
     *            when converting the seed to a string (default), otherwise do
     *            not.
     * 
     * @return <code>this</code> object for method call chaining.
     */
    public OIDSequence useSeedSeparator(boolean flag) {
        boolean old = useSeparator;
        useSeparator = flag;

        // The old flag says whether the last character is a separator to strip. Turning the flag
        // off changes "abc/" to "abc"; turning it on changes "abc" to "abc/".
        if(old && null != seed) {
            seed = seed.substring(0, seed.length() - 1);
        }

        seed = toSeedString(seed);
        return this;
    }

    /**
     * Overridden to include generator identity evaluation
     * 
     * @inheritDoc
     */
    @Override
    public boolean equals(Object obj) {
        if(null == obj) {
            return false;
        }

        if(this == obj) {
            return true;
        }

        // Equality needs both an equal current counter value, through Sequence.equals, and an
        // equal seed. Because the counter moves, two generators can be equal now and unequal after
        // the next generate.
        if(super.equals(obj) && (obj instanceof OIDGenerator<?>)) {
            OIDGenerator<?> other = (OIDGenerator<?>) obj;

            if(null != seed) {
                return seed.equals(other.getSeed());
            }

            if(null != other.getSeed()) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Overridden to include generator identity evaluation
     * 
     * @inheritDoc
     */
    @Override
    public int hashCode() {
        // Only the seed is used, so OIDSequences that are equal under equals always share a hash
        // code.
        return (null != seed ? seed.hashCode() : 0);
    }
}
