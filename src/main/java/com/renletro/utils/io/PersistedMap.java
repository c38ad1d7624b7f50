/*
 * Keeps a String-keyed map of values in a ConcurrentHashMap and mirrors each value to its own file
 * in a storage directory. Subclasses supply ids, names, the file filter, and the reader and writer
 * that turn values into bytes. Writes and deletes go through runTask or callTask, which use the
 * optional executor from setWorker or fall back to the calling thread. Loading lists the directory
 * and runs one FileReader per file, and each reader feeds its result back through put while the
 * loading flag suppresses write-back. A scheduled MonitorStorage scan compares file timestamps
 * with mapFilesToTimestamp to reload new or edited files and drop deleted ones, and listeners
 * receive change events synchronously on whichever thread changes the map.
 */
package com.renletro.utils.io;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.concurrent.Task;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Values are also keys of mapContentToFiles, so T's equals and hashCode decide file lookups;
 * changing a field they use after storing a value leaves its file mapping unreachable.
 */
public abstract class PersistedMap<T> implements Map<String,T> {

    private static final Logger logger = LogManager.getLogger(PersistedMap.class);

    /**
     * ArrayList is not thread-safe, so every access synchronizes on the list itself.
     */
    private List<ChangeListener<T>> registeredListeners = new ArrayList<>();

    /**
     * Holds the last lastModified value seen for each tracked file, written by readers and writers
     * after each load or write. The monitor treats a file as changed only when its current
     * lastModified is greater, and as deleted when it is tracked here but no longer listed.
     */
    protected Map<File, Long> mapFilesToTimestamp = new ConcurrentHashMap<>();

    /**
     * Tracks which files correspond to each item of stored content
     */
    protected Map<T, File> mapContentToFiles = new ConcurrentHashMap<>();

    /**
     * Internal Memory Cache
     */
    protected Map<String, T> content = new ConcurrentHashMap<>();

    /**
     * Maps each value's content name to the key it was put under, so get, containsKey and remove
     * accept either the key or the name.
     */
    private Map<String, String> mapNamesToIds = new ConcurrentHashMap<>();
    
    protected File storageDir;

    /**
     * Optional executor for file work; when it is null, shut down or rejecting, tasks run on the
     * calling thread.
     */
    private ExecutorService ioWorker;

    /**
     * Set while readFromStroage loads, which makes puts skip write-back and makes deletes be
     * ignored. The object is also the monitor for loadAndWait's wait and ReadFromFiles' notifyAll.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * Seconds between the end of one scan and the start of the next. It is read only when
     * monitorStorage schedules, so a change takes effect on the next call to it.
     */
    private volatile int monitorPeriod = 10;

    /**
     * Seconds before the first scan, read the same way as monitorPeriod.
     */
    private volatile int monitorDelay = 30;

    private volatile ScheduledFuture<?> monitor;

    /**
     * Validation runs here, so a map can't be built over a missing or unusable directory; a
     * failure throws RenletroRuntimeException.
     */
    public PersistedMap(File storageDir) {
        this.storageDir = storageDir;
        validateStorage();
    }

    /**
     * The null test comes first so the later File calls never run on null; each failed check
     * throws with its own message.
     */
    private void validateStorage() {
        logger.info("Validating persisted file storage: " + this.storageDir);
        if (null==this.storageDir || !this.storageDir.exists()) {
            throw new RenletroRuntimeException("Missing storage location for Views: "+this.storageDir+" cannot be found.");
        }
        if (!this.storageDir.isDirectory()) {
            throw new RenletroRuntimeException("Invalid storage location for Views: "+this.storageDir+" is not a directory.");
        }
        if (!this.storageDir.canRead()) {
            throw new RenletroRuntimeException("Invalid storage location for Views: cannot read from "+this.storageDir);
        }
        if (!this.storageDir.canWrite()) {
            throw new RenletroRuntimeException("Invalid storage location for Views: cannot write to "+this.storageDir);
        }
    }

    public int getMonitorPeriod() {
        return this.monitorPeriod;
    }

