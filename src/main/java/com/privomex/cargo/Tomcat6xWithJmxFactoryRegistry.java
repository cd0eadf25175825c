/*
 * Registers the container id "tomcat6x-with-jmx" with each of Cargo's generic factories, so that
 * Cargo can build a deployable, configuration, deployer, packager, container and capability for
 * that id. The container registered is Tomcat6xWithJmxInstalledLocalContainer, while every other
 * registration reuses Cargo's stock Tomcat classes. Cargo calls each register method with its own
 * factory, and each adds one mapping keyed by the id string.
 */
package com.privomex.cargo;

import org.codehaus.cargo.container.ContainerType;
import org.codehaus.cargo.container.configuration.ConfigurationType;
import org.codehaus.cargo.container.deployable.DeployableType;
import org.codehaus.cargo.container.deployer.DeployerType;
import org.codehaus.cargo.container.internal.ServletContainerCapability;
import org.codehaus.cargo.container.packager.PackagerType;
import org.codehaus.cargo.container.tomcat.Tomcat6xStandaloneLocalConfiguration;
import org.codehaus.cargo.container.tomcat.TomcatCopyingInstalledLocalDeployer;
import org.codehaus.cargo.container.tomcat.TomcatDirectoryPackager;
import org.codehaus.cargo.container.tomcat.TomcatWAR;
import org.codehaus.cargo.container.tomcat.internal.TomcatStandaloneLocalConfigurationCapability;
import org.codehaus.cargo.generic.AbstractFactoryRegistry;
import org.codehaus.cargo.generic.ContainerCapabilityFactory;
import org.codehaus.cargo.generic.ContainerFactory;
import org.codehaus.cargo.generic.configuration.ConfigurationCapabilityFactory;
import org.codehaus.cargo.generic.configuration.ConfigurationFactory;
import org.codehaus.cargo.generic.deployable.DeployableFactory;
import org.codehaus.cargo.generic.deployer.DeployerFactory;
import org.codehaus.cargo.generic.packager.PackagerFactory;

public class Tomcat6xWithJmxFactoryRegistry extends AbstractFactoryRegistry {

	/**
	 * {@inheritDoc}
	 * @see AbstractFactoryRegistry#
	 *    register(org.codehaus.cargo.generic.deployable.DeployableFactory)
	 */
	@Override
	protected void register(DeployableFactory factory)
	{
		// The id literal repeated in every method must equal
		// Tomcat6xWithJmxInstalledLocalContainer.ID, because the factories match entries on that
		// exact string.
		factory.registerDeployable("tomcat6x-with-jmx", DeployableType.WAR, TomcatWAR.class);
	}

	/**
	 * {@inheritDoc}
	 * @see AbstractFactoryRegistry#
	 *    register(org.codehaus.cargo.generic.configuration.
	 *             ConfigurationCapabilityFactory)
	 */
	@Override
	protected void register(ConfigurationCapabilityFactory factory)
	{
		// Only the installed, standalone combination is registered, so other container or
		// configuration types have no entry for this id.
		factory.registerConfigurationCapability("tomcat6x-with-jmx", ContainerType.INSTALLED,
				ConfigurationType.STANDALONE, TomcatStandaloneLocalConfigurationCapability.class);
	}

	/**
	 * {@inheritDoc}
	 * @see AbstractFactoryRegistry#
	 *    register(org.codehaus.cargo.generic.configuration.ConfigurationFactory)
	 */
	@Override
	protected void register(ConfigurationFactory factory)
	{
		// Standalone configuration reuses Cargo's Tomcat 6 class, so the server files are laid out
		// as for plain Tomcat 6.
		factory.registerConfiguration("tomcat6x-with-jmx", ContainerType.INSTALLED,
				ConfigurationType.STANDALONE, Tomcat6xStandaloneLocalConfiguration.class);
	}

	/**
	 * {@inheritDoc}
	 * @see AbstractFactoryRegistry#
	 *    register(org.codehaus.cargo.generic.deployer.DeployerFactory)
	 */
	@Override
	protected void register(DeployerFactory factory)
	{
		// Deployment copies WARs into the installed container, using Cargo's Tomcat deployer
		// unchanged.
		factory.registerDeployer("tomcat6x-with-jmx", DeployerType.INSTALLED,
				TomcatCopyingInstalledLocalDeployer.class);
	}

	/**
	 * {@inheritDoc}
	 * @see AbstractFactoryRegistry#
	 *    register(org.codehaus.cargo.generic.packager.PackagerFactory)
	 */
	@Override
	protected void register(PackagerFactory factory)
	{
		// Packaging writes the container out as a directory, again with the stock Tomcat packager.
		factory.registerPackager("tomcat6x-with-jmx", PackagerType.DIRECTORY,
				TomcatDirectoryPackager.class);
	}

	/**
	 * {@inheritDoc}
	 * @see AbstractFactoryRegistry#
	 *    register(org.codehaus.cargo.generic.ContainerFactory)
	 */
	@Override
	protected void register(ContainerFactory factory)
	{
		// This is the one mapping that points at the JMX-enabled container instead of a stock
		// Tomcat class.
		factory.registerContainer("tomcat6x-with-jmx", ContainerType.INSTALLED,
				Tomcat6xWithJmxInstalledLocalContainer.class);
	}

	/**
	 * {@inheritDoc}
	 * @see AbstractFactoryRegistry#
	 *    register(org.codehaus.cargo.generic.ContainerCapabilityFactory)
	 */
	@Override
	protected void register(ContainerCapabilityFactory factory)
	{
		// The id is declared a servlet container, which decides which deployable types Cargo
		// accepts for it.
		factory.registerContainerCapability("tomcat6x-with-jmx",
				ServletContainerCapability.class);
	}

}
