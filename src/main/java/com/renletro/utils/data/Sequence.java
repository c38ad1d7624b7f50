package com.renletro.utils.data;

import com.renletro.error.RenletroRuntimeException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a sequence counter generator.
 * <p>
 * This number generator can be used for generating identity numbers, for
 * example OID generation for persistable data. The value can be persisted to a
 * log file so that a sequence continues where it left off.
 * <p>
 * <strong>Implementation Note: </strong> Multiple instances of this class can
 * share a {@link java.util.concurrent.atomic.AtomicLong AtomicLong} object.
 * <P>
 * <u><strong>INFO On Usage with regard OID generation: </strong> </u>
 * <p>
 * Remember that there is more than one way to generate an OID and these all
 * depend on the the underlying data stores, the type of application being
 * written and object/data domain type. This class is just a lego brick that can
 * be used to build a suitable OID solution.
 * <p>
 * <strong>Some OID generation approaches:</strong>
 * <ul>
 * <li>Session based single points of data access - [seed:12345, 12346, 12347,
 * 12348]. Data access would be managed within a single process thread.</li>
 * <li>Session based distributed points of data access - [seed1:12345,
 * seed1:12346, seed1:12347, seed1:12348] [seed2:12345, seed2:12346, seed2:12347,
 * seed2:12348]. Here each data access server uses its own seed.</li>
 * <li>Distributed and potentially simultaneous points of data access -
 * [server_id:12345, server_id:12346, server_id:12347, server_id:12348]. Use the
 * genuine server id (which <u>must</u> be unique) as the seed for the OID
 * generation.</li>
 * <li>Distributed and highly concurrent points of data access - [UID:12345,
 * UID:12346, UID:12347, UID:12348]. Here a Universal Unique ID (or UID) with
 * the OID sequence yields a very high degree of OID uniqueness.</li>
 * <li>Hybrid approaches - [server_id:UID:12345, server_id:UID:12346,
 * server_id:UID:12347, server_id:UID:12348].</li>
 * </ul>
 */
public class Sequence {
    /** Log4j Support */
    private static Logger logger = LogManager.getLogger(Sequence.class);

    /** The default name to use when creating a sequence file: {@value} */
    public static final String DEFAULT_FILE_NAME = "sequence.log";

    /** The default intitial value of a sequence: {@value} */
    public static final long DEFAULT_INITIAL_VALUE = 1L;

    /** This hook is used to manage sequence persistence. */
    private Hook hook;

    /** A file to log the sequence value. */
    private File sequenceLog;

    /** The sequence uses an atomic long instance counter. */
    protected AtomicLong sequence;

    /**
     * For subclasses that set up the sequence counter themselves.
     */
    protected Sequence() {
    }

    /**
     * Creates a Sequence from the File target. If the file does not already exist
     * this will be created. If the file does exist but contains no data, a
     * default starting sequence <code>DEFAULT_INITIAL_VALUE</code> will be used.
     * <p>
     * If the underlying file is not readable or writable this will fail.
     * <p>
     * If the target argument is not there (i.e <code>null</code>) this
     * constructor will create a 'memory only' sequence. If the target is a
     * directory, a new numbered file 'sequence.log.N' will be created in it.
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
    public Sequence(File target) throws IOException {
        // A null target gives a memory-only counter starting at 1, with no log file, snapshot or
        // shutdown hook.
        if(null == target) {
            sequence = new AtomicLong(DEFAULT_INITIAL_VALUE);
        }
        else {
            initialiseFromFile(target);
        }
    }

    /*
     * Initialises this sequence from a file definition.
     */
    private void initialiseFromFile(File target) throws IOException {
        if(target.isDirectory()) {
            // A directory gets a fresh file, the first free sequence.log.N counting from 0. The
            // counter starts at 1 and is written at once.
            sequenceLog = createLogFile(target, 0);
            sequence = new AtomicLong(DEFAULT_INITIAL_VALUE);
            writeLogValue();
        }
        else {
            sequenceLog = target;

            // A new or empty file is set to 1 and written before the read below, which would
            // otherwise find no data.
            if(sequenceLog.createNewFile() || sequenceLog.length() == 0) {
                sequence = new AtomicLong(DEFAULT_INITIAL_VALUE);
                writeLogValue();

                if(logger.isDebugEnabled()) {
                    logger.debug("Created new sequence");
                }
            }
            else {
                if(logger.isDebugEnabled()) {
                    logger.debug("Loading existing sequence");
                }
            }

            // Set the value to what is now available
            sequence = new AtomicLong(readLogValue());

            if(logger.isDebugEnabled()) {
                logger.debug("Sequence started at: " + sequence.get());
            }
        }

        // This is a final sanity check
        if(!(sequenceLog.canRead() && sequenceLog.canWrite())) {
            // This check runs only after the file has been created, initialised and read.
            throw new IOException("Insufficient access permissions to use the File [" + sequenceLog
                                  + "] as a sequence log");
        }

        // The snapshot is taken before the hook is registered, and both rely on sequenceLog being
        // set.
        snapshot();
        installHook();
    }

