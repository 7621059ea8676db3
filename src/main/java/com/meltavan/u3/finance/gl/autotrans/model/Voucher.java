package com.meltavan.u3.finance.gl.autotrans.model;

/**
 * One voucher: header, body (entries) and config. toString gives the inner XML of
 * &lt;voucher&gt;, i.e. voucher_header, voucher_body and voucher_config, as the voucher import reads it.
 */
public class Voucher extends BaseXmlObj {

	public Header header = new Header();

	public Body body = new Body();

	public Config config = new Config();

	static {
		map.put("header", "voucher_header");
		map.put("body", "voucher_body");
		map.put("config", "voucher_config");
	}

	public Voucher() {
		super();
	}

	public Header getHeader() {
		return header;
	}

	public Body getBody() {
		return body;
	}

	public Config getConfig() {
		return config;
	}
}
