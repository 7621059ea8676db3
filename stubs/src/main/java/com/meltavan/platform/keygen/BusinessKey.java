// Stand-in for the platform's BusinessKey: a business number drawn from a named counter.
package com.meltavan.platform.keygen;

public class BusinessKey {
	private final SimpleKey key;

	public BusinessKey(SimpleKey key) {
		this.key = key;
	}

	public static BusinessKey initAsStaticPrefixKey(String name, int width) {
		return new BusinessKey(new BusinessKeyMgr().createSimpleKey(name, width));
	}

	public String genKey(String prefix) {
		return key.genKey(prefix);
	}
}