    /**
     * Takes a snapshot of the sequence value in a background thread, writing it
     * to a '.snapshot' file next to the log file if that file does not exist
     * yet.
     */
    public void snapshot() {
        try {
            // The snapshot runs on its own thread, so it may record a value later than the one
            // just loaded. Its failures surface in that thread; this catch only covers starting
            // it.
            new Thread(new Snapshot(), "Sequence snapshot for: " + sequenceLog).start();
        }
        catch(Exception all) {
            logger.warn("Sequence snapshot error: " + all, all);
        }
    }

    /*
     * Private class only responsible for writing the sequence snapshot value.
     */
    private final class Snapshot implements Runnable {
        /** Defines the interface method. */
        public void run() {
            if(null != sequenceLog) {
                DataOutputStream stream = null;

                try {
                    File dir = sequenceLog.getParentFile();
                    String seqName = sequenceLog.getName();
                    String snapshot = seqName + ".snapshot";
                    File snapshotFile = new File(dir, snapshot);

                    // createNewFile succeeds only when no snapshot exists yet. The snapshot
                    // therefore keeps the value written when it was first created and is never
                    // overwritten.
                    if(snapshotFile.createNewFile()) {
                        stream = new DataOutputStream(new FileOutputStream(snapshotFile));
                        stream.writeLong(sequence.get());

                        if(logger.isDebugEnabled()) {
                            logger.debug("Written Sequence snapshot to: " + snapshotFile);
                        }
                    }
                    else {
                        // An existing snapshot is left as it is; only a failure to create one is
                        // an error.
                        if(!snapshotFile.exists()) {
                            throw new RenletroRuntimeException("Failed to create sequence files: " + snapshotFile
                                                             + ", cannot persist Sequence");
                        }
                    }
                }
                catch(Exception e) {
                    throw new RenletroRuntimeException(e);
                }
                finally {
                    try {
                        stream.close();
                    }
                    catch(Exception ignore) {
                    }
                }
            }
            else {
                logger.warn("Cannot backup Sequence as a valid snapshot file has not been defined");
            }
        }
    }

    /**
     * Creates sequence log files within the specified directory.
     */
    private File createLogFile(File directory, int sequenceId) throws IOException {
        // Names sequence.log.0, .1 and so on are tried until createNewFile succeeds. The recursion
        // goes one level deeper for each file that already exists.
        File newLogFile = new File(directory, DEFAULT_FILE_NAME + '.' + sequenceId);

        if(newLogFile.createNewFile()) {
            return newLogFile;
        }

        return createLogFile(directory, ++sequenceId);
    }

    /**
     * Reads the current value of the sequence from disk.
     * 
     * @return the sequence value defined in the log file.
     * 
     * @see #writeLogValue()
     */
    public long readLogValue() throws IOException {
        // With no log and no counter, this returns 0.
        long value = 0L;

        // The file holds one long in DataOutputStream's 8-byte big-endian form, and only those
        // first 8 bytes are read.
        if((null != sequenceLog) && sequenceLog.exists() && (0 != sequenceLog.length())) {
            if(logger.isInfoEnabled()) {
                logger.info("Reading sequence value from file [" + sequenceLog + "]");
            }

            DataInputStream stream = new DataInputStream(new FileInputStream(sequenceLog));

            try {
                value = stream.readLong();
            }
            catch(IOException corruption) {
                logger.error("Sequence log " + sequenceLog + " is corrupt revert to using snapshot file if availble!");
                // The exception is rethrown so construction fails; the snapshot file is not read
                // automatically.
                throw corruption;
            }
            finally {
                try {
                    stream.close();
                }
                catch(Exception ignore) {
                }
            }
        }
        else {
            logger.warn("Cannot read Sequence from disk as a valid log file has not been defined");

            // Without a usable log, this falls back to the in-memory value.
            if(null != sequence) {
                value = sequence.get();
            }
        }

        return value;
    }

