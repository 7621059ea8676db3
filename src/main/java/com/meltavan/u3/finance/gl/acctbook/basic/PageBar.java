/*
 * Builds a page-navigation bar as a TableLayout and slices a report list to the page that the bar
 * selects. getContent reads curpage and pagesize from the bus, works out totalpage, clamps
 * curpage, and picks a window of up to five page numbers. When there is more than one page, it
 * then adds a row of images and a row of text labels. Every clickable widget runs client script
 * that changes the curpage widget and then calls the form method named by the bus's pagebarevent
 * value. getList reads the fields that getContent sets, so it must be called after getContent on
 * the same instance.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.Layout;
import com.meltavan.platform.view.basicWidget.Img;
import com.meltavan.platform.view.basicWidget.Label;
import com.meltavan.platform.view.layout.TableLayout;

import java.util.List;
import java.util.Map;

/**
 * 分页控件，生成控件的参数
 */
public class PageBar {
    /**
     * Holds the 1-based page number; getContent replaces it from the bus and clamps it to
     * totalpage, and getList reads it.
     */
    private int curpage = 1; //当前页

    private int totalpage = 1;

    private int pagesize = 15;

    private int showpagenum = 1;

    /**
     * Inclusive bounds of the visible page-number window.
     */
    private int startpage = 1;

    private int endpage = 1;

    /**
     * Both values end up in every click script as PT.wid(formid).pagebarevent().
     */
    private String formid = "";

    private String pagebarevent = "";

    public Layout getContent(AbstractForm form, DataMsgBus bus, List report) {
        this.formid = form.getId();
        this.pagebarevent = bus.getString("pagebarevent");
        TableLayout content = new TableLayout();

        // A null bus value keeps the field's default; a non-numeric one throws
        // NumberFormatException.
        if (bus.getString("curpage") != null) {
            this.curpage = Integer.parseInt(bus.getString("curpage"));
        }
        if (bus.getString("pagesize") != null) {
            this.pagesize = Integer.parseInt(bus.getString("pagesize"));
        }

        int totalrows = report.size();

        // Ceiling division: 31 rows at pagesize 15 gives 2 + 1 = 3 pages, and 30 rows gives 2. 0
        // rows gives 0, which leaves curpage unclamped. A pagesize of 0 throws
        // ArithmeticException.
        this.totalpage = (totalrows % this.pagesize == 0 ? totalrows / this.pagesize
                : totalrows / this.pagesize + 1);
        if (this.totalpage > 0 && this.curpage > this.totalpage) {
            this.curpage = this.totalpage;
        }

        // With 10 pages, curpage 3 shows pages 1-5 and curpage 6 shows 4-8. Curpage 9 shows 6-10
        // because fewer than two pages follow it.
        if (this.totalpage < 5) {
            this.showpagenum = this.totalpage;
            this.startpage = 1;
            this.endpage = this.totalpage;
        } else {
            this.showpagenum = 5;
            if (this.curpage < 5) {
                this.startpage = 1;
                this.endpage = 5;
            } else if (this.totalpage - this.curpage >= 2) {
                this.startpage = this.curpage - 2;
                this.endpage = this.curpage + 2;
            } else {
                this.startpage = this.totalpage - 4;
                this.endpage = this.totalpage;
            }
        }
        // 设置group的个数
        content.setGroupSize(this.showpagenum + 3);
        // 超过一页才添加图片和数字
        if (this.totalpage > 1) {
            // Each row is showpagenum + 3 columns, matching the group size. The image row holds
            // two images, the window and one image; the label row holds the colspan-2 previous
            // label, the window and the next label.
            this.addImgs(content);
            this.addNums(content);
        }

        return content;
    }

    /**
     * On the first or last page the step images are still added, but without a handler, so the
     * column count does not change. The step scripts parse the curpage widget in base 10 before
     * adding or subtracting one.
     */
    private void addImgs(Layout c) {
        // 添加到前一页的图片
        if (this.curpage != 1) {
            c.addEntry(this.getOneImg("last", "15px", "0px",
                    "component/dhtmlgrid1.2/theme/defaultstyle/imgs/u-5.gif",
                    true, "var curpage=parseInt(PT.wid('curpage').get(),10);"
                    + "PT.wid('curpage').set(curpage - 1);"));
            c.addEntry(this.getOneImg("last", "50px", "0px",
                    "component/dhtmlgrid1.2/theme/defaultstyle/imgs/u-1.gif",
                    true, "var curpage=parseInt(PT.wid('curpage').get(),10);"
                    + "PT.wid('curpage').set(curpage - 1);"));
        } else {
            c.addEntry(this.getOneImg("last", "15px", "0px",
                    "component/dhtmlgrid1.2/theme/defaultstyle/imgs/u-5.gif",
                    false, ""));
            c.addEntry(this.getOneImg("last", "50px", "0px",
                    "component/dhtmlgrid1.2/theme/defaultstyle/imgs/u-1.gif",
                    false, ""));
        }
        // 添加显示的数字的图片
        for (int i = this.startpage; i <= this.endpage; i++) {
            // The current page gets its own image and no handler.
            if (i == this.curpage) {
                c
                        .addEntry(this
                                .getOneImg(
                                        "img" + i,
                                        "15px",
                                        "5px",
                                        "component/dhtmlgrid1.2/theme/defaultstyle/imgs/u-3.gif",
                                        false, ""));
            } else {
                c
                        .addEntry(this
                                .getOneImg(
                                        "img" + i,
                                        "15px",
                                        "5px",
                                        "component/dhtmlgrid1.2/theme/defaultstyle/imgs/u-2.gif",
                                        true, "PT.wid('curpage').set('" + i
                                        + "');"));
            }

        }

        // 添加到后一页的图片
        if (this.curpage == this.totalpage) {
            c.addEntry(this.getOneImg("next", "15px", "10",
                    "component/dhtmlgrid1.2/theme/defaultstyle/imgs/u-4.gif",
                    false, ""));
        } else {
            c
                    .addEntry(this
                            .getOneImg(
                                    "next",
                                    "15px",
                                    "10",
                                    "component/dhtmlgrid1.2/theme/defaultstyle/imgs/u-4.gif",
                                    true,
                                    "var curpage=parseInt(PT.wid('curpage').get(),10);"
                                            + "PT.wid('curpage').set(curpage + 1);"));
        }
    }

