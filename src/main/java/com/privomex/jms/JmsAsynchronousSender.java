/*
 * Sends text messages to one request queue through a JmsTemplate. Most overloads return the JMS
 * message ID that was assigned to the sent message, read back from the message the creator kept.
 * The property overloads copy string properties onto the message before it is sent.
 */
package com.privomex.jms;

import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.springframework.jms.core.JmsTemplate;

/**
 * Purpose of this class is to encapsulate the JMS Asynchronous messaging pattern.
 * 
 */
public class JmsAsynchronousSender {
	private final String requestQueue;
    private final JmsTemplate jmsTemplate;

    public JmsAsynchronousSender(ConnectionFactory connectionFactory, String reqQueue) {
        super();
        this.requestQueue = reqQueue;
        jmsTemplate = new JmsTemplate(connectionFactory);
    }

    public String send(String msg) throws JMSException {
        JmsMessageCreator msgCreator = new JmsMessageCreator(msg);
        jmsTemplate.send(requestQueue, msgCreator);
        // The creator stores the message it built, and JMS sets JMSMessageID during the send, so
        // the ID can only be read after jmsTemplate.send returns.
        return msgCreator.getMessage().getJMSMessageID();
    }

    public String send(String msg, String propertyname, String propertyValue) throws JMSException {
        JmsMessageCreator msgCreator = new JmsMessageCreator(msg);
        msgCreator.addProperty(propertyname, propertyValue);
        jmsTemplate.send(requestQueue, msgCreator);
        return msgCreator.getMessage().getJMSMessageID();
    }
    
    public void send(String msg, String consumerName) throws JMSException{
    	  // This changes the shared template, so it stays in queue mode for later sends on this
    	  // instance.
    	  jmsTemplate.setPubSubDomain(false); //queue
    	  jmsTemplate.convertAndSend("queue:///"+requestQueue+"?targetClient="+consumerName, msg);
    }

    public String send(String msg, Map<String, String> properties) throws JMSException {
    	JmsMessageCreator msgCreator = new JmsMessageCreator(msg);
    	for (String key : properties.keySet()) {
			msgCreator.addProperty(key, properties.get(key));
		}
    	jmsTemplate.send(requestQueue, msgCreator);
    	return msgCreator.getMessage().getJMSMessageID();
	}

}
