/*
 * Connects a Hazelcast client to the local cluster using names, password and port read from
 * ICSProperties, opens the configured idempotent cache map, and lets tests assert how much that
 * map has grown. The size at construction is the first baseline, and each assertion moves the
 * baseline to the current size.
 */
package com.privomex.hazelcast;

import com.privomex.ics.client.properties.ICSProperties;
import com.hazelcast.client.HazelcastClient;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import org.junit.Assert;

public class HazelcastMapAsserter {

		private Map idempotentMap;
		private int recentSize;
		private HazelcastClient hazelClient;
		/**
		 * Static, so each new instance replaces the properties seen by every other.
		 */
		public static ICSProperties icsProperties;
	
		public HazelcastMapAsserter(){
			initializeHazelcastClient();
			recentSize = idempotentMap.size();
		}
			
		private void initializeHazelcastClient() {
			try{
				icsProperties = new ICSProperties();	
				
				String cluster =  icsProperties.getProperty("HazelcastCluster.ClusterName");
				String password = icsProperties.getProperty("HazelcastCluster.ClusterPassword");
				String port = icsProperties.getProperty("HazelcastCluster.LocalClusterCommunicationsBasePort");
				String address = "localhost";
				String cacheName = icsProperties.getProperty("IdempotentCache.Name");
				hazelClient = HazelcastClient.newHazelcastClient(cluster, password, address + ":" + port);
				idempotentMap = hazelClient.getMap(cacheName);				
				
			}catch(Exception exception){
				throw new RuntimeException(exception);
			}
		}
		
		public void assertMapExpandedBy(int increment) {
			int expected = recentSize+increment;
			// The baseline is updated before asserting, so a failed check still resets it:
			// baseline 5, increment 2 and size 6 fails expecting 7, and the next call counts from
			// 6.
			recentSize = idempotentMap.size();
			Assert.assertEquals(expected, recentSize);
		}
		
		public static Properties loadPropertyFile(String input) throws Exception{
			Properties props = new Properties();
			// getSystemResource returns null for a missing resource, and openStream then throws
			// NullPointerException.
			URL url = ClassLoader.getSystemResource(input);      
			try (InputStream stream = url.openStream()) {
				props.load(stream);
			}
			return props;
		}
}
