// Stand-in for the platform's ValueInf: an object that the form metadata configures by name and value.
package com.meltavan.platform.view;

public interface ValueInf {
	void setValue(String name, String value);
}
