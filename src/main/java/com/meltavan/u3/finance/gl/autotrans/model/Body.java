/*
 * Holds the voucher's lines; serialising it writes one entry element per VoucherLine, each
 * wrapping that line's own XML, in list order.
 */
package com.meltavan.u3.finance.gl.autotrans.model;

import java.util.ArrayList;

public class Body extends BaseXmlObj{

	/**
	 * 分录列表
	 */
	public ArrayList<VoucherLine> voucherLines = new ArrayList<VoucherLine>();

	static {
		map.put("voucherLines","entry");
	}

	public Body() {

		super();
	}

	public ArrayList<VoucherLine> getVoucherLines() {
		return voucherLines;
	}

	public void setVoucherLines(ArrayList<VoucherLine> voucherLines) {
		this.voucherLines = voucherLines;
	}


}
