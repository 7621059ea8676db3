/*
 * Builds the rows of a dynamic grid from one query. Its settings come from setValue, the setters
 * and mountPlugin, and are kept on the instance, so they hold for every later runQuery call.
 * runQuery runs the steps in a fixed order: the query, then each IDoResult, then merging by
 * collect, then subtotal and total rows, then formulas on those rows, and finally applyRules on
 * every row (rounding first, formatting second). realBatchInsert stands apart from the query path
 * and shares only the database service.
 */
package com.meltavan.u3.business.ia.iareport.plugin;

import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.acctcheck.plugin.OutputFormatPlugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 动态表格的公共查询：执行查询（可追加sql），按汇总列归并，插入小计、合计行，计算合计公式，
 * 再按精度、格式规则处理各列；另提供按表字段批量插入。
 */
public class CommonDynamicGridPlugin extends SqlPlugin implements ExtendPoint {
    /**
     * Marker key set to true on every generated subtotal and total row. addTo skips any row where
     * it is on, so a sum row is never counted into another sum, including rows an IDoResult marks
     * this way.
     */
    public static final String OmitRow = "OmitRow";

    // 合计列，如 "iQTY,iAMT"
    private String sum;
    // 汇总列：这些列的值相同的行归并为一行
    private String[] hjCol;
    // 合计行的运算公式，如 "iPrice=iAMT/iQTY;iTax=iAMT*0.17"
    private String formula;
    // 追加在查询后的sql，如 "order by cMatCode"
    private String affixSql;
    // 是否显示小计、合计（"1"/"true"）
    private String hasXj;
    private String hasHj;
    // 列 -> 格式（curr、qty、price、date 或小数位数）
    private Map<String, String> format = new HashMap<String, String>();
    // 列 -> 精度（小数位数或选项名，如 U3_ST_AMTPrecision）
    private Map<String, String> accuracy = new HashMap<String, String>();
    /**
     * Results pass through these in mount order. Nothing removes entries except clearIdoResult, so
     * mounting the same object twice runs it twice.
     */
    private List<IDoResult> idoResults = new ArrayList<IDoResult>();

    public void mountPlugin(Object obj) {
        if (obj instanceof IDoResult) {
            idoResults.add((IDoResult) obj);
        }
    }

    /**
     * Keys match case-insensitively and unknown keys are ignored. hjCol is split on comma or
     * semicolon here, while sum is split only when runQuery reads it.
     */
    public void setValue(String key, String value) {
        if ("sum".equalsIgnoreCase(key)) {
            setSum(value);
        } else if ("hjCol".equalsIgnoreCase(key)) {
            setHjCol(value.split("[,;]"));
        } else if ("formula".equalsIgnoreCase(key)) {
            setFormula(value);
        } else if ("affixSql".equalsIgnoreCase(key)) {
            setAffixSql(value);
        } else if ("hasXj".equalsIgnoreCase(key)) {
            setHasXj(value);
        } else if ("hasHj".equalsIgnoreCase(key)) {
            setHasHj(value);
        }
    }

