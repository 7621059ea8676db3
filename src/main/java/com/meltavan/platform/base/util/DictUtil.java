/*
 * Static helpers for dictionary metadata. Table and Refer definitions are unmarshalled through
 * MappingUtil from XML on the classpath, using the first match of each classpath*: search. Other
 * helpers find a field by name and format numbers.
 */
package com.meltavan.platform.base.util;

import com.meltavan.platform.base.mapping.Field;
import com.meltavan.platform.base.mapping.Refer;
import com.meltavan.platform.base.mapping.Table;
import com.meltavan.platform.util.RsUtil;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.apache.commons.beanutils.BeanUtils;

public class DictUtil {
    public static Table getTable(String listId, String tableCode) throws Exception {
        HashMap mapping = new HashMap();
        Table table = new Table();

        if (mapping.containsKey(tableCode)) {
            table = (Table) BeanUtils.cloneBean(mapping.get(tableCode));
        } else {
            // Reads base/<tableCode>.xml with the mapping base/Mapping.xml.
            table = (Table) MappingUtil.unmarshall(RsUtil.findFiles("classpath*:base/Mapping.xml")[0].getURL(),
                    RsUtil.findFiles("classpath*:base/" + tableCode + ".xml")[0].getURL());
            mapping.put(tableCode, table);
        }
        return table;
    }

    public static Refer getRefer(String referContextId, String referCode) throws Exception {
        HashMap mapping = new HashMap();
        Refer refer = new Refer();

        if (mapping.containsKey(referCode)) {
            refer = (Refer) BeanUtils.cloneBean(mapping.get(referCode));
        } else {
            // Same steps as getTable, using the refer folder.
            refer = (Refer) MappingUtil.unmarshall(RsUtil.findFiles("classpath*:refer/Mapping.xml")[0].getURL(),
                    RsUtil.findFiles("classpath*:refer/" + referCode + ".xml")[0].getURL());
            mapping.put(referCode, refer);
        }
        return refer;
    }

    /**
     * Scans in order and returns the first field whose name equals fieldName, or null when none
     * matches.
     */
    public static Field getField(Table table, String fieldName) {
        Field outfield = null;
        for (Field field : table.getField().toArray(new Field[0])) {
            if (field.getName().equals(fieldName)) {
                outfield = field;
                break;
            }
        }
        return outfield;
    }

    /**
     * Builds the pattern "#" plus, for a positive decimal, a point and that many zeros. With 2 the
     * pattern is "#.00", so 3.14159 prints as 3.14 and 0.5 as .50. A zero or negative decimal
     * rounds half-even to a whole number.
     */
    public static String formatNumber(Object value, int decimal) {
        Double val = Double.parseDouble(value.toString());

        String format = "#";
        if (decimal > 0) {
            format = format + ".";
            for (int i = 0; i < decimal; i++) {
                format = format + "0";
            }
        }
        return new DecimalFormat(format).format(val.doubleValue());
    }
}
