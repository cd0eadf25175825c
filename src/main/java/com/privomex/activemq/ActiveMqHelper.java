/*
 * Starts an embedded ActiveMQ broker on the given URI, connects to it through that same URI, and
 * publishes text messages to one topic. The constructor sets everything up in order: it deletes
 * the activemq-data working directory, starts the broker, opens a started connection and a
 * non-transacted auto-acknowledge session, and creates the topic. sendMessage reuses that session
 * and topic, and close closes the connection and then stops the broker. Checked failures are
 * rethrown wrapped in RuntimeException.
 */
package com.privomex.activemq;

import java.io.File;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.commons.io.FileUtils;

public class ActiveMqHelper {
	
	private static final String ACTIVE_MQ_WORKING_DIR = "activemq-data";
	private Topic inputTopic;
	private Session inputSession;
	private BrokerService broker;
	private Connection connection;
	private String topicName;
	private String brokerUri;
	
	public ActiveMqHelper(String topicName, String brokerUri){
		this.topicName = topicName;
		this.brokerUri = brokerUri;
		// Cleanup has to come before the broker starts, because the scheduler directory the broker
		// is given lies inside the directory being deleted.
		cleanup();
		createInputTopic();
	}
	
	// Removes the ActiveMQ working directory left over from earlier runs.
	private void cleanup() {
		try{
			File activemqDirectory = new File(ACTIVE_MQ_WORKING_DIR);
			FileUtils.deleteDirectory(activemqDirectory);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	private Topic createInputTopic(){
		try{
			// The broker must be listening before the factory connects, since both use the same
			// brokerUri.
			createBrokerService();
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(brokerUri);
			connection = connectionFactory.createConnection();
			connection.start();
			inputSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			inputTopic = inputSession.createTopic(topicName);	
			return inputTopic;
		}
		catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	private BrokerService createBrokerService() {
		try{
			broker = new BrokerService();
			broker.setBrokerName(topicName);
			// The broker takes the topic name, so the topic "orders" gives the scheduler path
			// activemq-data/localhost/orders/scheduler.
			broker.setSchedulerDirectory(ACTIVE_MQ_WORKING_DIR + "/localhost/" + topicName + "/scheduler");
			broker.addConnector(brokerUri);
			broker.start();
			return broker;
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	public void sendMessage(String clientId, String requestId, String messageText) {
		try{
			MessageProducer producer = inputSession.createProducer(inputTopic);
			Message message = inputSession.createTextMessage(messageText);
			// The client and request ids go as string properties on the message, next to the text
			// body.
			message.setStringProperty("serviceclientid", clientId);
			message.setStringProperty("servicerequestid", requestId);
			producer.send(message);
			producer.close();
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	public void close(){
		try{
			// The client connection is closed first, while the broker it talks to is still
			// running.
			connection.close();
			if(null != broker){
				broker.stop();
			}
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
}
