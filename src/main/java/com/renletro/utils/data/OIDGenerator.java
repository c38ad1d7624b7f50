package com.renletro.utils.data;

/**
 * Interface to allow {@link OIDSequence} related classes or any OID generation
 * capable classes to be represented by a common inteface. This makes it
 * possible to require the implementation of a single factory interface for
 * generating OIDs. Doing this takes OID generation out of the object domain (the
 * object to be stored with the OID).
 * <p>
 * Implementations should make available an OIDGenerator to object creation
 * factories so they can generate keys on demand.
 * <p>
 * Example usage:
 * 
 * <pre class="codeSnippet">
 * OIDGenerator&lt;String&gt; oidGen = new OIDSequence();
 * obj.setId(oidGen.generate());
 * 
 * // Or, using a value of the object as the seed
 * obj.setId(oidGen.generate(obj.getValue()));
 * </pre>
 * 
 * @param <T>
 *            the type of the generated keys.
 * 
 */
public interface OIDGenerator<T> {
    /**
     * Generates an object identifier based on an object value used as the
     * seed.
     * 
     * @param seed
     *            used to generate an OID.
     * 
     * @return a value uniquely identifying the object implied by the argument.
     */
    T generate(Object seed);

    /**
     * Generates an object identifier from the generator's own seed.
     * 
     * @return a value uniquely identifying the object.
     * 
     * @see #generate(Object)
     */
    T generate();

    /**
     * Returns the last generated identifier combined with the seed passed in.
     * This method does not update or change the state of the generator.
     * 
     * @param seed
     *            used to build the last OID.
     * 
     * @return the last identifier for the given seed.
     */
    T lastGenerated(Object seed);

    /**
     * Returns the last identifier generated with the generator's seed. This
     * method does not update or change the state of the generator.
     * 
     * @return the last generated identifier.
     */
    T lastGenerated();

    /**
     * Gets the seed used by the generator.
     * 
     * @return the current seed, may be <code>null</code>.
     */
    Object getSeed();

    /**
     * Sets the seed to be used by the generator if none is provided.
     * 
     * @param base
     *            the seed used for generating OIDs.
     * 
     * @return this argument for convenience, allowing methods to be chained
     *         together.
     */
    OIDGenerator<T> setSeed(Object base);
}
