package com.renletro.utils.text;

/**
 * Two-way encryption of text.
 */
public interface Cypher {

	public String encrypt(String plainText);

	public String decrypt(String cypherText);
}
