/*
 * Builds one text message per createMessage call from a fixed payload, an optional reply-to queue,
 * string properties and an optional correlation ID. It keeps the built message so callers can read
 * its assigned ID after JmsTemplate sends it. Properties and the correlation ID must be set before
 * the send, because they are only applied inside createMessage.
 */
package com.privomex.jms;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.commons.lang.StringUtils;
import org.springframework.jms.core.MessageCreator;
import org.springframework.jms.support.destination.DestinationResolver;
import org.springframework.jms.support.destination.DynamicDestinationResolver;

/**
 * Class Message Creator - creates message with from the data that is provided.
 * 
 */
public class JmsMessageCreator implements MessageCreator {
    private final String payload;
    private final String replyToQueue;
    /**
     * Null until createMessage runs; after that it holds the most recently created message.
     */
    private Message message;
    private final DestinationResolver destinationResolver;
    private final Map<String, String> additionalStringProps;
    private String correlationId = null;

    public JmsMessageCreator(String payload) {
        this(payload, null);
    }

    public JmsMessageCreator(String payload, String replyToQueue) {
        super();
        this.payload = payload;
        this.replyToQueue = replyToQueue;
        this.destinationResolver = new DynamicDestinationResolver();
        this.additionalStringProps = new HashMap<String, String>();
    }

    public Message createMessage(Session session) throws JMSException {
        // Create simple text message
        message = session.createTextMessage(payload);

        // Configure reply-to, if present.
        if (StringUtils.isNotBlank(this.replyToQueue)) {
            // A null or blank name is skipped. The final false asks the resolver for a queue, not
            // a topic.
            Destination replyToDest = destinationResolver.resolveDestinationName(session, this.replyToQueue, false);
            message.setJMSReplyTo(replyToDest);
        }

        // Set any additional String properties
        for (String propKey : additionalStringProps.keySet()) {
            // Property order follows the HashMap, and adding the same name twice keeps only the
            // last value.
            message.setStringProperty(propKey, additionalStringProps.get(propKey));
        }

        // Set correlation id if supplied.
        if (correlationId != null) {
            message.setJMSCorrelationID(correlationId);
        }
        return message;
    }

    public void addProperty(String propertyName, String propertyValue) {
        this.additionalStringProps.put(propertyName, propertyValue);
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public Message getMessage() {
        return message;
    }

}
