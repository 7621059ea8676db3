// Stand-in for the platform's Page: which page of a paged query the page asks for
// (bus values pt_control_page, default 1, and pt_control_pagesize, default 50).
package com.meltavan.platform.db;

import com.meltavan.platform.view.DataMsgBus;

public class Page {
	private int currentPage;
	private int pageSize;
	private int total;

	public static Page creatPage(DataMsgBus bus) {
		Page p = new Page();
		p.currentPage = bus.getString("pt_control_page") == null ? 1 : Integer.parseInt(bus.getString("pt_control_page"));
		p.pageSize = bus.getString("pt_control_pagesize") == null ? 50 : Integer.parseInt(bus.getString("pt_control_pagesize"));
		return p;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public Number getRowNumBegin() {
		return Integer.valueOf((currentPage - 1) * pageSize + 1);
	}

	public Number getRowNumEnd() {
		return Integer.valueOf(currentPage * pageSize);
	}
}
