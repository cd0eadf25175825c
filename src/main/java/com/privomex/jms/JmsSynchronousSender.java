/*
 * Performs request/reply over two queues. Each request is a text message whose reply-to is the
 * reply queue, and the reply is taken from that queue by selecting on a JMSCorrelationID equal to
 * the request's JMSMessageID. Waits are bounded by the template's receive timeout, which is 10000
 * ms unless setTimeout changes it. A missed reply returns an empty string rather than throwing an
 * exception.
 */
package com.privomex.jms;

import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.core.JmsTemplate;

/**
 * Purpose of this class is to encapsulate the JMS Synchronous messaging pattern.
 * 
 */
public class JmsSynchronousSender {
    private final String requestQueue;
    private final String replyQueue;
    /**
     * Set only by the three-argument send and read by the public receive, so that pair shares
     * state across calls on this instance.
     */
    private JmsMessageCreator msgCreator;
    private final JmsTemplate jmsTemplate;
    private static Log log = LogFactory.getLog(JmsSynchronousSender.class);

    public JmsSynchronousSender(ConnectionFactory connectionFactory, String reqQueue, String replyQueue) {
        super();
        this.requestQueue = reqQueue;
        this.replyQueue = replyQueue;
        jmsTemplate = new JmsTemplate(connectionFactory);
        jmsTemplate.setReceiveTimeout(10000);
    }

    public String sendAndReceive(String msg) throws JMSException {
        JmsMessageCreator msgCreator = new JmsMessageCreator(msg, replyQueue);
        return sendAndReceive(msg, msgCreator);
    }

    public String sendAndReceive(String msg, String propertyname, String propertyValue) throws JMSException {
        JmsMessageCreator msgCreator = new JmsMessageCreator(msg, replyQueue);
        msgCreator.addProperty(propertyname, propertyValue);
        return sendAndReceive(msg, msgCreator);
    }
    
    public void send(String msg, String propertyname, String propertyValue) throws JMSException {
        JmsMessageCreator msgCreator = new JmsMessageCreator(msg, replyQueue);
        msgCreator.addProperty(propertyname, propertyValue);
        this.msgCreator = msgCreator;
        send(msg, msgCreator);
    }
    /**
     * Ignores its arguments and matches the reply against the message sent by the last
     * three-argument send. That send must come first on this instance, or the stored creator is
     * null.
     */
    public String receive(String msg, String propertyname, String propertyValue) throws JMSException {
    	return receive(msg, msgCreator);
    }
    
    public String sendAndReceive(String msg, Map<String, String> properties) throws JMSException {
    	JmsMessageCreator msgCreator = new JmsMessageCreator(msg, replyQueue);
    	for (String key : properties.keySet()) {
			msgCreator.addProperty(key, properties.get(key));
		}
    	return sendAndReceive(msg, msgCreator);
	}

    private String sendAndReceive(String msg, JmsMessageCreator msgCreator) throws JMSException {
    	send(msg, msgCreator);
        return receive(msg, msgCreator);
		
	}

    /**
     * The creator keeps the built message, so receive can read its JMSMessageID after this send.
     */
    private void send(String msg, JmsMessageCreator msgCreator)throws JMSException {
    	 jmsTemplate.send(requestQueue, msgCreator);
         log.trace("created message id[" + msgCreator.getMessage().getJMSMessageID() + "] with correlationid[" + msgCreator.getMessage().getJMSCorrelationID() + "]");
	}
    
	private String receive(String msg, JmsMessageCreator msgCreator)throws JMSException {
		// Create selector for only the text response that should match this message.
        String selector = "JMSCorrelationID='" + msgCreator.getMessage().getJMSMessageID() + "'";
        // If the request got ID "ID:42", the selector is JMSCorrelationID='ID:42', so only a reply
        // that copied the request ID into its correlation ID is taken. The call blocks for up to
        // the receive timeout.
        Message responseMsg = jmsTemplate.receiveSelected(replyQueue, selector);
        // A reply that is not a text message fails this cast with a ClassCastException.
        TextMessage response = (TextMessage) responseMsg;

        if (response != null) {
            log.trace("received message id[" + response.getJMSMessageID() + "] correlationid[" + response.getJMSCorrelationID() + "]");
            return response.getText();
        } else {
            log.debug("Unable to find reply using selector [" + selector + "] from " + replyQueue);
            return "";
        }
	}

	public void setTimeout(long milliseconds) {
        jmsTemplate.setReceiveTimeout(milliseconds);
    }
	
	
}
