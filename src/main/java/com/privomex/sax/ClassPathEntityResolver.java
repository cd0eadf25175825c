package com.privomex.sax;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves entities from the class path. Base paths are tried in array order, and within each one,
 * shorter and shorter forms of the system id are tried.
 */
public class ClassPathEntityResolver implements EntityResolver {
	
	private static final ClassLoader DEFAULT_CLASS_LOADER = ClassLoader.getSystemClassLoader();
	
	private ClassLoader classLoader;
	/**
	 * Each full name is looked up at most once per resolver, so a repeated name yields no stream.
	 * Vector keeps the list synchronized.
	 */
	private final List<String> encounteredEntities = new Vector<String>();
	private String[] basePaths;

	/**
	 * Default constructor, uses the system class loader and no base path.
	 */
	public ClassPathEntityResolver() {
		this(DEFAULT_CLASS_LOADER);
	}

	/**
	 * Uses the system class loader with a single base path.
	 */
	public ClassPathEntityResolver(String basePath) {
		this(DEFAULT_CLASS_LOADER, basePath);
	}
	
	/**
	 * Uses the system class loader with an array of base paths.
	 *
	 * @param basePaths the list of base paths to attempt to
	 * use to help locate.
	 */
	public ClassPathEntityResolver(String[] basePaths) {
		this(DEFAULT_CLASS_LOADER, basePaths);
	}

	/**
	 * Uses the given class loader with an array of base paths.
	 * 
	 * @param classLoader the class loader to utilize.
	 * @param basePaths the list of base paths to attempt to
	 * use to help locate.
	 */
	public ClassPathEntityResolver(ClassLoader classLoader, String[] basePaths) {
		this.setBasePaths(basePaths);
		this.setClassLoader(classLoader);
	}

	/**
	 * Constructor uses the class loader you pass in.
	 */
	public ClassPathEntityResolver(ClassLoader classLoader) {
		// An empty base path means the system id is looked up as given.
		this(classLoader, "");
	}

	/**
	 * Still supports passing in a base path but uses the class loader you pass in.
	 */
	public ClassPathEntityResolver(ClassLoader classLoader, String basePath) {
		this(classLoader, new String[] { basePath });
	}

	private void setClassLoader(ClassLoader classLoader) {
		// A null loader falls back to the system class loader.
		if (classLoader == null) {
			this.classLoader = DEFAULT_CLASS_LOADER;
		} else {
			this.classLoader = classLoader;
		}
	}

	private void setBasePaths(String[] basePaths) {
		// A null array throws here. Null or empty entries become the empty base path.
		this.basePaths = new String[basePaths.length];
		for (int i = 0; i < basePaths.length; i++) {
			this.basePaths[i] = formatBasePath(basePaths[i]);
		}
	}

	private String formatBasePath(String unformattedPath) {
		if (unformattedPath == null || "".equals(unformattedPath)) {
			return "";
		}
		if (!unformattedPath.endsWith("/")) {
			return unformattedPath + "/";
		}
		return unformattedPath;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		InputStream stream = null;
		for (int i = 0; i < basePaths.length && stream == null; i++) {
			stream = resolveEntityUsingBasePath(basePaths[i], systemId);
		}
		// Returning null tells the SAX parser to fall back to its own resolution of the system id.
		return createInputSourceFromStream(stream, systemId);
	}

	private InputSource createInputSourceFromStream(InputStream stream, String systemId) {
		if (stream == null) {
			return null;
		} else {
			InputSource inputSource = new InputSource(stream);
			inputSource.setSystemId(systemId);
			return inputSource;
		}
	}

	private InputStream resolveEntityUsingBasePath(String basePath, String systemId) throws SAXException,
			IOException {
		InputStream stream = null;
		/*
		 * Each pass strips one leading path segment from the system id; once
		 * nothing is left to strip, the id stops changing and the loop ends.
		 */
		String previousSystemId = "";
		while (!previousSystemId.equals(systemId) && stream == null) {
			stream = resolveEntityUsingFullName(stream, basePath + systemId);
			previousSystemId = systemId;
			// Example: with base "schemas/" and id "a/b.dtd", the lookups are "schemas/a/b.dtd"
			// then "schemas/b.dtd". "b.dtd" has no slash, so indexOf gives -1, substring(0) leaves
			// it unchanged, and the loop ends.
			systemId = previousSystemId.substring(previousSystemId.indexOf('/') + 1);
		}
		return stream;
	}

	private InputStream resolveEntityUsingFullName(InputStream stream, String fullEntityName) {
		if (!encounteredEntities.contains(fullEntityName)) {
			encounteredEntities.add(fullEntityName);
			stream = classLoader.getResourceAsStream(fullEntityName);
		}
		return stream;
	}

}
