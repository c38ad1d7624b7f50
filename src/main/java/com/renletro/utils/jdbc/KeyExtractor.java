package com.renletro.utils.jdbc;

import com.renletro.utils.text.ArrayFormatter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Auto generated keys wrapper holding associated keys in native type for the
 * successfully completed modifications.
 */
public class KeyExtractor {

    private static final Logger logger = LogManager.getLogger(KeyExtractor.class);

    private String tag = "";
    /**
     * Stays empty until extract runs. Until then the array getters return empty arrays and the
     * first-key getters return -1 or null.
     */
    private Object[] keys = new Object[0];

    /**
     * Create blank extractor
     */
    public KeyExtractor() {
    }

    /**
     * Create keys extractor with a tag
     *
     * @param tag diagnostic purpose tag
     */
    public KeyExtractor(String tag) {
        this.tag = tag;
    }

    /**
     * Update diagnostic logging tag.
     *
     * @param tag text tag to use in logging messages to enable correlating log
     * messages with requests
     * @return fluent instance reference
     */
    public KeyExtractor tag(String tag) {
        // An empty tag is replaced; any other tag is extended after a comma. For example, "req1"
        // followed by "upd" gives "req1,upd".
        if (this.tag == "" || 0 == this.tag.length()) {
            this.tag = tag;
        } else {
            this.tag += ",";
            this.tag += tag;
        }

        return this;
    }

    public void extract(PreparedStatement executedStatement, int effected)
            throws SQLException {
        // Sized by the affected row count and filled from column 1 only. If the driver returns
        // fewer keys, the trailing slots stay null; keys beyond the count are ignored.
        keys = new Object[effected];
        ResultSet keyData = null;

        try {
            keyData = executedStatement.getGeneratedKeys();
            int i = 0;
            while (i < effected && keyData.next()) {
                keys[i++] = keyData.getObject(1);
            }
        } finally {
            // A failure to close is swallowed, so it cannot replace an exception from reading the
            // keys.
            if (null != keyData) {
                try {
                    keyData.close();
                } catch (Exception ignore) {
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("[#" + tag + "] Statement returned " + effected + " generated keys: {"
                + ArrayFormatter.DEFAULT.format(getKeys()) + "}");
        }
    }

    /**
     * Get keys.
     *
     * @return generated keys
     */
    public Object[] getKeys() {
        // Returns the internal array itself, so changes made by the caller are visible to later
        // getters.
        return keys;
    }

    /**
     * Get int keys.
     *
     * @return generated keys
     */
    public int[] getIntKeys() {
        int[] output = new int[keys.length];
        for (int i = 0; i < output.length; i++) {
            // A null slot throws NullPointerException and a non-numeric key throws
            // ClassCastException. intValue narrows long keys.
            output[i] = ((Number) keys[i]).intValue();
        }

        return output;
    }

    /**
     * Get long keys.
     *
     * @return generated keys
     */
    public long[] getLongKeys() {
        long[] output = new long[keys.length];
        for (int i = 0; i < output.length; i++) {
            output[i] = ((Number) keys[i]).longValue();
        }

        return output;
    }

    /**
     * Get string keys.
     *
     * @return generated keys
     */
    public String[] getStringKeys() {
        String[] output = new String[keys.length];
        for (int i = 0; i < output.length; i++) {
            output[i] = null == keys[i] ? null : keys[i].toString();
        }

        return output;
    }

    /**
     * Get first key as integer
     *
     * @return first generated key or -1 if empty, or if the
     * first key is not a number
     */
    public int getFirstKeyAsInt() {
        // -1 stands for "no usable numeric key"; it also covers a null first slot.
        return (0 < keys.length && keys[0] instanceof Number ? ((Number) keys[0]).intValue() : -1);
    }

    /**
     * Get first key as long
     *
     * @return first generated key or -1 if empty, or if the
     * first key is not a number
     */
    public long getFirstKeyAsLong() {
        return (0 < keys.length && keys[0] instanceof Number ? ((Number) keys[0]).longValue() : -1L);
    }

    /**
     * Get first key as string
     *
     * @return first generated key, or null if empty, or if the
     * first key is null
     */
    public String getFirstKeyAsString() {
        return (0 < keys.length && null != keys[0] ? keys[0].toString() : null);
    }

}