    /**
     * The onclick is code followed by the form call, so code must be empty or end in a semicolon.
     * With flag false, neither the hand cursor nor the handler is set.
     */
    private Img getOneImg(String name, String width, String lsp, String imgurl,
            Boolean flag, String code) {
        String event = code + "PT.wid('" + this.formid + "')."
                + this.pagebarevent + "();";
        Img img = new Img();
        img.setName(name);
        img.setWidth(width);
        img.setAlign("center");
        img.setLeftSpaceWidth(lsp);
        img.setImg(imgurl);

        if (flag) {
            img.setStyle("cursor:hand");
            img.setOnclick(event);
        }
        return img;

    }

    /**
     * On page 1 the previous label is still added, with no caption or handler, so it keeps its
     * width and colspan in the row.
     */
    private void addNums(Layout c) {
        Label lastpage = new Label();
        lastpage.setName("lastpage");
        lastpage.setAlign("center");
        if (this.curpage != 1) {
            lastpage.setStyle("cursor:hand");
            lastpage.setCaption("<u>前一页</u>");
            lastpage.setOnclick("var curpage=parseInt(PT.wid('curpage').get(),10);PT.wid('curpage')"
                    + ".set(curpage - 1);" + "PT.wid('" + this.formid + "')."
                    + this.pagebarevent + "();");
        }
        lastpage.setWidth("60px");
        lastpage.setColspan("2");
        c.addEntry(lastpage);

        for (int i = this.startpage; i <= this.endpage; i++) {
            c.addEntry(this.getOneLabel(i));
        }

        Label nextpage = new Label();
        nextpage.setAlign("center");
        nextpage.setName("nextpage");
        if (this.curpage != this.totalpage) {
            nextpage.setCaption("<u>后一页</u>");
            nextpage.setStyle("cursor:hand");
            // Increments curpage from the widget, then sets it to the server-side curpage + 1,
            // before calling the form method.
            nextpage
                    .setOnclick("var curpage=parseInt(PT.wid('curpage').get(),10);"
                            + "PT.wid('curpage').set(curpage + 1);"
                            + "PT.wid('curpage').set('"
                            + (this.curpage + 1)
                            + "');"
                            + "PT.wid('"
                            + this.formid
                            + "')." + this.pagebarevent + "();");

        }
        nextpage.setWidth("60px");
        c.addEntry(nextpage);
    }

    /**
     * Any page but the current one is underlined black and sets curpage to i. The current page is
     * plain #990000 text. Names are "i" plus the number, e.g. i7.
     */
    private Label getOneLabel(int i) {
        Label l = new Label();
        l.setStyle("cursor:hand");
        l.setWidth("15px");
        l.setName("i" + i);
        l.setLeftSpaceWidth("5px");
        if (this.curpage != i) {
            l.setCaption("<u>" + i + "</u>");
            l.setColor("black");
            l.setOnclick("PT.wid('curpage').set('" + i + "');" + "PT.wid('"
                    + this.formid + "')." + this.pagebarevent + "();");
        } else {
            l.setCaption(i + "");
            l.setColor("#990000");

        }

        return l;
    }

    /**
     * 得到分页后的数据list
     * @param report
     * @return
     */
    public List<Map> getList(List report) {
        if (report != null && !report.isEmpty()) {
            List<Map> tmp;
            // Pagesize 15 and curpage 3 give indices 30 to 45. When curpage equals endpage the end
            // becomes the list size instead, so 31 rows on page 3 give subList(30, 31). The result
            // is a view backed by report; null or empty input is returned unchanged.
            int beginIndex = this.pagesize * (this.curpage - 1);
            int endIndex = this.pagesize * (this.curpage);
            if (this.curpage == this.endpage) {
                tmp = report.subList(beginIndex, report.size());
            } else {
                tmp = report.subList(beginIndex, endIndex);
            }

            return tmp;
        } else {
            return report;
        }
    }
}
