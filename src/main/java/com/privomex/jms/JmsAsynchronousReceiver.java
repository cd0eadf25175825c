package com.privomex.jms;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jms.core.JmsTemplate;

/**
 * Purpose of this class is to receive text messages from a JMS queue.
 * 
 */
public class JmsAsynchronousReceiver {
    private final String queue;
    private final JmsTemplate jmsTemplate;
    private static Log log = LogFactory.getLog(JmsAsynchronousReceiver.class);

    public JmsAsynchronousReceiver(ConnectionFactory connectionFactory, String queue) {
        super();
        this.queue = queue;
        jmsTemplate = new JmsTemplate(connectionFactory);
        // By default each receive blocks for up to 10000 ms. setTimeout changes this.
        jmsTemplate.setReceiveTimeout(10000);
    }

    /**
     * Utilize spring template JmsTemplate to talk with the JMS Broker & sit and wait for results.
     * 
     * @return
     * @throws JMSException
     */
    public String receive() throws JMSException {
        Message msg = jmsTemplate.receive(queue);
        // A message that is not text throws ClassCastException here.
        TextMessage text = (TextMessage) msg;
        // A timeout returns "" rather than null, so callers cannot tell it from an empty text
        // message.
        if (text == null) {
            log.debug("Unable to find reply using no selector from " + queue);
            return "";
        }
        return text.getText();
    } 

    /**
     * Utilize spring template JmsTemplate to talk with the JMS Broker & sit and wait for results.
     * 
     * @return
     * @throws JMSException
     */
    public String receive(String selector) throws JMSException {
        Message msg = jmsTemplate.receiveSelected(queue, selector);
        TextMessage text = (TextMessage) msg;
        if (text == null) {
            log.debug("Unable to find reply using selector [" + selector + "] from " + queue);
            return "";
        }
        return text.getText();
    }

    /**
     * For example, id ab'c becomes the selector JMSMessageID = 'ab''c'.
     */
    public String receiveUsingJmsMessageId(String jmsMessageId) throws JMSException {
        // Use JMSMessageId as query
        String selectorQuery = "JMSMessageID = '" + escapeSelectorLiteral(jmsMessageId) + "'";
        return receive(selectorQuery);
    }

    public void setTimeout(int milliseconds) {
        jmsTemplate.setReceiveTimeout(milliseconds);
    }

	public String receiveUsingJmsMessageProperty(String propertyname,
			String propertyValue) throws JMSException {
        // The property name goes in as given, so it must be a valid selector identifier.
        String selectorQuery = propertyname + " = '" + escapeSelectorLiteral(propertyValue) + "'";
		return receive(selectorQuery);
	}

	// Doubles single quotes so the value stays a single selector string literal
	private static String escapeSelectorLiteral(String value) {
		// A null value becomes the literal 'null'.
		return String.valueOf(value).replace("'", "''");
	}
}
