/*
 * Runs an installed Tomcat through org.apache.catalina.startup.Bootstrap and, when starting, adds
 * system properties that open the JVM's remote JMX agent on a port taken from the existing system
 * properties. invokeContainer builds the full Ant Java call each time: JMX settings only for
 * "start", then catalina home and base, a temp directory under the configuration home,
 * bootstrap.jar and tools.jar on the classpath, and the command as the argument. The process is
 * run on a separate executor thread. doStop goes through the same method with "stop".
 */
package com.privomex.cargo;

import java.io.File;

import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.Path;
import org.codehaus.cargo.container.configuration.LocalConfiguration;
import org.codehaus.cargo.container.internal.AntContainerExecutorThread;
import org.codehaus.cargo.container.tomcat.internal.AbstractCatalinaInstalledLocalContainer;

public class Tomcat6xWithJmxInstalledLocalContainer extends AbstractCatalinaInstalledLocalContainer {

	public static final String ID = "tomcat6x-with-jmx";

	/**
	 * Creates a Tomcat installed container instance.
	 */
	public Tomcat6xWithJmxInstalledLocalContainer(LocalConfiguration configuration)
	{
		super(configuration);
	}

	/**
	 * {@inheritDoc}
	 * @see AbstractInstalledLocalContainer#getId()
	 */
	@Override
	public final String getId()
	{
		return ID;
	}

	/**
	 * {@inheritDoc}
	 * @see AbstractInstalledLocalContainer#getName()
	 */
	@Override
	public final String getName()
	{
		return "Tomcat " + getVersion("6.x") + " with JMX";
	}

	@Override
	protected void invokeContainer(String command, Java java) throws Exception {
		// If we are running the start command then set up the JMX parameters
		if ("start".equals(command)) {
			// Stays empty when no property mentions jmx.port, and the port property is then set to
			// an empty value.
			String jmxPort = "";
			String[] sysPropGeneric = java.getSysProperties().getVariables();
			for (String s : sysPropGeneric) {
				// Entries are matched by substring and the text after the first "=" is kept, so
				// "-Dcargo.jmx.port=9010" gives 9010; if several match, the last one wins.
				if (s.indexOf("jmx.port") > -1) {
					jmxPort = s.substring(s.indexOf("=") + 1);
				}
			}
			
			// Remote JMX is enabled with SSL and authentication turned off.
			java.addSysproperty(getAntUtils().createSysProperty("com.sun.management.jmxremote", ""));
			java.addSysproperty(getAntUtils().createSysProperty("com.sun.management.jmxremote.port", jmxPort));
			java.addSysproperty(getAntUtils().createSysProperty("com.sun.management.jmxremote.ssl", "false"));
			java.addSysproperty(getAntUtils().createSysProperty("com.sun.management.jmxremote.authenticate", "false"));
		}		
		
		// Set the catalina and java temp directories.
		java.addSysproperty(getAntUtils().createSysProperty(
			"catalina.home", getFileHandler().getAbsolutePath(getHome())));
		java.addSysproperty(getAntUtils().createSysProperty(
			"catalina.base", getFileHandler().getAbsolutePath(getConfiguration().getHome())));
		// The temp directory lives under the configuration home, so each configuration gets its
		// own.
		File tmpDir = new File(getConfiguration().getHome(), "temp");
		java.addSysproperty(getAntUtils().createSysProperty("java.io.tmpdir",
			getFileHandler().getAbsolutePath(tmpDir.getAbsolutePath())));

		Path path = java.getCommandLine().getClasspath();
		path.createPathElement().setLocation(new File(getHome(), "bin/bootstrap.jar"));

		addToolsJarToClasspath(path);
		java.setClassname("org.apache.catalina.startup.Bootstrap");
		java.createArg().setValue(command);
		AntContainerExecutorThread t = new AntContainerExecutorThread(java);
		// Running on its own thread lets this method return without waiting for Tomcat to exit.
		t.start();
	}

	public void doStop(Java java) throws Exception {
		// Passing "stop" skips the JMX block, so the stop process does not try to claim the JMX
		// port.
		invokeContainer("stop", java);
	}

}
