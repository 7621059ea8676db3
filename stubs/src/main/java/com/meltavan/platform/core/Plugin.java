// Stand-in for the platform's Plugin: the base of every plug-in; the form metadata configures it
// through setValue, and a plug-in may stop the rest of the form's chain.
package com.meltavan.platform.core;

import com.meltavan.platform.view.ValueInf;

public abstract class Plugin implements ValueInf {
	private String desp;
	private boolean skipNext;

	public String getDesp() {
		return desp;
	}

	public void setDesp(String desp) {
		this.desp = desp;
	}

	public void skipNextPlugin() {
		skipNext = true;
	}

	public boolean isSkipNext() {
		return skipNext;
	}
}
