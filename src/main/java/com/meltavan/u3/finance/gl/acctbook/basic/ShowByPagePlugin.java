/*
 * Returns one page as a subList view of totallist, with the end clamped to its size: page "3" of
 * 15 over 40 rows gives indices 30 to 40.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import java.util.List;

/**
 * 分页显示
 */
public class ShowByPagePlugin {
    public static List execute(String curpage, int pagesize, List totallist) {
        int curPage = Integer.parseInt(curpage);
        int startIndex = (curPage - 1) * pagesize;
        int endIndex = totallist.size() > curPage * pagesize ? curPage
                * pagesize : totallist.size();
        return totallist.subList(startIndex, endIndex);
    }
}