    public void setMonitorPeriod(int monitorPeriod) {
        this.monitorPeriod = monitorPeriod;
    }

    public int getMonitorDelay() {
        return this.monitorDelay;
    }

    public void setMonitorDelay(int monitorDelay) {
        this.monitorDelay = monitorDelay;
    }

    /**
     * Only the last future scheduled here is kept. An unfinished earlier one is cancelled without
     * interrupting, so a scan already in progress completes. With the defaults, the first scan
     * starts 30 seconds after this call and each later one 10 seconds after the previous one
     * finishes.
     */
    public ScheduledFuture<?> monitorStorage(ScheduledExecutorService executor) {
        logger.info("Request to monitor Storage: "+storageDir);
        if (null!= this.monitor && !this.monitor.isDone()) {
            this.monitor.cancel(false);
            this.monitor = null;
        }
        this.monitor = executor.scheduleWithFixedDelay(new MonitorStorage(),
                this.monitorDelay, this.monitorPeriod, TimeUnit.SECONDS);
        return this.monitor;
    }

    /**
     * ADDED and CHANGED come from put, DELETED from DeleteFile, and CLEARED from clear with null
     * data.
     */
    public static enum ChangeEvent {
        LOADED, CHANGED, ADDED, DELETED, CLEARED
    }

    /**
     * Runs on the scheduler's thread. Deletions are handled before reloads, and a reload blocks
     * this thread until the readers finish or time out.
     */
    private class MonitorStorage implements Runnable {
        private MonitorStorage() {
            logger.info("Scheduled Task to monitor Storage ["+PersistedMap.this.storageDir+"]");
        }
        @Override
        public void run() {
            File [] files = storageDir.listFiles(createFileSelector());
            ArrayList<File> changeList = createChangedList(files);
            ArrayList<File> deleteList = createDeletedList(files);

            if (!deleteList.isEmpty()) {
                if (logger.isInfoEnabled())
                    logger.info("Found ["+deleteList.size()+"] deleted objects still stored in persisted File Set ["+
                        storageDir+"], deleting...");
                for (File file : deleteList) {
                    // Removing from content directly bypasses deleteFromStorage, so the loading
                    // flag is not consulted; DeleteFile then drops the file mappings and sends
                    // DELETED.
                    T toDelete = getContent(file);
                    if (null != toDelete) {
                        content.remove(getContentId(toDelete));
                        DeleteFile task = new DeleteFile(toDelete);
                        runTask(task);
                    }
                }
            }

            if (!changeList.isEmpty()) {
                if (logger.isInfoEnabled())
                    logger.info("Found ["+changeList.size()+"] changes to the persisted File Set ["+
                        storageDir+"], loading...");
                // ReadFromFiles.run executes on this thread and already waits up to five minutes
                // on the same latch, so the two-minute await below returns at once unless the
                // readers outlasted that wait.
                ReadFromFiles task = new ReadFromFiles(changeList.toArray(new File[changeList.size()]));
                CountDownLatch latch = task.latch();
                task.run();
                try {
                    latch.await(2, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    logger.error("Timed out trying to load persisted File Set changes! from ["+storageDir+"]"+e, e);
                }
            }
        }

        /**
         * A tracked file counts as deleted when no listed file equals it. Example: tracked a and b
         * with a and c listed gives b, while c is picked up by createChangedList. The scan makes
         * one comparison per tracked and listed pair.
         */
        private ArrayList<File> createDeletedList(File[] files) {
            ArrayList<File> deleteList = new ArrayList<>();
            find_deleted:
            for (File existing : mapFilesToTimestamp.keySet()) {
                for (File current : files) {
                    if (current.equals(existing))
                        continue find_deleted;
                }
                deleteList.add(existing);
            }
            return deleteList;
        }

        /**
         * Untracked files count as new. Tracked ones count as changed only when lastModified is
         * strictly greater than the recorded value: recorded 1000 and current 1500 is a change,
         * but equal values are not. After clear, every listed file is untracked, so the next scan
         * reloads all of them.
         */
        private ArrayList<File> createChangedList(File[] files) {
            ArrayList<File> changeList = new ArrayList<>();
            for (File persisted : files) {
                if (mapFilesToTimestamp.containsKey(persisted)) {
                    long last = mapFilesToTimestamp.get(persisted);
                    if (last < persisted.lastModified()) {
                        if (logger.isInfoEnabled())
                            logger.info("Found changed file in storage: "+persisted);
                        changeList.add(persisted);
                    }
                } else {
                    if (logger.isInfoEnabled())
                        logger.info("Found new file in storage: "+persisted);
                    changeList.add(persisted);
                }
            }
            return changeList;
        }

        /**
         * Reverse lookup that scans every value's file. It returns null when no value maps to the
         * file, and run then deletes nothing for that file.
         */
        private T getContent(File file) {
            for (T existing : mapContentToFiles.keySet()) {
                if (mapContentToFiles.get(existing).equals(file)) {
                    return existing;
                }
            }
            return null;
        }
    }

