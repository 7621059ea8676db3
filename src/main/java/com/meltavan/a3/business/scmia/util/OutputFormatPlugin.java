/*
 * Turns a BigDecimal amount into text with grouping separators and a fixed number of decimal
 * places, rounding half up.
 */
package com.meltavan.a3.business.scmia.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;

public class OutputFormatPlugin {

    /**
     * 按指定小数位格式化金额（千分位分隔，四舍五入）
     * @param value 金额
     * @param scale 小数位数
     * @return 格式化后的字符串，如 1234.5、2 得到 "1,234.50"；value为空时返回null
     */
    public static String getFmStringWithScale(BigDecimal value, int scale) {
        if (value == null)
            return null;
        // getInstance uses the default locale, so the grouping and decimal characters depend on
        // the JVM, and a new instance is made on each call.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(true);
        nf.setMinimumFractionDigits(scale);
        nf.setMaximumFractionDigits(scale);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        return nf.format(value);
    }
}
