/*
 * Builds two label columns when the form is created, from the rows of query
 * finance_gl_fainit_search.34. Rows whose iRight is "1" go to rightLayout and the rest to
 * leftLayout. Each row gets a zero-width spacer, a blue caption "cName=" and two empty labels
 * named from cCode. The shorter column is then padded, and both layouts replace the form's
 * leftLayout and rightLayout. Any exception is printed and neither layout is applied.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicHelp.Inline;
import com.meltavan.platform.view.basicWidget.Label;
import com.meltavan.platform.view.layout.BandLayout;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CreateBalancePlugin extends SqlPlugin implements
		FormCreateListener {
	/**
	 * Optional title set through setValue; while it is null the form keeps its own title.
	 */
	private String formTitle;

	public void setValue(String property, String value) {
		if (property.equals("formTitle"))
			this.formTitle = value;
	}

	public void onFormCreate(AbstractForm form, DataMsgBus model) {
		List list = new ArrayList();
		List list1 = new ArrayList();
		try {
			if (this.formTitle != null) {
				form.setFormTitle(this.formTitle);
			}
			String sql = this.createSqlWithId("finance_gl_fainit_search.34")
					.getRawSql();
			List<Map> list2 = this.getDbService().getListResult(sql, new Object[0]);
			for (Map m : list2) {
				// iRight为1的显示在右侧
				if (m.get("iRight").toString().equals("1")) {
					list1.add(m);
				} else {
					list.add(m);
				}
			}
			list2.clear();

			BandLayout bandLayout = new BandLayout();
			bandLayout.setName("leftLayout");
			for (int i = 0; i < list.size(); i++) {
				Map map = (Map) list.get(i);
				Label label = new Label();
				label.setName("");
				label.setWidth("0");
				label.setInline(Inline.single);
				bandLayout.addEntry(label);
				Label label1 = new Label();
				label1.setCaption(map.get("cName") + "=");
				label1.setLeftSpaceWidth("42px");
				label1.setWidth("40px");
				label1.setAlign("left");
				label1.setColor("blue");
				label1.setFontSize("12");
				label1.setInline(Inline.middle);
				bandLayout.addEntry(label1);
				Label label2 = new Label();
				// The names are cCode + "dir" and cCode + "value", e.g. "1001dir" and "1001value"
				// for code 1001. Both captions start empty, and only these two labels per row
				// carry a name.
				label2.setName(map.get("cCode") + "dir");
				label2.setCaption("");
				label2.setWidth("20");
				label2.setAlign("left");
				label2.setColor("blue");
				label2.setFontSize("12");
				label2.setInline(Inline.middle);
				bandLayout.addEntry(label2);
				Label label3 = new Label();
				label3.setName(map.get("cCode") + "value");
				label3.setCaption("");
				label3.setWidth("130");
				label3.setAlign("left");
				label3.setColor("blue");
				label3.setFontSize("12");
				label3.setInline(Inline.middle);
				bandLayout.addEntry(label3);
			}
			BandLayout bandLayout1 = new BandLayout();
			bandLayout1.setName("rightLayout");
			for (int i = 0; i < list1.size(); i++) {
				Map map = (Map) list1.get(i);
				Label label = new Label();
				label.setName("");
				label.setWidth("0");
				label.setInline(Inline.single);
				bandLayout1.addEntry(label);
				Label label1 = new Label();
				label1.setCaption(map.get("cName") + "=");
				// The right column uses a 24px left space where the left column uses 42px; widths,
				// colour, font size and alignment otherwise match.
				label1.setLeftSpaceWidth("24px");
				label1.setWidth("40px");
				label1.setAlign("left");
				label1.setColor("blue");
				label1.setFontSize("12");
				label1.setInline(Inline.middle);
				bandLayout1.addEntry(label1);
				Label label2 = new Label();
				label2.setName(map.get("cCode") + "dir");
				label2.setCaption("");
				label2.setWidth("20");
				label2.setAlign("left");
				label2.setColor("blue");
				label2.setFontSize("12");
				label2.setInline(Inline.middle);
				bandLayout1.addEntry(label2);
				Label label3 = new Label();
				label3.setName(map.get("cCode") + "value");
				label3.setCaption("");
				label3.setWidth("130");
				label3.setAlign("left");
				label3.setColor("blue");
				label3.setFontSize("12");
				label3.setInline(Inline.middle);
				bandLayout1.addEntry(label3);
			}
			// Padding adds two zero-width Inline.single labels per missing row, not four. For
			// example, 3 left rows and 5 right rows add four labels to leftLayout.
			if (list.size() < list1.size()) {
				for (int i = 0; i < list1.size() - list.size(); i++) {
					Label label = new Label();
					label.setName("");
					label.setWidth("0");
					label.setInline(Inline.single);
					bandLayout.addEntry(label);
					Label label1 = new Label();
					label1.setName("");
					label1.setWidth("0");
					label1.setInline(Inline.single);
					bandLayout.addEntry(label1);
				}
			} else if (list1.size() < list.size()) {
				for (int i = 0; i < list.size() - list1.size(); i++) {
					Label label = new Label();
					label.setName("");
					label.setWidth("0");
					label.setInline(Inline.single);
					bandLayout1.addEntry(label);
					Label label1 = new Label();
					label1.setName("");
					label1.setWidth("0");
					label1.setInline(Inline.single);
					bandLayout1.addEntry(label1);
				}
			}

			// Both layouts are applied only after all labels are built, so a failure above leaves
			// the form's layouts untouched.
			form.updateLayout("leftLayout", bandLayout, model);
			form.updateLayout("rightLayout", bandLayout1, model);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
