/*
 * Holds small enums as static nested types of one class; each has only constants, with no fields
 * or methods, so callers get just names and declaration order.
 */
package com.valdetro.util;

public class Enums {

	public static enum OSType {
		Mac,
		Windows,
		Linux
	}
	public static enum GUIType {
		CommandLine,
		ProgressBar
	}

	public static enum CloudTypes {
		NotCloud,
		OpKeyCloud,
		BrowserStack,
		pCloudy,
		SauceLabs
	}

	public static enum EnvironmentType {
			Local,
			Stg,
			Prod,
			NA
	}

	public static enum PortForwardingType {
		Local,
		Remote
	}
	
	public static enum UtilityMode {
		Execution,
		ServiceRepositoryPreview
	}
}