    /**
     * Re-writes the current value of the log file.
     * 
     * @throws IOException
     *             if the file cannot be written.
     * 
     * @see #readLogValue()
     */
    public void writeLogValue() throws IOException {
        if(null != sequenceLog) {
            if(logger.isInfoEnabled()) {
                logger.info("Writing sequence value [" + sequence.get() + "] to file [" + sequenceLog + "]");
            }

            if(!sequenceLog.exists()) {
                sequenceLog.createNewFile();
            }

            // Each write truncates the file and rewrites it with just the current value.
            DataOutputStream stream = new DataOutputStream(new FileOutputStream(sequenceLog));

            try {
                stream.writeLong(sequence.get());
                stream.flush();
            }
            finally {
                try {
                    stream.close();
                }
                catch(Exception ignore) {
                }
            }
        }
        else {
            logger.warn("Cannot backup Sequence to disk as a valid log file has not been defined");
        }
    }

    /**
     * Installs a shutdown hook, so this sequence is persisted before the JVM
     * exits.
     */
    private void installHook() {
        if(null != sequenceLog) {
            // Each file-backed Sequence registers its own hook. Otherwise the value is written
            // only by explicit writeLogValue calls, so increments made since the last write are
            // lost if the JVM stops without running hooks.
            hook = new Hook("Sequence Shutdown Hook");
            Runtime.getRuntime().addShutdownHook(hook);
        }
        else {
            logger.warn("Shutdown hook not installed for Sequence as a valid log file has not been defined");
        }
    }

    /**
     * Defines if the sequence should be persisted on exit.
     * <p>
     * If the flag is set to <code>true</code> but no log file has been defined
     * at instantiation, an RenletroRuntimeException will be thrown.
     * <p>
     * If the flag is set to <code>false</code> but a shutdown hook is currently
     * installed it will be removed.
     * 
     * @param flag
     *            determines the writeBack behaviour.
     */
    public void persistOnExit(boolean flag) {
        if(flag) {
            if(null == sequenceLog) {
                throw new RenletroRuntimeException("Sequence log file not defined, cannot persist to disk");
            }

            // This guard avoids adding a hook twice, which Runtime rejects with
            // IllegalArgumentException.
            if(null == hook) {
                installHook();
            }
        }
        else {
            removeHook();
        }
    }

    /**
     * Removes the shutdown hook, however it does not release the file reference.
     * 
     * @see #getLogFile()
     */
    private void removeHook() {
        if(null != hook) {
            Runtime.getRuntime().removeShutdownHook(hook);
            hook = null;
        }
    }

    /**
     * Used to access the current log file.
     * 
     * @return the file where sequence values are persisted to, the file may be
     *         <code>null</code>.
     */
    public File getLogFile() {
        return sequenceLog;
    }

    /*
     * Final class for sequence persistence.
     */
    private final class Hook extends Thread {
        private Hook(String name) {
            super(name);
        }

        public void run() {
            try {
                // Runs during JVM shutdown.
                writeLogValue();
            }
            catch(IOException fatal) {
                // The unsaved value goes both to standard error and to the log, so it can be
                // restored by hand.
                System.err.println(new StringBuilder().append("Failed to write Sequence value to log file [")
                    .append(sequenceLog.toString()).append("]").append(" Current value should be [")
                    .append(sequence.get()).append("] - ").append(fatal).toString());

                logger.error(new StringBuilder().append("Failed to write Sequence value to log file [")
                    .append(sequenceLog.toString()).append("]").append(" Current value should be [")
                    .append(sequence.get()).append("] - ").append(fatal).toString());
            }
        }
    }

    /**
     * Increments by one a synchronized atomic sequence and returns the next
     * value.
     * 
     * @return the next value in a sequence.
     */
    public long incrementAndGet() {
        // All instances sharing this AtomicLong draw from one counter, and each number goes to
        // exactly one caller.
        return sequence.incrementAndGet();
    }

    /**
     * Gets the value associated with the sequence.
     * 
     * @return the latest value from the sequence.
     */
    public long get() {
        return sequence.get();
    }

    /**
     * Gets the sequence with the string type. Use this method to return the last
     * generated instance in the sequence.
     * 
     * @return the current position in the sequence.
     * 
     * @see java.util.concurrent.atomic.AtomicLong#toString()
     */
    @Override
    public String toString() {
        return sequence.toString();
    }

    /**
     * Compares sequences by their current value.
     */
    @Override
    public boolean equals(Object obj) {
        if(null == obj) {
            return false;
        }

        if(this == obj) {
            return true;
        }

        if(obj instanceof Sequence) {
            Sequence cast = (Sequence) obj;
            // Only current values are compared, so unrelated sequences at the same count are
            // equal, and the result changes as either counter moves.
            return sequence.longValue() == cast.sequence.longValue();
        }

        return false;
    }

    /**
     * Uses the current value, as equals does.
     * 
     * @inheritDoc
     */
    @Override
    public int hashCode() {
        return Long.hashCode(sequence.get());
    }
}
