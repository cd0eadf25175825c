/*
 * Wraps one Spring DefaultMessageListenerContainer bound to a single queue. The constructor sets
 * the connection factory, a 10000 ms receive timeout and the destination. createQueueListener adds
 * the selector, consumer caching and the listener, then starts the container so that messages
 * reach the listener asynchronously. closeConnection stops and shuts down that same container.
 */
package com.privomex.jms;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageListener;

import org.springframework.jms.listener.DefaultMessageListenerContainer;

/**
 * Class JmsMessageListener - Message Listener
 * 
 */
public class JmsMessageListener {
    private final DefaultMessageListenerContainer defaultMessageListenerContainer = new DefaultMessageListenerContainer();

    public JmsMessageListener(ConnectionFactory connectionFactory, String queue) {
        super();
        defaultMessageListenerContainer.setConnectionFactory(connectionFactory);
        defaultMessageListenerContainer.setReceiveTimeout(10000);
        defaultMessageListenerContainer.setDestinationName(queue);
    }

    public DefaultMessageListenerContainer createQueueListener(MessageListener listener, String filter) throws JMSException {
        defaultMessageListenerContainer.setPubSubDomain(false);
        // Under JMS, a null or empty filter means no selector, so every message on the queue
        // reaches the listener.
        defaultMessageListenerContainer.setMessageSelector(filter);// jms
                                                                   // message
                                                                   // selector
                                                                   // syntax
                                                                   // example
                                                                   // :
                                                                   // "trackNumber='12345'"
        defaultMessageListenerContainer.setCacheLevel(DefaultMessageListenerContainer.CACHE_CONSUMER);
        defaultMessageListenerContainer.setMessageListener(listener);
        // All settings must be in place before initialize and start, which is why these calls come
        // last. The same container is returned so callers can manage it directly.
        defaultMessageListenerContainer.initialize();
        defaultMessageListenerContainer.start();

        return defaultMessageListenerContainer;
    }

    public void setTimeout(int milliseconds) {
        defaultMessageListenerContainer.setReceiveTimeout(milliseconds);
    }

    public void closeConnection() throws JMSException {
        if (defaultMessageListenerContainer != null) {
        	// stop halts delivery first, and shutdown then releases the container's consumers and
        	// connections.
        	defaultMessageListenerContainer.stop();
        	defaultMessageListenerContainer.shutdown();
        }
    }

}
