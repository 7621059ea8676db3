/*
 * Builds two side-by-side label columns when the form opens, one row per record from SQL id
 * finance_gl_acctclose_search.15. A record goes to the right column when iRight is 1 and to the
 * left otherwise. Each row gets a caption cName= and two empty labels named from cCode for a
 * direction and a value, so other code can fill them by name. The shorter column is padded with
 * spacer labels, then both layouts replace the form's leftLayout and rightLayout.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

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

public class CreateBalancePlugin extends SqlPlugin implements FormCreateListener {
    public void setValue(String name, String value) {

    }

    public void onFormCreate(AbstractForm form, DataMsgBus bus) {
        List list = new ArrayList();
        List leftShow = new ArrayList();
        List rightShow = new ArrayList();
        // Any exception, such as a record with a null iRight, is printed and swallowed. If it
        // happens before the updateLayout calls, both layouts stay as they were.
        try {
            String sql = this.createSqlWithId("finance_gl_acctclose_search.15").getRawSql();
            list = this.getDbService().getListResult(sql, new Object[]{});
            for (Object o : list) {
                Map oo = (Map) o;
                // iRight is compared as text, so only exactly "1" selects the right column; values
                // such as "0", "2" or " 1" go left.
                if (oo.get("iRight").toString().equals("1")) {
                    rightShow.add(oo);
                } else {
                    leftShow.add(oo);
                }
            }
            // Clearing the query result does not drop the rows, because leftShow and rightShow
            // still hold references to them.
            list.clear();
            BandLayout leftLayout = new BandLayout();
            leftLayout.setName("leftLayout");
            for (Object o : leftShow) {
                Map oo = (Map) o;
                // Each row starts with a nameless zero-width label set to Inline.single, followed
                // by three Inline.middle labels: caption, direction and value.
                Label label = new Label();
                label.setName("");
                label.setWidth("0");
                label.setInline(Inline.single);
                leftLayout.addEntry(label);
                label = new Label();
                label.setCaption(oo.get("cName") + "=");
                label.setLeftSpaceWidth("42px");
                label.setWidth("40px");
                label.setAlign("left");
                label.setColor("blue");
                label.setFontSize("12");
                label.setInline(Inline.middle);
                leftLayout.addEntry(label);
                label = new Label();
                // For cCode 1001 the row's labels are named 1001dir and 1001value, and both
                // captions start empty.
                label.setName(oo.get("cCode") + "dir");
                label.setCaption("");
                label.setWidth("20");
                label.setAlign("left");
                label.setColor("blue");
                label.setFontSize("12");
                label.setInline(Inline.middle);
                leftLayout.addEntry(label);
                label = new Label();
                label.setName(oo.get("cCode") + "value");
                label.setCaption("");
                label.setWidth("130");
                label.setAlign("left");
                label.setColor("blue");
                label.setFontSize("12");
                label.setInline(Inline.middle);
                leftLayout.addEntry(label);
            }
            // The right column repeats the left column's row layout, except for a 24px leading
            // space instead of 42px.
            BandLayout rightLayout = new BandLayout();
            rightLayout.setName("rightLayout");
            for (Object o : rightShow) {
                Map oo = (Map) o;
                Label label = new Label();
                label.setName("");
                label.setWidth("0");
                label.setInline(Inline.single);
                rightLayout.addEntry(label);
                label = new Label();
                label.setCaption(oo.get("cName") + "=");
                label.setLeftSpaceWidth("24px");
                label.setWidth("40px");
                label.setAlign("left");
                label.setColor("blue");
                label.setFontSize("12");
                label.setInline(Inline.middle);
                rightLayout.addEntry(label);
                label = new Label();
                label.setName(oo.get("cCode") + "dir");
                label.setCaption("");
                label.setWidth("20");
                label.setAlign("left");
                label.setColor("blue");
                label.setFontSize("12");
                label.setInline(Inline.middle);
                rightLayout.addEntry(label);
                label = new Label();
                label.setName(oo.get("cCode") + "value");
                label.setCaption("");
                label.setWidth("130");
                label.setAlign("left");
                label.setColor("blue");
                label.setFontSize("12");
                label.setInline(Inline.middle);
                rightLayout.addEntry(label);
            }
            // Each missing row on the shorter side adds two zero-width Inline.single labels. With
            // 3 left records and 5 right ones, the loop runs twice and adds four labels to
            // leftLayout.
            if(leftShow.size() < rightShow.size()){
                for(int i = 0 ;i < rightShow.size() - leftShow.size();i++){
                    Label label = new Label();
                    label.setName("");
                    label.setWidth("0");
                    label.setInline(Inline.single);
                    leftLayout.addEntry(label);
                    label = new Label();
                    label.setName("");
                    label.setWidth("0");
                    label.setInline(Inline.single);
                    leftLayout.addEntry(label);
                }
            }else if(rightShow.size() < leftShow.size()){
                for(int i = 0 ;i < leftShow.size() - rightShow.size();i++){
                    Label label = new Label();
                    label.setName("");
                    label.setWidth("0");
                    label.setInline(Inline.single);
                    rightLayout.addEntry(label);
                    label = new Label();
                    label.setName("");
                    label.setWidth("0");
                    label.setInline(Inline.single);
                    rightLayout.addEntry(label);
                }
            }

            form.updateLayout("leftLayout", leftLayout, bus);
            form.updateLayout("rightLayout", rightLayout, bus);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
