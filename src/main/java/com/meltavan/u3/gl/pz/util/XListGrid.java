/*
 * Builds column definitions (MCol) for one grid and hands them to the MatrixCmd that the
 * constructor gets from the form for that grid name. The add* methods pass a finished column
 * straight to that command. The create* methods only return columns, so callers can nest them as
 * children or pass them to addColumn. QTY, UP and AMT_F columns come out hidden and unsortable,
 * while AMT and direction columns are visible. When a format map has been set, the QTY, UP, AMT
 * and AMT_F builders also record a format key per field name, so setFormat must come before
 * building columns for those entries to appear.
 */
package com.meltavan.u3.gl.pz.util;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.MCol;
import com.meltavan.platform.view.MatrixCmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 借助该类可创建 Grid 的格式字段。
 */
public class XListGrid {

    /**
     * Grid name used by every overload that does not take one explicitly; it is also the name
     * passed to getMatrixCmd.
     */
    private String gridName;
    private MatrixCmd cmd;
    /**
     * Maps field name to format key ("qty", "curr" or "price"); stays null until setFormat, and
     * while null the column builders skip recording.
     */
    private Map<String, String> format;

    /**
     * @param gridName 列表控件的Grid Name。
     * @param form     使用的form对象。
     * @param db       对象中的数据总线。
     */
    public XListGrid(String gridName, AbstractForm form, DataMsgBus db) {
        this.gridName = gridName;
        // Every add* method and flush act on this one command, so the form and grid name pair is
        // fixed for the object's life.
        this.cmd = form.getMatrixCmd(gridName, db);
    }

    /**
     * Returns the same map passed to setFormat, or null if none was set; it gains an entry for
     * each QTY, UP, AMT or AMT_F column built afterwards.
     */
    public Map<String, String> getFormatMap() {
        return format;
    }

    public void setFormat(Map<String, String> format) {
        this.format = format;
    }

    public void flush() {
        cmd.flush();
    }

    public void addQTYColumn(String fieldName) {
        cmd.defMCol(createQTYColumn(gridName, fieldName));
    }

    public MCol createQTYColumn(String fieldName) {
        return createQTYColumn(gridName, fieldName);
    }

    public MCol createQTYColumn(String gridName, String fieldName) {
        return createQTYColumn(gridName, fieldName, "数量");
    }

    /**
     * Records "qty" before building, so the format entry exists even if the returned column is
     * never added to a grid.
     */
    public MCol createQTYColumn(String gridName, String fieldName, String label) {
        if (format != null) {
            format.put(fieldName, "qty");
        }
        return createHiddenCol(gridName, fieldName, label, "right", "100px");
    }


    public void addAMTColumn(String fieldName) {
        cmd.defMCol(createAMTColumn(gridName, fieldName));
    }

    public MCol createAMTColumn(String fieldName) {
        return createAMTColumn(gridName, fieldName);
    }

    public MCol createAMTColumn(String gridName, String fieldName) {
        return createAMTColumn(gridName, fieldName, "金额");
    }

    public MCol createAMTColumn(String gridName, String fieldName, String label) {
        if (format != null) {
            format.put(fieldName, "curr");
        }
        // Among the QTY, UP, AMT and AMT_F builders only this one uses createColumn, so the AMT
        // column is visible; sorting is still "false".
        return createColumn(gridName, fieldName, label, "right", "120px", "false");
    }


    public void addAMTFColumn(String fieldName) {
        cmd.defMCol(createAMTFColumn(gridName, fieldName));
    }

    public MCol createAMTFColumn(String fieldName) {
        return createAMTFColumn(gridName, fieldName);
    }

    public MCol createAMTFColumn(String gridName, String fieldName) {
        return createAMTFColumn(gridName, fieldName, "外币");
    }

    /**
     * Shares the "curr" format key with AMT columns, but is hidden like QTY and UP.
     */
    public MCol createAMTFColumn(String gridName, String fieldName, String label) {
        if (format != null) {
            format.put(fieldName, "curr");
        }
        return createHiddenCol(gridName, fieldName, label, "right", "120px");
    }


