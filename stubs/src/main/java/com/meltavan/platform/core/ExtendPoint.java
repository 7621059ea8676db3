// Stand-in for the platform's ExtendPoint: a plug-in into which the form mounts other plug-ins.
package com.meltavan.platform.core;

public interface ExtendPoint {
	void mountPlugin(Object plugin);
}
