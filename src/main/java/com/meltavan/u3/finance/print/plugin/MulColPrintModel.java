/*
 * Splits a list of detail rows into printed sheets and fills page-number entries for the header.
 * getStartrow and getCurRows give each sheet's slice: the first sheet keeps one line free and
 * later sheets keep two. getDetail copies that slice. On every sheet except the one equal to
 * rownum, it appends a carry-forward row labelled 过次页 and stores a matching 承前页 row in prepage,
 * which leads the next sheet. Sheets must therefore be requested in increasing order on the same
 * instance.
 */
package com.meltavan.u3.finance.print.plugin;

import com.meltavan.platform.print.util.PrintModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MulColPrintModel extends PrintModel {

    private String multicol;
    /**
     * Column key whose null value marks a row as a detail row when getDetail searches for the last
     * such row.
     */
    private String detailsign;
    /**
     * Column key under which the 过次页 or 承前页 label is written in the carry rows.
     */
    private String turnposition;
    /**
     * Maps a column key to "sum" or "balance"; keys with any other type are not copied into the
     * carry rows.
     */
    private Map<String, String> pagination;
    /**
     * Carry-in row built by the previous getDetail call for a non-last sheet; it stays null until
     * such a call has run.
     */
    private Map<String, Object> prepage = null;

    protected final String DETAIL = "DETAIL";
    protected final String PREPAGE = "承前页";
    protected final String NEXTPAGE = "过次页";
    protected final String BALANCE = "balance";
    protected final String SUM = "sum";
    protected final String PREPAGEKEY = "prepage";

    /**
     * For pageNum n from 1 to 5, puts n entries, the k-th being (n*sheetno)-(n*maxline-n+k); with
     * n=2, sheetno=3 and maxline=4 this gives "6-7" and "6-8". Any other pageNum leaves the map
     * unchanged.
     */
    public Map getHead(Map map, int maxline, int sheetno) {
        int pageNum = AbstractMulcolPrintPlugin.pageNum;
        if (pageNum == 1) {
            map.put("PrintPageInfo", (sheetno) + "-"
                    + (maxline));
        } else if (pageNum == 2) {
            map.put("PrintPageInfo", (2 * sheetno) + "-"
                    + (2 * maxline - 1));
            map.put("PRINTPAGEINF02", (2 * sheetno) + "-"
                    + (2 * maxline));
        } else if (pageNum == 3) {
            map.put("PrintPageInfo", (3 * sheetno) + "-"
                    + (3 * maxline - 2));
            map.put("PRINTPAGEINF02", (3 * sheetno) + "-"
                    + (3 * maxline - 1));
            map.put("PRINTPAGEINF03", (3 * sheetno) + "-"
                    + (3 * maxline));
        } else if (pageNum == 4) {
            map.put("PrintPageInfo", (4 * sheetno) + "-"
                    + (4 * maxline - 3));
            map.put("PRINTPAGEINF02", (4 * sheetno) + "-"
                    + (4 * maxline - 2));
            map.put("PRINTPAGEINF03", (4 * sheetno) + "-"
                    + (4 * maxline - 1));
            map.put("PRINTPAGEINF04", (4 * sheetno) + "-"
                    + (4 * maxline));
        } else if (pageNum == 5) {
            map.put("PrintPageInfo", (5 * sheetno) + "-"
                    + (5 * maxline - 4));
            map.put("PRINTPAGEINF02", (5 * sheetno) + "-"
                    + (5 * maxline - 3));
            map.put("PRINTPAGEINF03", (5 * sheetno) + "-"
                    + (5 * maxline - 2));
            map.put("PRINTPAGEINF04", (5 * sheetno) + "-"
                    + (5 * maxline - 1));
            map.put("PRINTPAGEINF05", (5 * sheetno) + "-"
                    + (5 * maxline));
        }
        return map;
    }


    /**
     * With maxline=10 and 25 rows: sheet 1 gets 9 rows, sheet 2 gets 25-9=16, capped to 8, and
     * sheet 3 gets 25-9-8=8. A remainder below maxline is kept whole, so the last sheet may fill
     * every line.
     */
    protected int getCurRows(List<Map> details, int sheetno, int maxline, int rownum) {
        int CurRows = 0;// 当前行数
        if (details == null || details.isEmpty()) {
            return CurRows;
        } else {
            if (sheetno == 1) {
                CurRows = details.size() < maxline ? details.size() : maxline - 1;

            } else if (sheetno == 2) {
                int temp = details.size() - maxline + 1;
                CurRows = temp < maxline ? temp : maxline - 2;
            } else {
                int temp = details.size() - (maxline - 1)
                        - ((sheetno - 2) * (maxline - 2));
                CurRows = temp < maxline ? temp : maxline - 2;
            }
        }
        return CurRows;
    }

    /**
     * Start offsets follow the same reserved lines as getCurRows; with maxline=10 they are 0, 9
     * and 17 for sheets 1 to 3.
     */
    public int getStartrow(int sheetno, int maxline, int rownum) {
        if (sheetno == 1) {
            return 0;

        } else if (sheetno == 2) {
            return maxline - 1;
        }
        return maxline - 1 + (sheetno - 2) * (maxline - 2);
    }

    @Override
    public List<Map> getDetail(List<Map> details, int sheetno, int maxline, int rownum) {
        if (details == null || details.isEmpty()) {
            return null;
        } else {
            Map prepage = this.prepage;
            int CurRows = getCurRows(details, sheetno, maxline, rownum);
            List<Map> result = new ArrayList<Map>();
            if (sheetno > 1) {
                if (prepage != null) {
                    result.add(prepage);
                }
            }
            // Ends as one past the last copied row whose detailsign value is null; it stays 0 if
            // there is none.
            int DETAIL = 0;
            int STARTROW = getStartrow(sheetno, maxline, rownum);
            // The sheet equal to rownum gets no carry-forward row, and prepage is left as it was.
            if (sheetno == rownum) {
                for (int i = 0; i < CurRows; i++) {
                    result.add(details.get(STARTROW + i));
                }
                return result;
            } else {
                for (int i = 0; i < CurRows; i++) {
                    Map map = details.get(STARTROW + i);
                    if (map.get(detailsign) == null) {
                        DETAIL = i + 1;
                    }
                    result.add(map);
                }
                Map nextpage = new HashMap();
                result.add(nextpage);
                // A fresh carry-in row is stored so the next sheet's call can prepend it.
                prepage = new HashMap();
                this.prepage = prepage;
                nextpage.put(turnposition, "过次页");
                prepage.put(turnposition, "承前页");
                // Totals are built only when at least one row follows the last null-sign row.
                if (DETAIL < CurRows) {
                    Set<String> keys = pagination.keySet();
                    Iterator<String> iterator = keys.iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String type = pagination.get(key);
                        if (SUM.equals(type)) {
                            BigDecimal total = new BigDecimal(0);
                            // Adds result positions from DETAIL up to the row before the appended
                            // nextpage. Each value is parsed with new BigDecimal(toString()), so a
                            // non-numeric value throws NumberFormatException. For example, values
                            // 5 and 7 give 12.
                            for (int i = DETAIL; i < result.size() - 1; i++) {
                                Object obj = result.get(i).get(key);
                                if (obj != null) {
                                    total = total.add(new BigDecimal(obj.toString()));
                                }
                            }
                            // A zero total is left out of both carry rows.
                            if (total.compareTo(new BigDecimal(0)) != 0) {
                                nextpage.put(key, total);
                                prepage.put(key, total);
                            }
                        } else if (BALANCE.equals(type)) {
                            // The balance is the value in the last row before nextpage, copied
                            // unchanged to both carry rows.
                            nextpage.put(key, result.get(result.size() - 2).get(key));
                            prepage.put(key, result.get(result.size() - 2).get(key));
                        }
                    }
                }
                return result;
            }
        }

    }

    public String getMulticol() {
        return multicol;
    }

    public void setMulticol(String multicol) {
        this.multicol = multicol;
    }

    public String getDetailsign() {
        return detailsign;
    }

    public void setDetailsign(String detailsign) {
        this.detailsign = detailsign;
    }

    public Map<String, String> getPagination() {
        return pagination;
    }

    public void setPagination(Map<String, String> pagination) {
        this.pagination = pagination;
    }

    public String getTurnposition() {
        return turnposition;
    }

    public void setTurnposition(String turnposition) {
        this.turnposition = turnposition;
    }
}