    /**
     * 执行查询并处理结果。formatList 为 CM_FormatConfig 的格式行：iSum=1 的项目也是合计列，
     * 未设汇总列时 iCollect=1 的项目为汇总列，iXj=1 的项目为小计列（否则取第一个汇总列）。
     */
    public List runQuery(AbstractForm form, DataMsgBus msg, SqlInfo sqlInfo, List formatList) {
        // affixSql is appended after a single space, so it must be valid as a tail of the query,
        // for example an order by clause.
        SqlInfo info = affixSql == null ? sqlInfo : new SqlInfo(sqlInfo.getSql() + " " + affixSql);
        List<Map> rows = getDbService().executeQuery(info.getEso(msg));
        // Each IDoResult receives the rows returned by the previous one.
        for (IDoResult ido : idoResults) {
            rows = ido.doResult(msg, info, rows);
        }
        Set<String> sumCols = new HashSet<String>();
        if (sum != null) {
            for (String s : sum.split("[,;]")) {
                if (s.trim().length() > 0) {
                    sumCols.add(s.trim());
                }
            }
        }
        List<String> collectCols = new ArrayList<String>();
        String xjCol = null;
        String labelCol = null;
        // Once hjCol is set, even to an empty array, the iCollect flags in formatList are ignored.
        if (hjCol != null) {
            for (String s : hjCol) {
                collectCols.add(s.trim());
            }
        }
        if (formatList != null) {
            for (Object o : formatList) {
                Map item = (Map) o;
                // cItemGUID is used as the row column key for every item, so it must match the
                // query's column names.
                String code = item.get("cItemGUID") == null ? null : item.get("cItemGUID").toString();
                if (isOn(item.get("iSum"))) {
                    sumCols.add(code);
                }
                if (hjCol == null && isOn(item.get("iCollect"))) {
                    collectCols.add(code);
                }
                if (xjCol == null && isOn(item.get("iXj"))) {
                    xjCol = code;
                }
                if (labelCol == null && isOn(item.get("iVisible")) && !isOn(item.get("iSum"))) {
                    labelCol = code;
                }
            }
        }
        // Without an iXj item, subtotals break on the first collect column.
        if (xjCol == null && !collectCols.isEmpty()) {
            xjCol = collectCols.get(0);
        }
        if (!collectCols.isEmpty()) {
            rows = collect(rows, collectCols, sumCols);
        }
        List<Map> result = new ArrayList<Map>();
        Map xjRow = null;
        // The total row is built before the loop so it can accumulate in the same pass. When
        // labelCol is null, its label goes on the first non-sum key of the first row.
        Map hjRow = newSumRow(rows.isEmpty() ? null : rows.get(0), sumCols, labelCol, "合计");
        for (Map row : rows) {
            if (isOn(hasXj) && xjCol != null) {
                // Subtotals break on consecutive runs only. For example, xjCol values A, A, B give
                // row, row, "A小计", row, "B小计". A value that comes back later starts a new
                // subtotal, so rows should be ordered by xjCol.
                if (xjRow != null && !same(xjRow.get(xjCol + ".value"), row.get(xjCol))) {
                    result.add(finishSumRow(xjRow, xjCol));
                    xjRow = null;
                }
                if (xjRow == null) {
                    xjRow = newSumRow(row, sumCols, null, null);
                    // The group value is kept under a separate key because xjCol receives its
                    // label only when finishSumRow closes the group.
                    xjRow.put(xjCol + ".value", row.get(xjCol));
                }
                addTo(xjRow, row, sumCols);
            }
            addTo(hjRow, row, sumCols);
            result.add(row);
        }
        if (xjRow != null) {
            result.add(finishSumRow(xjRow, xjCol));
        }
        // No total row is added for an empty result, even when hasHj is on.
        if (isOn(hasHj) && !rows.isEmpty()) {
            result.add(finishSumRow(hjRow, null));
        }
        // Sum rows pass through applyRules too, so their amounts get the same rounding and format
        // as data rows.
        for (Map row : result) {
            applyRules(row);
        }
        return result;
    }

    /** 按汇总列归并：保留每组第一行，合计列相加，组按首次出现的顺序 */
    private List<Map> collect(List<Map> rows, List<String> collectCols, Set<String> sumCols) {
        // List keys compare element by element, so rows with equal collect-column values share a
        // group. The LinkedHashMap keeps first-appearance order.
        Map<List<Object>, Map> groups = new LinkedHashMap<List<Object>, Map>();
        for (Map row : rows) {
            List<Object> key = new ArrayList<Object>();
            for (String c : collectCols) {
                key.add(row.get(c));
            }
            Map g = groups.get(key);
            if (g == null) {
                // The group is a copy, so the source row stays untouched. Non-sum columns keep the
                // first row's values.
                groups.put(key, new HashMap(row));
            } else {
                addTo(g, row, sumCols);
            }
        }
        return new ArrayList<Map>(groups.values());
    }

    /** 新的小计/合计行：标签放在第一个显示的非合计项目，没有格式时放在首行的第一个非合计列 */
    private Map newSumRow(Map first, Set<String> sumCols, String labelCol, String label) {
        Map row = new HashMap();
        row.put(OmitRow, true);
        for (String c : sumCols) {
            row.put(c, BigDecimal.ZERO);
        }
        if (label != null && labelCol != null) {
            row.put(labelCol, label);
        } else if (label != null && first != null) {
            // The first key in the map's iteration order that is not a sum column receives the
            // label.
            for (Object key : first.keySet()) {
                if (!sumCols.contains(key)) {
                    row.put(key, label);
                    break;
                }
            }
        }
        return row;
    }

    private Map finishSumRow(Map row, String xjCol) {
        if (xjCol != null) {
            // The temporary key is removed so it never reaches the output. For example, value A
            // gives the label "A小计", and a null value gives "小计".
            Object value = row.remove(xjCol + ".value");
            row.put(xjCol, (value == null ? "" : value.toString()) + "小计");
        }
        if (formula != null) {
            // Parts that do not split into exactly two are ignored. Formulas run in order, so a
            // later one can use a column set by an earlier one. For example, with
            // iPrice=iAMT/iQTY, iAMT 100 and iQTY 8 give 12.5000000000.
            for (String f : formula.split(";")) {
                String[] part = f.split("=");
                if (part.length == 2) {
                    row.put(part[0].trim(), calc(part[1].trim(), row));
                }
            }
        }
        return row;
    }