    /**
     * Subclasses supply only the serialization. call resolves the target file, writes the value,
     * and records the file and its timestamp for the monitor.
     */
    public static abstract class FileWriter<T> implements Task<File> {

        private T content;

        /**
         * Optional. It is counted down once per call whether the write succeeds or fails, so a
         * failed write never leaves WriteToFiles waiting on it.
         */
        private CountDownLatch latch;

        private PersistedMap<T> fileSet;

        private volatile boolean done;

        public FileWriter(T content, CountDownLatch latch, PersistedMap<T> set) {
            this.content = content;
            this.latch = latch;
            this.fileSet = set;
        }

        /**
         * Leaves the latch null; this is the form used for the single writes triggered by put.
         */
        public FileWriter(T content, PersistedMap<T> set) {
            this.content = content;
            this.fileSet = set;
        }

        /**
         * Returns the target file even on the early exit below; only run checks that the file
         * actually holds data.
         */
        public File call() throws Exception {
            OutputStream output = null;
            File file = fileSet.getFile(this.content);
            if (logger.isInfoEnabled())
                logger.info("Executing file writer task for persisted storage to: "+file);
            try {
                // When the file is missing but createNewFile reports it already exists, the file
                // is returned without being written or recorded.
                if (!file.exists()) {
                    if (!file.createNewFile()) {
                        return file;
                    }
                }
                output = new BufferedOutputStream(new FileOutputStream(file));
                this.writeToFileStream(output, this.content);
                output.flush();
                // The mapping and timestamp are recorded after the write, so the monitor's next
                // scan compares against this write's own timestamp.
                this.fileSet.mapContentToFiles.put(this.content, file);
                this.fileSet.mapFilesToTimestamp.put(file, file.lastModified());
                if (logger.isInfoEnabled())
                    logger.info("Data persisted to storage file: "+file);
            } catch (IOException e) {
                // An IOException becomes a RenletroRuntimeException; the finally block still
                // closes the stream, counts down the latch and marks the task done.
                throw new RenletroRuntimeException("Fatal error writing content to file: "+file+" because "+e, e);
            } finally {
                if (null != output) {
                    try {
                        output.close();
                    } catch (Exception ignore) { }
                }
                if (null!=latch)
                    latch.countDown();
                this.done = true;
            }
            return file;
        }

        public boolean isDone() {
            return this.done;
        }

        protected abstract void writeToFileStream(OutputStream output, T content) throws IOException;

        /**
         * An existing but empty file is treated as a failed write. Every exception, including that
         * one, is rethrown wrapped again in RenletroRuntimeException.
         */
        @Override
        public void run() {
            try {
                File file = this.call();
                if (!file.exists() || 0L == file.length()) {
                    throw new RenletroRuntimeException("Failed to write content to file: "+file+" reason unknown.");
                }
                if (logger.isInfoEnabled())
                    logger.info("Content written to file: "+file);
            } catch (Exception e) {
                throw new RenletroRuntimeException(e);
            }
        }
    }

    /**
     * Subclasses supply only the parsing. call records the file's timestamp and mapping, then puts
     * the parsed value under its content id.
     */
    public static abstract class FileReader<T> implements Task<T> {

        private File file;

