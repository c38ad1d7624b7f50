package com.renletro.utils.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Interface to identify that the implementing class utilises some form of caching. Implementations of this have to implement methods to allow the caching strategy of the implementing class
 * to be manipulated. Users of the implementing class can then interface with the caching strategy through this interface and similar interfaces without having to have a specific type of
 * implementing class.
 * Note that no methods are exposed for the purposes of obtaining caching statistics.
 */
public interface HasCache {
    /**
     * Add a Cache Event Listener to the listener list in the implementing class.
     *
     * @param listener CacheEvent Listener to add to the implementing class.
     */
    void addListener( EventListener listener );

    /**
     * Remove a Cache Event Listener from the listener list in the implementing class.
     *
     * @param listener CacheEvent Listener to remove from the implementing class.
     */
    void removeListener( EventListener listener );

    /**
     * Request the specified Cache Request to be actioned by the implementing class. The actual result of the request
     * is implementation specific.
     *
     * @param request The CacheRequest to be actioned.
     *
     * @return {@code true} if the request has been successfully received by the implementing class.
     */
    boolean cacheRequest( CacheRequest request );

    /**
     * Refresh the cache of the implementing class.
     *
     * @return {@code true} if the request has been successfully received by the implementing class.
     */
    boolean refresh();

    /**
     * Class to implement the common functionality of the {@link HasCache} interface, which is to broadcast
     * {@link CacheEvent}s to the registered listeners.
     */
    public static class EventDelegate implements Serializable {
        private static final long serialVersionUID = 1L;
        private static final Logger logger = LogManager.getLogger( EventDelegate.class );

        /**
         * Both fields are transient, so a deserialised delegate starts with no listeners and a
         * null name. addListener creates the list on demand, and the name only appears in log
         * text.
         */
        private transient Collection<EventListener> eventListeners;
        private transient String delegateFor;

        public EventDelegate( String delegateFor ) {
            this.delegateFor = delegateFor;
            logger.debug( "Created Event Delegate for " + delegateFor );
        }

        public EventDelegate( Class<?> delegateFor ) {
            this( delegateFor.getName() );
        }

        /**
         * Add a Cache Event Listener to the listener list
         *
         * @param listener CacheEvent Listener to add to the listener list
         */
        public void addListener( EventListener listener ) {
            synchronized( this ) {
                if( null == eventListeners ) {
                    eventListeners = new ArrayList<EventListener>();
                }
                logger.debug( "CacheEvent Listener: " + eventListeners + " is monitoring: " + delegateFor );
                // Duplicates are kept, so a listener added twice is called twice per event;
                // removeListener drops one occurrence at a time.
                eventListeners.add( listener );
            }
        }

        /**
         * Remove a Cache Event Listener from the listener list
         *
         * @param listener CacheEvent Listener to remove from the listener list
         */
        public void removeListener( EventListener listener ) {
            synchronized( this ) {
                if( null != eventListeners ) {
                    eventListeners.remove( listener );
                    logger.debug( "CacheEvent Listener: " + eventListeners + " has stopped monitoring: " + delegateFor );
                }
            }
        }

        /**
         * Broadcast the given {@link CacheEvent} to the registered {@link EventListener}s. A shutdown event also
         * clears the listener list.
         *
         * @param event the event to broadcast
         */
        public void fireCacheEvent( CacheEvent event ) {
            logger.debug( "\n" + delegateFor + " Firing Event \n " + event );
            // Listeners run while this lock is held and the list is iterated directly. A listener
            // must not add or remove listeners on this delegate from within handleCacheEvent, as
            // changing the list mid-iteration fails. Other threads calling these methods wait
            // until all callbacks finish.
            synchronized( this ) {
                if( null != eventListeners && !eventListeners.isEmpty() ) {
                    for( EventListener listener : eventListeners ) {
                        // An exception from one listener stops delivery to the rest and skips the
                        // shutdown clearing below.
                        listener.handleCacheEvent( event );
                    }
                }
                // Clearing happens after delivery, so every listener still receives the shutdown
                // event itself.
                if( null != eventListeners && event instanceof CacheEvent.Shutdown ) {
                    logger.debug( "Clearing all Cache Event Listenters for " + delegateFor  );
                    eventListeners.clear();
                }
            }
        }

        /**
         * Broadcast the given {@link CacheRequest} to the registered {@link EventListener}s
         *
         * @param request the request to broadcast as an event
         */
        public void fireCacheEvent( CacheRequest request ) {
            fireCacheEvent( request.toEvent() );
        }
    }

    /**
     * Interface to identify that the implementing class wishes to receive notifications of {@link CacheEvent}s.
     */
    interface EventListener {
        /**
         * Callback used to notify interested classes of {@link CacheEvent}s.
         *
         * @param event the CacheEvent to be handled.
         */
        void handleCacheEvent( CacheEvent event );
    }
}