    /** 计算 "a op b"（op 为 + - * /），a、b 为列名或数字；除数为0时得0 */
    private BigDecimal calc(String expr, Map row) {
        // The expression splits before each operator except a leading one, and after each
        // operator. So "iAMT/iQTY" gives [iAMT, /, iQTY], and "-5" gives [-, 5].
        String[] ab = expr.split("(?<=.)(?=[+\\-*/])|(?<=[+\\-*/])");
        if (ab.length != 3) {
            // Any other part count, such as a single operand or two operators, is read as one
            // operand. Example: "-5" becomes the literal -5.
            return operand(expr, row);
        }
        BigDecimal a = operand(ab[0].trim(), row);
        BigDecimal b = operand(ab[2].trim(), row);
        switch (ab[1].charAt(0)) {
        case '+':
            return a.add(b);
        case '-':
            return a.subtract(b);
        case '*':
            return a.multiply(b);
        default:
            // Division keeps 10 decimal places, rounding half up. A zero divisor yields 0 instead
            // of throwing.
            return b.signum() == 0 ? BigDecimal.ZERO : a.divide(b, 10, RoundingMode.HALF_UP);
        }
    }

    private BigDecimal operand(String s, Map row) {
        // Text made of digits and dots, with an optional leading minus, is a literal. Anything
        // else is looked up as a column of the row.
        return s.matches("-?[0-9.]+") ? new BigDecimal(s) : MathUtil.getBigDecimal(row.get(s));
    }

    private void addTo(Map sumRow, Map row, Set<String> sumCols) {
        // Rows marked with OmitRow never add into a sum.
        if (isOn(row.get(OmitRow))) {
            return;
        }
        for (String c : sumCols) {
            Object v = row.get(c);
            // Null or blank values are skipped, so they neither add to nor disturb the sum.
            if (v != null && v.toString().trim().length() > 0) {
                sumRow.put(c, MathUtil.getBigDecimal(sumRow.get(c)).add(MathUtil.getBigDecimal(v)));
            }
        }
    }

    /** 先按精度四舍五入，再按格式转成显示串 */
    private void applyRules(Map row) {
        for (Map.Entry<String, String> e : accuracy.entrySet()) {
            Object v = row.get(e.getKey());
            if (v instanceof Number) {
                // An all-digit setting is used directly as the scale. Any other setting is a
                // preference name read through Prefer.get.
                String scale = e.getValue().matches("\\d+") ? e.getValue() : Prefer.get(e.getValue());
                row.put(e.getKey(), MathUtil.getBigDecimal(v).setScale(MathUtil.getInt(scale), RoundingMode.HALF_UP));
            }
        }
        for (Map.Entry<String, String> e : format.entrySet()) {
            // String values, such as labels or already formatted text, are left as they are. Only
            // non-null non-String values are formatted.
            if (row.get(e.getKey()) != null && !(row.get(e.getKey()) instanceof String)) {
                row.put(e.getKey(), OutputFormatPlugin.doFormat(row.get(e.getKey()), e.getValue()));
            }
        }
    }

    private static boolean isOn(Object v) {
        // True for "1" or "true" in any case, after trimming. This also covers Boolean true and
        // the numbers 1 and 1.0? No: only values whose trimmed text is exactly "1" or "true", so
        // Boolean true and the number 1 count, but null and 1.0 do not.
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    private static boolean same(Object a, Object b) {
        // Comparison is null-safe, but equals is type-sensitive, so Integer 1 and "1" count as
        // different.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * 批量插入：每行只取表中存在的字段（不区分大小写），如表格行带的 GRID_ROWID 不插入
     */
    public void realBatchInsert(String tableName, List<Map> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Map param = new HashMap();
        param.put("tableName", tableName);
        Set<String> columns = new HashSet<String>();
        // Column names are uppercased so that matching against row keys ignores case.
        for (Object o : getDbService().executeQuery(SqlInfo.createWithId("format_common.tbTbColumns").getEso(param))) {
            columns.add(((Map) o).get("name").toString().toUpperCase());
        }
        List esos = new ArrayList();
        for (Map row : rows) {
            Map values = new LinkedHashMap();
            for (Object key : row.keySet()) {
                // Only keys that are columns of the table go into the insert. For example, a grid
                // row carrying GRID_ROWID loses that key.
                if (columns.contains(key.toString().toUpperCase())) {
                    values.put(key, row.get(key));
                }
            }
            Crud crud = new Crud(tableName);
            crud.defineValue(values);
            // One insert Eso is built per row, and all of them are run together by a single
            // executeAllEso call.
            esos.add(crud.getInsertEso());
        }
        getDbService().executeAllEso(esos);
    }

    public void clearIdoResult() {
        idoResults.clear();
    }

    public void setSum(String sum) {
        this.sum = sum;
    }

    public void setHjCol(String[] hjCol) {
        this.hjCol = hjCol;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public void setAffixSql(String affixSql) {
        this.affixSql = affixSql;
    }

    public void setHasXj(String hasXj) {
        this.hasXj = hasXj;
    }

    public void setHasHj(String hasHj) {
        this.hasHj = hasHj;
    }

    /**
     * Returns the map itself, so callers can fill formats directly. The same holds for
     * getAccuracy.
     */
    public Map<String, String> getFormat() {
        return format;
    }

    public void setFormat(Map<String, String> format) {
        this.format = format;
    }

    public Map<String, String> getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Map<String, String> accuracy) {
        this.accuracy = accuracy;
    }
}