        /**
         * Required here, since call counts it down unconditionally.
         */
        private CountDownLatch latch;

        private PersistedMap<T> fileSet;

        private volatile boolean done;

        public FileReader(File source, CountDownLatch latch, PersistedMap<T> set) {
            this.file = source;
            this.latch = latch;
            this.fileSet = set;
        }

        /**
         * Errors from call are logged rather than rethrown, so one bad file doesn't stop the other
         * readers running inline after it.
         */
        @Override
        public void run() {
            try {
                this.call();
            } catch (Exception e) {
                logger.error("Unexpected error reading content from file "+this.file+" "+e);
            }
        }

        @Override
        public T call() throws Exception {
            InputStreamReader stream = null;
            if (logger.isInfoEnabled())
                logger.info("Loading file: "+this.file);
            T result = null;
            try {
                // An InputStreamReader built without a charset decodes with the platform default
                // charset.
                stream = new InputStreamReader(new BufferedInputStream(new FileInputStream(this.file)));
                result = readFileStream(stream);
                // The timestamp is recorded before the mapping and put. If those throw, for
                // example on a null result that ConcurrentHashMap rejects, the file still counts
                // as seen, and the monitor won't retry it until it is modified again.
                this.fileSet.mapFilesToTimestamp.put(this.file, this.file.lastModified());
                this.fileSet.mapContentToFiles.put(result, this.file);
                // During a full load the loading flag is set, so put writes nothing back. A
                // monitor reload does not set the flag itself, so put may schedule a rewrite of
                // the file just read.
                this.fileSet.put(this.fileSet.getContentId(result), result);
                if (logger.isDebugEnabled())
                    logger.debug("Finished loading from file: "+this.file);
            } catch (Exception e) {
                logger.warn("File "+this.file+" could not be read: "+e, e);
            } finally {
                // stream is null when opening the file failed; the resulting NullPointerException
                // is swallowed here, so the latch is still counted down.
                try {
                    stream.close();
                } catch (Exception ignore) { }
                this.latch.countDown();
                this.done = true;
            }
            return result;
        }

        public boolean isDone() {
            return this.done;
        }

        protected abstract T readFileStream(InputStreamReader stream) throws IOException;
    }

    /**
     * Writes a fixed collection in parallel through callTask, one FileWriter per item, and waits
     * up to five minutes on a latch sized to the collection.
     */
    private class WriteToFiles implements Runnable {

        private CountDownLatch latch;
        private Collection<T> content;

        public WriteToFiles(Collection<T> content) {
            // One count per item, and each writer counts down in its finally block. An empty
            // collection gives a latch already at zero, so await returns immediately.
            this.latch = new CountDownLatch(content.size());
            this.content = content;
        }

        public CountDownLatch latch() {
            return this.latch;
        }

