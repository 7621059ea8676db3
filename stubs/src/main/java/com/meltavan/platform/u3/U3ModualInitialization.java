// Stand-in for the platform's U3ModualInitialization: a module reports to the host whether its
// initialisation is done.
package com.meltavan.platform.u3;

public interface U3ModualInitialization {
	boolean initialized();

	String getModual();

	boolean isFinished();
}
