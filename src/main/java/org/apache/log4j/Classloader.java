package org.apache.log4j;

/**
 * Loads the *Implementation classes of the abstract bases. It delegates to the application
 * class loader, so the loaded class and its base share one loader.
 */
public class Classloader extends ClassLoader {

	public Classloader() {
		super(Classloader.class.getClassLoader());
	}
}