        @Override
        public void run() {
            List<Future<File>> results = new ArrayList<>();
            List<FileWriter<T>> tasks = new ArrayList<>();
            if (logger.isInfoEnabled())
                logger.info("Writing stored content to: "+storageDir);
            try {
                for (T item : this.content) {
                    FileWriter<T> task = createWriter(item, this.latch);
                    tasks.add(task);
                    results.add(callTask(task));
                }
                // On timeout, await returns false and run returns, leaving any unfinished writers
                // to the executor.
                this.latch.await(5, TimeUnit.MINUTES);
                if (logger.isInfoEnabled())
                    logger.info("Finished writing stored content, successfully commited "+
                        size()+" files to: "+storageDir);
            } catch (InterruptedException e) {
                logger.error("Unexpected error writing stored content to: "+storageDir+" "+e, e);
                // Futures are cancelled with interruption, then each writer not yet marked done
                // runs on this thread, so every value still gets a write attempt.
                for (Future<File> future : results) {
                    future.cancel(true);
                }
                for (FileWriter<T> task : tasks) {
                    if (!task.isDone()) {
                        try {
                            logger.warn("Executing write task in current thread: "+task);
                            task.run();
                        } catch (Exception suppress) {
                            logger.warn("Failed to execute write task: "+ task);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reader counterpart of WriteToFiles; its finally block also clears the loading flag and wakes
     * loadAndWait on every exit path.
     */
    private class ReadFromFiles implements Runnable {

        private File[] filesToLoad;

        private CountDownLatch latch;

        public ReadFromFiles(File[] files) {
            this.filesToLoad = files;
            // The array comes from listFiles; an empty listing gives a latch already at zero.
            this.latch = new CountDownLatch(files.length);
        }

        public CountDownLatch latch() {
            return this.latch;
        }

        @Override
        public void run() {
            List<Future<T>> results = new ArrayList<>();
            List<FileReader<T>> tasks = new ArrayList<>();
            if (logger.isInfoEnabled())
                logger.info("Loading "+this.filesToLoad.length+" stored content from: "+storageDir+" clearing exising Map!");
            try {
                for (File presisted : this.filesToLoad) {
                    FileReader<T> task = createFileReader(presisted, this.latch);
                    tasks.add(task);
                    results.add(callTask(task));
                }
                this.latch.await(5, TimeUnit.MINUTES);
                if (logger.isInfoEnabled())
                    logger.info("Finished reading stored content, successfully loaded "+size()+" from: "+storageDir);
            } catch (InterruptedException e) {
                logger.error("Unexpected error loading stored content from: "+storageDir+" "+e, e);
                finishReading(results, tasks);
            } finally { 
                // Holding the flag's monitor is required for notifyAll and pairs with the
                // check-then-wait in loadAndWait. The reset also happens after a monitor reload
                // that never set the flag.
                synchronized(loading) {
                    try {
                        loading.set(false);
                        loading.notifyAll();
                    } catch (Exception ignore) { }
                }
                logger.info("Finished loading stored content");
            }
        }

        /**
         * Unfinished futures are cancelled first so the executor won't start them, then each
         * reader not yet done runs on this thread. A reader still running on the executor is also
         * not done, so its file may be read twice.
         */
        private void finishReading(List<Future<T>> results, List<FileReader<T>> tasks) {
            for (Future<T> future : results) {
                try {
                    if (!future.isDone()) {
                        logger.warn("Cancelling read task in pipeline: "+future);
                        future.cancel(true);
                    }
                } catch (Exception suppress) {
                    logger.warn("Unexpected error canceling read task: "+future);
                }
            }
            for (FileReader<T> task : tasks) {
                if (!task.isDone()) {
                    try {
                        logger.warn("Executing read task in current thread: "+task);
                        task.run();
                    } catch (Exception suppress) {
                        logger.warn("Failed to execute read task: "+ task);
                    }
                }
            }
        }
    }

    /**
     * Deletes the value's file and forgets it. The mappings are removed and DELETED is sent even
     * when the file was already gone or could not be deleted.
     */
    private class DeleteFile implements Task<File> {
        public T content;

        public DeleteFile(T content) {
            this.content = content;
        }

        @Override
        public File call() throws Exception {
            boolean deleted = false;
            // If the value is no longer mapped, getFile rebuilds the default file name and records
            // it; that mapping is removed again below.
            File file = getFile(this.content);
            // A missing file leaves deleted false, so deleting a file already removed on disk, as
            // the monitor does, also logs the warning.
            if (file.exists()) {
                deleted = file.delete();
            }
            if (!deleted) {
                logger.warn("Failed to delete persisted file: "+file);
            }
            mapContentToFiles.remove(this.content);
            mapFilesToTimestamp.remove(file);
            sendChangeEvent(ChangeEvent.DELETED, this.content);
            return file;
        }

        @Override
        public void run() {
            try {
                File file = this.call();
                // Only a file that remains and is non-empty is reported; exceptions are logged and
                // never rethrown.
                if (file.exists() && 0L != file.length()) {
                    logger.warn("Failed to delete content from file: "+file+" reason unknown.");
                }
                logger.info("Content has been deleted permanently from disk.");
            } catch (Exception e) {
                logger.warn("An error occurred whilst trying to delete content from storage "+e);
            }
        }
    }

    /**
     * Wraps a result already computed on the calling thread, so callTask returns the same Future
     * type either way. get never blocks, and cancel always reports that nothing was cancelled.
     */
    private class PseudoFuture<V> implements Future<V> {
        
        private V result;

        public PseudoFuture(V result) {
            this.result = result;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public V get() throws InterruptedException, ExecutionException {
            return this.result;
        }

        @Override
        public V get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException {
            return this.result;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }        
    }

    /**
     * Called synchronously on the thread that raised the event, while that thread holds the
     * listener list's lock.
     */
    public static interface ChangeListener<T> {
        public void changeEvent(ChangeEvent event, T data);
    }

    public boolean isLoading() {
        return loading.get();
    }

    /**
     * Duplicates are detected by identity rather than equals and are ignored with a warning; a
     * null listener throws.
     */
    public void registerForChange(ChangeListener<T> listener) {
        if (null == listener) {
            throw new NullPointerException("Attempted to register null listener for Storage Change Events");
        }
        synchronized(this.registeredListeners) {
            for (ChangeListener<T> existing : this.registeredListeners) {
                if (existing == listener) {
                    logger.warn("Cannot register the same Listener twice: "+
                        listener.getClass().getName()+"::"+listener);
                    return;
                }
            }
            this.registeredListeners.add(listener);
        }
    }

    /**
     * Removal uses equals, and nothing happens if the listener is absent.
     */
    public void deregisterForChange(ChangeListener<T> listener) {
        synchronized(this.registeredListeners) {
            this.registeredListeners.remove(listener);
        }
    }

    /**
     * Listeners run under the list lock, so a slow listener blocks other senders and
     * registrations. A listener that registers or deregisters from inside changeEvent changes the
     * ArrayList during iteration and can get ConcurrentModificationException.
     */
    protected void sendChangeEvent(ChangeEvent event, T data) {
        if (logger.isDebugEnabled())
            logger.debug("Sending change event ["+event+"] for "+data);
        synchronized(this.registeredListeners) {
            if (!this.registeredListeners.isEmpty()) {
                for (ChangeListener<T> listener : this.registeredListeners) {
                    if (null != listener) {
                        listener.changeEvent(event, data);
                    }
                }
            }
        }
    }

    /**
     * Reuses the recorded file, or else builds storageDir/name.prefix and records it, so a value
     * keeps its first file even if its name later changes. Example: name "home" and prefix "json"
     * give "home.json".
     */
    public File getFile(T content) {
        File found = mapContentToFiles.get(content);
        if (null == found) {
            String name = getContentName(content);
            name += ".";
            name += getDefaultFilePrefix();
            found = new File(storageDir, name);
            mapContentToFiles.put(content, found);
        }
        return found;
    }

    /**
     * getContentId gives the key for reloaded values and the key that updateStorage checks for
     * presence.
     */
    protected abstract String getContentId(T content);
    protected abstract String getContentName(T content);
    protected abstract String getDefaultFilePrefix();
    /**
     * Decides which files in storageDir are loaded and monitored.
     */
    protected abstract FileFilter createFileSelector();

    protected abstract FileReader<T> createFileReader(File file, CountDownLatch latch);

    protected abstract FileWriter<T> createWriter(T content, CountDownLatch latch);

    /**
     * Clears memory and mappings only; the files stay on disk. With the timestamps forgotten, the
     * next monitor scan reloads them all as new.
     */
    @Override
    public void clear() {
        this.mapFilesToTimestamp.clear();
        this.mapContentToFiles.clear();
        this.content.clear();
        this.mapNamesToIds.clear();
        sendChangeEvent(ChangeEvent.CLEARED, null);
    }

    /**
     * Looks up by key first, then treats the key's string form as a content name. A null key
     * returns false, because ConcurrentHashMap rejects null keys.
     */
    @Override
    public boolean containsKey(Object key) {
        if (null == key) return false;
        if (this.content.containsKey(key)) return true;
        String id = this.mapNamesToIds.get(key.toString());
        if (null != id) {
            return this.content.containsKey(id);
        }
        return false;
    }

    @Override
    public boolean containsValue(Object value) {
        return this.content.containsValue(value);
    }

    /**
     * entrySet, keySet and values return live views of the backing map; removing through them
     * skips file deletion, name cleanup and events.
     */
    @Override
    public Set<Entry<String, T>> entrySet() {
        return this.content.entrySet();
    }

    /**
     * Uses the same fallback as containsKey, but the name lookup uses the key object itself rather
     * than toString, so a non-String key only matches a name equal to it.
     */
    @Override
    public T get(Object key) {
        if (null == key) return null;
        T found = this.content.get(key);
        if (null == found) {
            String id = this.mapNamesToIds.get(key);
            if (null != id) {
                found = this.content.get(id);
            }
        }
        return found;
    }

    @Override
    public boolean isEmpty() {
        return this.content.isEmpty();
    }

    @Override
    public Set<String> keySet() {
        return this.content.keySet();
    }

    /**
     * The value must not be null; getContentName and the ConcurrentHashMap both receive it. The
     * same instance stored again counts as CHANGED and is rewritten only if its id is present.
     * Anything else is written unless loading, and counts as CHANGED when it replaces a value at
     * the key, such as a file edited on disk and read back, or ADDED otherwise.
     */
    @Override
    public T put(String key, T value) {
        String name = getContentName(value);
        if (logger.isDebugEnabled())
            logger.debug("Adding PersistedMap.Entry:"+
                "{key:"+key+", name:"+name+", value:"+value+"}");
        // The name is recorded before the store, so a later name lookup resolves to this key;
        // putting a value with the same name under another key repoints the name.
        this.mapNamesToIds.put(name, key);
        T replaced = this.content.put(key, value);
        // Identity comparison. updateStorage(T) checks the content id, not this key, so when the
        // two differ, storing the same instance again sends CHANGED but writes nothing.
        if (value == replaced) {
            sendChangeEvent(ChangeEvent.CHANGED, value);
            updateStorage(value);
        } else if (null != value) {
            // The event goes out before the write is scheduled, so listeners may see a value whose
            // file isn't written yet.
            sendChangeEvent(null != replaced ? ChangeEvent.CHANGED : ChangeEvent.ADDED, value);
            writeToStorage(value);
        }
        return replaced;
    }

    /**
     * Each entry goes through put, so each one gets its own event and write.
     */
    @Override
    public void putAll(Map<? extends String, ? extends T> m) {
        for (Entry<? extends String, ? extends T> entry : m.entrySet()) {
            this.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Example: for a value with id "42" and name "home", remove("home") misses content, resolves
     * "42", removes that entry and drops the name. A null key makes ConcurrentHashMap throw
     * NullPointerException. No event is sent here; DELETED comes from DeleteFile.
     */
    @Override
    public T remove(Object key) {
        T removed = this.content.remove(key);
        if (null == removed) {
            String id = this.mapNamesToIds.get(key);
            if (null!=id)
                removed = this.content.remove(id);
            if (null != removed) {
                this.mapNamesToIds.remove(key);
            }
        }
        if (null != removed) {
            this.mapNamesToIds.remove(getContentName(removed));
            deleteFromStorage(removed);
        }
        return removed;
    }

    @Override
    public int size() {
        return this.content.size();
    }

    @Override
    public Collection<T> values() {
        return this.content.values();
    }

    /**
     * Returns this for chaining; a null executor keeps every task on the calling thread.
     */
    public PersistedMap<T> setWorker(ExecutorService ioStorageThread) {
        this.ioWorker = ioStorageThread;
        return this;
    }

    /**
     * When a task runs inline and throws, the exception is logged and null is returned instead of
     * a future.
     */
    private <C> Future<C> callTask(Callable<C> task) {
        Future<C> future = null;
        if (null != this.ioWorker && !this.ioWorker.isShutdown()) {
            try {
                future = this.ioWorker.submit(task);
            } catch (RejectedExecutionException e) {
                logger.warn("Executor rejected task "+e+" running in current thread");
            }
        }
        if (null == future) {
            try {
                future = new PseudoFuture<C>(task.call());
            } catch (Exception e) {
                logger.error("Unexpected problem calling task: "+e, e);
            }
        }
        return future;
    }

    /**
     * Tests isTerminated rather than isShutdown, so an executor that is shut down but still
     * draining rejects the task, and the catch runs it here. Neither path reports failures to the
     * caller.
     */
    private void runTask(Runnable task) {
        if (null != this.ioWorker && !this.ioWorker.isTerminated()) {
            try {
                this.ioWorker.execute(task);
            } catch (RejectedExecutionException e) {
                logger.warn("Executor rejected task "+e+" running in current thread");
                task.run();
            }
        } else {
            task.run();
        }
    }

    /**
     * Re-writes the content, if any, associated with the given id to the storage fileset.
     * 
     * @param id
     */
    public void updateStorage(String id) {
        // containsKey and get both accept a content name as well as an id.
        if (this.containsKey(id))
            writeToStorage(this.get(id));
    }

    public void updateStorage(T content) {
        if (this.containsKey(getContentId(content)))
            writeToStorage(content);
    }

    /**
     * WriteToFiles runs on this thread and has already waited up to five minutes, so the returned
     * latch is at zero unless that wait ran out.
     */
    public CountDownLatch updateStorage() {
        return writeToStorage();
    }

    /**
     * Waits further on that latch, after the synchronous write's own wait.
     */
    public void updateStorage(int time, TimeUnit units) {
        try {
            writeToStorage().await(time, units);
        } catch (InterruptedException e) {
            logger.warn("Load operation interupted, possibly timed-out: "+e, e);
        }
    }

    /**
     * Returns once the synchronous load has finished or its five-minute wait has run out; the
     * loading flag is false again by then.
     */
    public void load() {
        readFromStroage();
    }

    /**
     * This await has no timeout and blocks until every reader has counted down. The flag check and
     * the wait share the monitor used by notifyAll, so a reset between them can't be missed; the
     * wait is capped at ten seconds.
     */
    public void loadAndWait() {
        try {
            readFromStroage().await();
            synchronized(this.loading) {
                if (this.loading.get()) {
                    this.loading.wait(10_000);
                }
            }
        } catch (InterruptedException e) {
            logger.warn("Load operation interupted, possibly timed-out: "+e, e);
        }
    }

    /**
     * The flag is set before the readers start, so their puts skip write-back and deletes
     * requested meanwhile are ignored.
     */
    private CountDownLatch readFromStroage() {
        this.loading.set(true);
        if (logger.isInfoEnabled())
            logger.info("Reading content from storage: "+storageDir);
        File [] existing = storageDir.listFiles(createFileSelector());
        ReadFromFiles task = new ReadFromFiles(existing);
        CountDownLatch latch = task.latch();
        task.run();
        return latch;
    }

    /**
     * Copies the values into a list, so puts during the write don't change what is written or the
     * latch count.
     */
    private CountDownLatch writeToStorage() {
        if (logger.isDebugEnabled())
            logger.info("Writing all content to storage: "+storageDir);
        WriteToFiles task = new WriteToFiles(new ArrayList<>(values()));
        CountDownLatch latch = task.latch();
        task.run();
        return latch;
    }

    /**
     * While loading, the write is dropped rather than queued. No latch is passed, so callers can't
     * wait on this write.
     */
    private void writeToStorage(T value) {
        if (!this.loading.get()) {
            if (logger.isDebugEnabled())
                logger.info("Requesting entry "+value + " is written to storage: "+this.storageDir);
            runTask(createWriter(value, null));
        } else {
            if (logger.isDebugEnabled())
                logger.debug("Loading ignoring request to write file for object: "+value);
        }
    }

    /**
     * While loading, the delete is dropped. remove has already taken the value out of memory, but
     * its file and mappings remain, so a later load reads it back.
     */
    private void deleteFromStorage(T content) {
        if (logger.isDebugEnabled())
            logger.info("Requesting entry "+content + " is deleted from storage...");
        if (this.loading.get()) {
            logger.warn("Ignoring request to delete content as Map is still loading...");
        } else {
            runTask(new DeleteFile(content));
        }
    }
}