    public void addUPColumn(String fieldName) {
        cmd.defMCol(createUPColumn(gridName, fieldName));
    }

    public MCol createUPColumn(String fieldName) {
        return createUPColumn(gridName, fieldName);
    }

    public MCol createUPColumn(String gridName, String fieldName) {
        return createUPColumn(gridName, fieldName, "单价");
    }


    public MCol createUPColumn(String gridName, String fieldName, String label) {
        if (format != null) {
            format.put(fieldName, "price");
        }
        return createHiddenCol(gridName, fieldName, label, "right", "100px");
    }


    public void addDirColumn(String fieldName) {
        cmd.defMCol(createDirColumn(gridName, fieldName));
    }

    public MCol createDirColumn(String fieldName) {
        return createDirColumn(gridName, fieldName);
    }

    public MCol createDirColumn(String gridName, String fieldName) {
        // Visible and unsortable, with width given as "30"; no format entry is recorded for
        // direction columns.
        return createColumn(gridName, fieldName, "方向", "right", "30", "false");
    }


    /**
     * 增加基本的列结构数据。
     * 如：
     * 数量，单价，原币金额，本币金额。
     */
    public void addBasicComponent(String field, String display, boolean debit) {
        // Defines one parent column labelled display whose children are the four columns from
        // createBasicColList.
        cmd.defMCol(createBasicComponent(field, display, debit));
    }

    /**
     * 增加期初期末相关的Grid 控件对象。
     */
    public void addInitEndComponent(String field, String display, boolean isInitColumn, boolean header) {
        MCol parentCol = new MCol(gridName, field);
        parentCol.setLabel(display);
        if (isInitColumn) {
            List<MCol> children = createBasicColList(field, display, header);
            // Inserting at index 0 puts the direction column first; e.g. field "qc" gives children
            // qcDir, qcQTY, qcUP, qcAMT_F, qcAMT.
            children.add(0, createColumn(field + "Dir", "方向", "right", "30"));
            parentCol.setChildren(children);
            cmd.defMCol(parentCol);
        } else {
            // This branch builds two levels: the parent holds two basic components whose field
            // names are field plus the suffixes below, and each of those holds its own four value
            // columns, such as fieldDeditQTY.
            MCol mCol1 = new MCol(gridName, field);
            mCol1.setLabel(display);
            List<MCol> children = new ArrayList<>();
            children.add(createBasicComponent(field + "Dedit", "借方", header));
            children.add(createBasicComponent(field + "Credit", "贷方", header));
            mCol1.setChildren(children);
            cmd.defMCol(mCol1);
        }
    }

    /**
     * 创建日期的列表头数据。
     * 添加 year{month,date}
     */
    public void addDateComponent(String year) {
        // Field names year, month and date are constant whatever the argument; only the parent
        // label uses it, as the argument followed by 年.
        MCol mCol = new MCol(gridName, "year");
        mCol.setLabel(year + "年");
        List<MCol> children1 = new ArrayList<>();
        MCol month = new MCol(gridName, "month");
        month.setLabel("月");
        month.setWidth("25");
        month.setSort("false");
        MCol date = new MCol(gridName, "date");
        date.setLabel("日");
        date.setWidth("25");
        date.setSort("false");
        children1.add(month);
        children1.add(date);
        mCol.setChildren(children1);
        cmd.defMCol(mCol);
    }


    public MCol createBasicComponent(String field, String display, boolean hasP) {
        MCol column1 = new MCol(gridName, field);
        column1.setLabel(display);
        column1.setChildren(createBasicColList(field, display, hasP));
        return column1;
    }

    /**
     * Order is fixed as QTY, UP, AMT_F, AMT, each with its builder's default label; field "x"
     * yields xQTY, xUP, xAMT_F and xAMT. The list is a new ArrayList, which addInitEndComponent
     * relies on to insert at index 0.
     */
    public List<MCol> createBasicColList(String field, String display, boolean hasP) {
        List<MCol> list = new ArrayList<>();
        list.add(createQTYColumn(gridName, field + "QTY"));
        list.add(createUPColumn(gridName, field + "UP"));
        list.add(createAMTFColumn(gridName, field + "AMT_F"));
        list.add(createAMTColumn(gridName, field + "AMT"));
        return list;
    }

