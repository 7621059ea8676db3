/*
 * Rewrites a SQL query to add an ER column of currency name and rate; setValue ignores its
 * arguments.
 */
package com.meltavan.u3.finance.gl.acctbook.print;

import com.meltavan.platform.core.SqlPlugin;

public class GetExchangeRatePlugin extends SqlPlugin {

    public void setValue(String key, String value) {

    }

    /**
     * 获取币别和汇率的语句
     * 币别+':'+ 汇率
     *
     * @param sql
     * @param iCurRate_decimal
     * @return
     */
    public static String getERSql(String sql, String iCurRate_decimal) {
        // Expects lowercase "from" exactly once, since only the first two pieces are kept.
        String[] s1 = sql.split("from");
        // Keeps the rate up to its point plus iCurRate_decimal digits, so 6.83451 with "2" gives
        // "6.83"; rows with iNative 1 get NULL.
        return s1[0] + ",CASE WHEN iNative <> 1 THEN cCurName + ':' + " +
                "substring(cast(iCurRate AS varchar),1, Charindex('.', iCurRate) + " + iCurRate_decimal + " ) " +
                "END AS ER from " + s1[1];
    }
}
