/* Stand-in for the Crittercism SDK's config (com.crittercism.app): holds the two options the app sets. */
package com.crittercism.app;

public class CrittercismConfig {
	boolean versionCodeInVersion, ndkCrashReporting;

	public void setVersionCodeToBeIncludedInVersionString(boolean on) {
		versionCodeInVersion = on;
	}

	public void setNdkCrashReportingEnabled(boolean on) {
		ndkCrashReporting = on;
	}
}