    public void addHiddenCol(String field) {
        addHiddenCol(field, "", "center", "0px");
    }

    public void addHiddenCol(String field, String label, String align, String width) {
        cmd.defMCol(createHiddenCol(field, label, align, width));
    }

    public MCol createHiddenCol(String field, String label, String align, String width) {
        return createHiddenCol(gridName, field, label, align, width);
    }

    public MCol createHiddenCol(String gridName, String field, String label, String align, String width) {
        MCol col = new MCol(gridName, field);
        col.setLabel(label);
        col.setAlign(align);
        col.setWidth(width);
        col.setHidden("true");
        col.setSort("false");
        return col;
    }


    public void addColumn(MCol col) {
        cmd.defMCol(col);
    }

    public void addColumn(String field, String fieldName, String width) {
        // Fixes center alignment and always uses this object's grid name; sorting becomes "false"
        // through the five-argument createColumn.
        cmd.defMCol(createColumn(gridName, field, fieldName, "center", width));
    }

    public MCol createColumn(String field, String fieldName, String align, String width) {
        return createColumn(gridName, field, fieldName, align, width);
    }

    public MCol createColumn(String gridName, String field, String fieldName, String align, String width) {
        return createColumn(gridName, field, fieldName, align, width, "false");
    }

    /**
     * The only builder that lets callers choose sort; every other path into it passes "false".
     */
    public MCol createColumn(String gridName, String field, String fieldName, String align, String width, String sort) {
        MCol col = new MCol(gridName, field);
        col.setLabel(fieldName);
        col.setAlign(align);
        col.setWidth(width);
        col.setSort(sort);
        return col;
    }

    public void addHsxmCols(List<Map> lists, String isBatch) {
        List<MCol> cols = new ArrayList<>();
        String key1 = "";
        String key2 = "";
        String key3 = "";
        String key4 = "";
        // Each row must carry cHsxmFName, because a null there throws NullPointerException at
        // toString. Rows whose assisttype is "0" add nothing.
        for (Map data : lists) {
            if ("0".equals((String) data.get("assisttype"))) {
                continue;
            }
            String name = (String) data.get("cHsxmlx");
            key1 = data.get("cHsxmFName").toString();
            // Code and name fields come from the GUID field: e.g. "cMateGUID" gives cMateCode and
            // cMateName, added code first, both 80 wide and centered.
            key2 = key1.replace("GUID", "Name");
            key3 = key1.replace("GUID", "Code");
            addColumn(key3, name + "编码", "80");
            addColumn(key2, name + "名称", "80");
            // The unit column follows the name column only for the cMateGUID row, and only when
            // isBatch is exactly the string "true".
            if ("cMateGUID".equals(key1) && "true".equals(isBatch)) {
                addColumn("cMatUnitName", "物品单位", "60");
            }
        }
    }

    /**
     * Unlike addHsxmCols, the skip test reads the key named by clostType, which must map to a
     * non-null value in every row or toString throws. The columns are returned rather than defined
     * on cmd, and they get no alignment.
     */
    public List<MCol> createHsxmCols(String gridName, List<Map> lists, String clostType) {
        List<MCol> cols = new ArrayList<>();
        String key1 = "";
        String key2 = "";
        String key3 = "";
        String key4 = "";
        for (Map data : lists) {
            if (data.get(clostType).toString().equals("0")) {
                continue;
            }
            String name = (String) data.get("cHsxmlx");
            key1 = (String) data.get("cHsxmFName");
            key2 = key1.replace("GUID", "Name");
            key3 = key1.replace("GUID", "Code");

            MCol col = new MCol(gridName, key3);
            col.setLabel(name + "编码");
            col.setWidth("80");
            col.setSort("false");
            cols.add(col);

            MCol col1 = new MCol(gridName, key2);
            col1.setLabel(name + "名称");
            col1.setWidth("80");
            col1.setSort("false");
            cols.add(col1);
        }
        return cols;
    }

    /**
     * With these default suffixes, a cColCode of "1001" yields child fields 1001QTY, 1001_F and
     * 1001AMT.
     */
    public List<MCol> createMulCols(String gridName, List<Map> lists) {
        Map<String, String> map = new HashMap<>();
        map.put("QTY", "QTY");
        map.put("AMTF", "_F");
        map.put("AMT", "AMT");
        return createMulCols(gridName, lists, map);
    }

    public void addMulCols(List<Map> lists) {
        MCol debit = new MCol(gridName, "debit");
        debit.setLabel("借方");
        MCol credit = new MCol(gridName, "credit");
        credit.setLabel("贷方");
        List<MCol> dbLists = new ArrayList<>();
        List<MCol> crLists = new ArrayList<>();
        for (Map m : lists) {
            // Children are ordered AMT, AMT_F, QTY here, the reverse of createMulCols, and each
            // child records its format entry as a side effect.
            String col_code = m.get("cColCode").toString();
            MCol col = createColumn(col_code, m.get("cColName").toString(), "center", "150");
            List<MCol> children = new ArrayList<>();
            children.add(createAMTColumn(col_code + "AMT"));
            children.add(createAMTFColumn(col_code + "AMT_F"));
            children.add(createQTYColumn(col_code + "QTY"));
            col.setChildren(children);
            // Only an iDCDir whose string form is "1" counts as debit; any other value, such as
            // "2" or "0", goes to credit.
            if (m.get("iDCDir").toString().equals("1")) {
                dbLists.add(col);
            } else {
                crLists.add(col);
            }
        }

        // Debit and credit parents appear only when both sides have columns. With one side, its
        // columns are defined flat, and an empty input list defines nothing because the else
        // branch loops over an empty list.
        if (dbLists.size() > 0 && crLists.size() > 0) {
            debit.setChildren(dbLists);
            cmd.defMCol(debit);
            credit.setChildren(crLists);
            cmd.defMCol(credit);
        } else if (dbLists.size() > 0) {
            for (MCol mCol : dbLists) {
                cmd.defMCol(mCol);
            }
        } else {
            for (MCol mCol : crLists) {
                cmd.defMCol(mCol);
            }
        }
    }

    /**
     * sufMap must hold the keys QTY, AMTF and AMT; a missing key yields null, which concatenation
     * turns into "null" inside the field name.
     */
    public List<MCol> createMulCols(String gridName, List<Map> lists, Map<String, String> sufMap) {
        List<MCol> cols = new ArrayList<>();
        MCol debit = new MCol(gridName, "debit");
        debit.setLabel("借方");
        List<MCol> dbList = new ArrayList<>();
        MCol credit = new MCol(gridName, "credit");
        credit.setLabel("贷方");
        List<MCol> crList = new ArrayList<>();
        for (Map m : lists) {
            MCol col1 = new MCol(gridName, m.get("cColCode").toString());
            col1.setLabel(m.get("cColName").toString());
            List<MCol> children = new ArrayList<>();
            children.add(createQTYColumn(gridName, m.get("cColCode") + sufMap.get("QTY")));
            children.add(createAMTFColumn(gridName, m.get("cColCode") + sufMap.get("AMTF")));
            children.add(createAMTColumn(gridName, m.get("cColCode") + sufMap.get("AMT")));
            col1.setChildren(children);
            if (m.get("iDCDir").toString().equals("1")) {
                dbList.add(col1);
            } else {
                crList.add(col1);
            }
        }
        // Uses the same grouping rule as addMulCols, but the result is returned in a fresh list so
        // the caller decides where to define it.
        if (dbList.size() > 0 && crList.size() > 0) {
            debit.setChildren(dbList);
            cols.add(debit);

            credit.setChildren(crList);
            cols.add(credit);
        } else if (dbList.size() > 0) {
            cols.addAll(dbList);
        } else {
            cols.addAll(crList);
        }
        return cols;
    }
}
