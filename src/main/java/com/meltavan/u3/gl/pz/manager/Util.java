/*
 * Static helpers used by the voucher code: session-aware logging, a per-name cache of toolbar XML
 * read from the web application, BigDecimal-based arithmetic on doubles, number and date
 * formatting, spelling amounts in Chinese capital digits, building XML fragments, quoting SQL
 * values and rewriting placeholders, and reading jxl spreadsheet cells. The methods are
 * independent apart from a few internal calls: getNumXML uses round, getNumKbPoint uses getValNum,
 * getSqlDataFromList and parseSql use quoteSqlLiteral, and getCell uses formatDate. The only
 * shared state is toolbarMap, which getToolbarXmlStr fills once per name and which nothing here
 * clears.
 */
package com.meltavan.u3.gl.pz.manager;

import com.meltavan.platform.system.log.LogService;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.SessUtil;

import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.NumberCell;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Util {
    /**
     * Writes a log entry through LogService. When the current session has a selfDL attribute, the
     * entry also carries the session's userID, the client IP from SecurityService and the
     * pt_U3AccountDataSource_account_key attribute. Both of those attributes must then be
     * non-null, because toString is called on them directly. Without selfDL, the three-argument
     * overload is used.
     */
    public static void log(String type, String yw, String bz) {
        HttpSession session = SessUtil.getSession();
        if (session.getAttribute("selfDL") != null) {
            String ip = SecurityService.getIP();
            LogService.log(type, yw, bz, session.getAttribute("userID").toString(), ip, session.getAttribute("pt_U3AccountDataSource_account_key").toString());
        }else{
            LogService.log(type, yw, bz);
        }
    }
    /**
     * Maps a toolbar XML name to its serialized text. The synchronized wrapper covers single get
     * and put calls. Two threads asking for the same uncached name at once may both read the file,
     * and the later put replaces the earlier entry.
     */
    private static Map<String, String> toolbarMap = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Returns the XML text of <webroot>/gl/pz/<xmltype>.xml, so xmltype "toolbar" resolves to
     * realPath + "/gl/pz/toolbar.xml". The file is read only on the first request for that name;
     * later calls return the cached string. A parse failure throws DocumentException before the
     * put, so nothing is cached and the next call retries.
     */
    public static String getToolbarXmlStr(String xmltype) throws DocumentException {
        String buffer = "";
        if(toolbarMap.containsKey(xmltype)){
        	buffer = toolbarMap.get(xmltype);
        }else{
            String realPath = SessUtil.getSession().getServletContext().getRealPath("/");
            String path=realPath+"/gl/pz/"+xmltype+".xml";
            SAXReader reader = new SAXReader();
            // 不加载外部实体
            reader.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document document = reader.read(new File(path));
            // The cached value is dom4j's re-serialization of the parsed tree, so whitespace and
            // the declaration may differ from the file's raw text.
            buffer = document.asXML();
            toolbarMap.put(xmltype, buffer);
        }

        return buffer;
    }

    /**
     * 提供精确的加法运算
     *
     * @param v1 被加数
     * @param v2 加数
     * @return 两个参数的和
     */
    public static double add(double v1, double v2) {
        // Going through Double.toString gives each BigDecimal the shortest decimal form of the
        // double rather than its exact binary value. The sum is then exact, so 0.1 + 0.2 returns
        // 0.3 instead of the 0.30000000000000004 that plain double addition gives.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.add(b2).doubleValue();
    }

    /**
     * 提供精确的减法运算
     *
     * @param v1 被减数
     * @param v2 减数
     * @return 两个参数的差
     */
    public static double sub(double v1, double v2) {
        // Uses the same decimal-string conversion as add; for example, 1.0 - 0.9 returns 0.1
        // rather than 0.09999999999999998.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.subtract(b2).doubleValue();
    }

    /**
     * 提供精确的乘法运算
     *
     * @param v1 被乘数
     * @param v2 乘数
     * @return 两个参数的积
     */
    public static double mul(double v1, double v2) {
        // Uses the same conversion as add; for example, 1.1 * 3 returns 3.3, whereas plain double
        // multiplication gives 3.3000000000000003.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.multiply(b2).doubleValue();
    }

    /**
     * 提供（相对）精确的除法运算，当发生除不尽的情况时，由scale参数指定精度，以后的数字四舍五入。
     *
     * @param v1    被除数
     * @param v2    除数
     * @param scale 表示表示需要精确到小数点以后几位。
     * @return 两个参数的商
     */
    public static double div(double v1, double v2, int scale) {
        // A negative scale is rejected before dividing. A zero divisor still reaches
        // BigDecimal.divide, which throws ArithmeticException.
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "The scale must be a positive integer or zero");
        }
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        // Rounds HALF_UP at the requested scale, so div(10, 3, 2) gives 3.33 and div(2, 3, 2)
        // gives 0.67. The rounded decimal is then converted back to the nearest double.
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 判断是否是string类型的整数
     *
     * @param str
     * @return
     */
    public static boolean isInt(String str) {
        // The pattern allows zero or more digits, and matches must consume the whole string. So ""
        // and "0012" return true, while "-5" and "1.0" return false.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * 获得一个BigDecimal对象
     *
     * @param var
     * @return
     */
    public static BigDecimal getBigDecimal(String var) {
        // Surrounding whitespace is trimmed first, and blank input becomes 0.00 (scale 2). Any
        // other non-numeric text makes the constructor throw NumberFormatException.
        var = var.trim();
        if (var.length() == 0) {
            var = "0.00";
        }
        return new BigDecimal(var);
    }


    /**
     * 四舍五入函数
     *
     * @param vari
     * @param round
     * @return
     */
    public static String round(Object vari, int round) {
        // The value is parsed from its toString form, so any Number or numeric String works.
        // HALF_UP rounds a tie away from zero: "2.345" with round 2 gives "2.35", "-2.345" gives
        // "-2.35", and a larger scale pads with zeros, so "1.5" with 3 gives "1.500".
        BigDecimal b = new BigDecimal(vari.toString());
        b = b.setScale(round, BigDecimal.ROUND_HALF_UP);
        return b.toString();
    }

    /**
     * 获得一个浮点数字符串去除末尾的0 或者-0 则返回 ""
     *
     * @return v1
     */
    public static String getDecimalStrNoZero(BigDecimal v1, boolean retZero) {
        // Zero of any scale, such as 0.000, returns "" when retZero is true and "0" otherwise. Any
        // other value goes through deleteNumStrZero using its toString form.
        if (v1.doubleValue() == 0) return retZero ? "" : "0";
        return deleteNumStrZero(v1.toString(), retZero);
    }

    /**
     * 整理数字字面量，主要用来去掉小数点后面无意义的0
     *
     * @param num
     * @return
     */
    public static String deleteNumStrZero(String num, boolean retZero) {
        // Null, "0" or any text that parses to zero returns "" when retZero is true and "0"
        // otherwise. Non-numeric text makes parseDouble throw.
        if (num == null || num.equals("0") || Double.parseDouble(num) == 0) return retZero ? "" : "0";
        // Text without a dot is returned unchanged. A fraction whose digits parse to zero, such as
        // "12.000", returns only "12".
        String num2[] = num.split("\\.");
        if (num2.length == 1) return num;             //如果整数
        if (Integer.parseInt(num2[1]) == 0) return num2[0];    //小数部分为0
        num = num2[0] + ".";
        int idx = 0;
        // Scans the fraction backwards from its last digit. idx is the 1-based position of the
        // rightmost non-zero digit, so "3.1400" keeps "14" and returns "3.14".
        for (int i = num2[1].length(); i > 0; i--) {    //倒序遍历小数部分
            String tmp = num2[1].substring(i - 1, i);
            if (!tmp.equals("0")) {
                idx = i;
                break;
            }
        }
        return num + num2[1].substring(0, idx);
    }


    /**
     * 获取一个double取其整数部分
     *
     * @param var
     * @return
     */
    public static int getIntOfDouble(double var) {
        // Uses floor, so negative values move toward negative infinity: 2.7 gives 2 but -2.3 gives
        // -3. The cast clamps values beyond the int range to Integer.MAX_VALUE or MIN_VALUE.
        return (int) Math.floor(var);
    }


    /**
     * 将阿拉伯数字表示的金额转换为中文表示的金额
     */

    @SuppressWarnings("unused")
    public static String convertCurrency(String input1) {
        // Spells a decimal amount string in Chinese capital digits. A leading minus is stripped
        // and remembered, the integer part is spelled digit by digit with unit and group suffixes,
        // and the first two fraction digits become the 角 and 分 parts.
        String nO = "零";
        String nA = "壹";
        String nB = "贰";
        String nC = "叁";
        String nD = "肆";
        String nE = "伍";
        String nF = "陆";
        String nG = "柒";
        String nH = "捌";
        String nI = "玖";
        String nA2 = "拾";
        String nA3 = "佰";
        String nA4 = "仟";
        String nA5 = "万";
        String nA6 = "亿";
        String nA5top = "万";
        String nB2 = "元";
        String nC2 = "角";
        String nC3 = "分";
        String nC4 = "整";
        String nC5 = "负";

        // m_uArr holds the unit within a four-digit group (none, 拾, 佰, 仟). m_u2Arr holds the group
        // suffix (none, 万, 亿, 万), indexed by a digit's distance from the right divided by four.
        String[] m_signArr = {nO, nA, nB, nC, nD, nE, nF, nG, nH, nI};
        String[] m_uArr = {"", nA2, nA3, nA4};
        String[] m_u2Arr = {"", nA5, nA6, nA5top};
        String[] m_u3Arr = {nC2, nC3};
        String m_o;

        String m_u4;
        String m_start;

        int zeroCount1 = 0;
        int neg = 0;
        // The input must be non-empty, since substring(0, 1) is taken before anything else. The
        // minus only sets neg, which later puts 负 in front of the result.
        if (input1.substring(0, 1).equals("-")) {
            input1 = input1.substring(1);
            neg = 1;
        }
        String sp[] = input1.split("\\.");

        if (sp.length > 1) {
            m_start = sp[0];
            // Only the first two fraction digits are read, with no rounding, so a fraction needs
            // at least two digits. "12.567" keeps "56", while "12.5" makes substring(0, 2) throw.
            m_o = sp[1].substring(0, 2);
            if (m_o.equals("00")) {
                m_o = "";
            }
        } else {
            m_start = sp[0];
            m_o = "";
        }

        m_u4 = "";

        // The integer part is spelled only when it parses above zero, so "0.35" goes straight to
        // the fraction digits.
        if (Double.parseDouble(m_start) > 0) {
            for (int i = 0; i < m_start.length(); i++) {

                // pos is the digit's distance from the right end; m3 picks the unit within the
                // group and m2 the group. A run of zeros is written once, as 零, before the next
                // non-zero digit. The group suffix is added at each group's last digit unless at
                // least four consecutive zeros end there. Trace for "10005": 壹 plus 万 at pos 4,
                // three zeros are counted, then 零伍 at pos 0, then 元, giving 壹万零伍元整.
                int pos = m_start.length() - i - 1;
                String x = m_start.substring(i, i + 1);

                int m2 = pos / 4;
                int m3 = pos % 4;
                if (x.equals("0")) {
                    zeroCount1++;
                } else {
                    if (zeroCount1 > 0) {
                        m_u4 += m_signArr[0];
                    }
                    zeroCount1 = 0;
                    m_u4 += m_signArr[Integer.parseInt(x)] + m_uArr[m3];
                }
                if (m3 == 0 && zeroCount1 < 4) {

                    m_u4 += m_u2Arr[m2];
                }
            }


            m_u4 += nB2;
        }
        // Each non-zero fraction digit gets its unit from m_u3Arr, 角 for the first and 分 for the
        // second. Zero digits are skipped, so ".05" adds only 伍分.
        if (m_o != "") {
            for (int j = 0; j < m_o.length(); j++) {
                String x = m_o.substring(j, j + 1);

                if (!x.equals("0")) {
                    m_u4 += m_signArr[Integer.parseInt(x)] + m_u3Arr[j];
                }
            }
        }
        // When nothing has been written yet, the result becomes 零元. 整 is added whenever there are
        // no fraction digits, so "0" yields 零元整 and "-3" yields 负叁元整.
        if (m_u4 == "") {
            m_u4 += nO + nB2;
        }
        if (m_o == "") {
            m_u4 += nC4;
        }
        if (neg != 0) {
            m_u4 = nC5 + m_u4;
        }
        return m_u4;

    }

    /**
     * Accepts a string only if it parses as a double below 10,000,000,000 and has at most eight
     * characters after the first dot. Unparsable or null input returns false through the catch.
     * For example, "9999999999.12345678" passes and "1.123456789" fails.
     */
    public static boolean checkNum(String numStr) {
        try {
            Double d = Double.valueOf(Double.parseDouble(numStr));
            if (d.doubleValue() >= 10000000000D) {
                return false;
            }
            if (numStr.split("\\.").length > 1 && numStr.split("\\.")[1].length() > 8) return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 截取字符串
     *
     * @param orig    要截取的字符串
     * @param len     int 字符串要截取的长度（包括汉字）
     * @return String 截取后的字符串
     */
    public static String dochar(String orig, int len) {

        // Truncates to len bytes of the platform default encoding, counting each character whose
        // bytes have the high bit set as two bytes. The input must be at least len bytes long. An
        // odd count of such bytes means the last one is half a character, so it is replaced with a
        // space. With 'a' followed by two such characters and len 4, the bytes a, X1, X2, Y1 hold
        // three high bytes, so Y1 becomes a space. trim then also strips the zero bytes left over
        // from the double-size buffer.
        byte[] origByte = orig.getBytes();
        byte[] tempByte = new byte[len * 2];
        // 以一个汉字为两个单位计算
        int countCn = 0;

        int subStrLen = 0;
        int valueCut = 0;
        String valueCutStr = "";

        String cnCutFlg = "full";
        for (subStrLen = 0; subStrLen < len; subStrLen++) {
            tempByte[subStrLen] = origByte[subStrLen];
        }

        // 计算截取后的汉字数
        for (valueCut = 0; valueCut < subStrLen; valueCut++) {
            if (tempByte[valueCut] < 0) {
                countCn++;
            }
        }

        if (countCn % 2 != 0) {
            cnCutFlg = "hard";
        } else {
            cnCutFlg = "full";
        }

        if (cnCutFlg.equals("full")) {
            if (tempByte[valueCut] < 0) {
                tempByte[valueCut] = 32;
            }
        }

        if (cnCutFlg.equals("hard")) {
            if (tempByte[valueCut - 1] < 0) {
                tempByte[valueCut - 1] = 32;
            }
        }

        valueCutStr = new String(tempByte).trim();

        return valueCutStr;
    }

    /**
     * 获取当前系统时间，格式为yyyy-MM-dd
     *
     * @return str 当前系统时间，格式为yyyy-MM-dd
     */
    public static String getDate() {
        // Returns today's date in the JVM default time zone. Each call builds its own formatter,
        // so concurrent callers never share a SimpleDateFormat.
        SimpleDateFormat formatter = new SimpleDateFormat("", Locale.SIMPLIFIED_CHINESE);
        formatter.applyPattern("yyyy-MM-dd");
        String str = formatter.format(new Date());
        return str;
    }

    /**
     * 获取当前系统时间，格式为yyyy-MM-dd HH:mm:ss.SSSS
     *
     * @return str 当前系统时间，格式为yyyy-MM-dd HH:mm:ss.SSSS
     */
    public static String getNowTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("", Locale.SIMPLIFIED_CHINESE);
        // SSSS pads the millisecond field to four digits, so 7 ms prints as 0007.
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss.SSSS");
        String str = formatter.format(new Date());
        return str;
    }


    /**
     * 此函数判断一个字符串是否为日期格式，如果是，则返回true，否则返回false
     * 使用方法如下：
     * isDate("2003-02-29","yyyy-MM-dd")将返回false，因为2003年2月没有29日
     * isDate("2003-02-05","yyyy-MM-dd")将返回true
     * 自动处理闰年情况
     *
     * @param strDate       字符串
     * @param strDateFormat 日期格式
     * @return
     */
    public static boolean isDate(String strDate, String strDateFormat) {

        // Non-lenient parsing rejects out-of-range fields, such as month 13 or February 29 in a
        // non-leap year. parse(String) needs only a leading match, so text after a valid date is
        // ignored. An invalid pattern throws IllegalArgumentException from the constructor, which
        // is outside the try.
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        sdf.setLenient(false);
        try {
            sdf.format(sdf.parse(strDate));
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 格式化日期
     *
     * @param strDate       字符串
     * @param strDateFormat 日期格式
     * @return
     */
    public static String formatDate(String strDate, String strDateFormat) {

        // Round-trips the string through the same pattern, which normalizes it rather than
        // converting it; with yyyy-MM-dd, a single-digit month or day gains a leading zero. Any
        // parse failure returns null.
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        sdf.setLenient(false);
        try {
            return sdf.format(sdf.parse(strDate));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 格式化日期
     *
     * @param date
     * @param strDateFormat 日期格式
     * @return
     */
    public static String formatDate(java.util.Date date, String strDateFormat) {

        // The lenient setting plays no part in formatting. A null date makes format throw, and the
        // catch turns that into a null result.
        SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
        sdf.setLenient(false);
        try {
            return sdf.format(date);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取sql.Date
     *
     * @return
     */
    public static java.sql.Date getSqlDate() {
        java.util.Date date = new java.util.Date();
        return new java.sql.Date(date.getTime());
    }

    /**
     * @param str 如 2010-01-01
     * @return java.sql.Date
     */
    public static java.sql.Date getSqlDate(String str) {
        // Only the text before the first space is used, so a timestamp string keeps just its date
        // part. That part must be yyyy-mm-dd text, or Date.valueOf throws
        // IllegalArgumentException.
        return java.sql.Date.valueOf(str.split(" ")[0]);
    }

    /**
     * 特殊转义字符处理
     * 如果将" 显示成你看到的上面那样就不用转义了。 其实转义应该有一些特殊字符需要转义，有固定替代字符如下：
     * < &lt;
     * > &gt;
     * " &quot;
     * ' &apos;
     * & &amp;
     *
     * @param str
     * @return
     */
    public static String specialXml(String str) {
        // The ampersand is replaced first. Replacing it later would also catch the & of the
        // entities just inserted, turning < into &amp;lt;.
        str = str.replaceAll("&", "&amp;");
        str = str.replaceAll(">", "&gt;");
        str = str.replaceAll("\"", "&quot;");
        str = str.replaceAll("'", "&apos;");
        str = str.replaceAll("<", "&lt;");
        return str;
    }


    /**
     * 获取标签XML字符串
     *
     * @param name
     * @param obj
     * @return
     */
    public static Object getXML(String name, Object obj) {
        // Wraps the value's toString in CDATA, so markup characters need no escaping, and null
        // gives an empty element. The value must not contain ]]>, which ends the CDATA section.
        return "<" + name + "><![CDATA[" + (obj == null ? "" : obj) + "]]></" + name + ">";
    }

    /**
     * 获取标签XML字符串
     *
     * @param name
     * @param obj
     * @return
     */
    public static Object getNoCdXML(String name, Object obj) {
        // Unlike getXML, this inserts the value raw, so the text must already be escaped, for
        // example by specialXml.
        return "<" + name + ">" + (obj == null ? "" : obj) + "</" + name + ">";
    }

    /**
     * 获取标签XML字符串(数字四舍五入)
     *
     * @param name
     * @param obj
     * @return
     */
    public static Object getNumXML(String name, Object obj, int point) {
        String ret = "";
        // A null or zero value gives an empty element rather than 0. Otherwise the value is
        // rounded HALF_UP through round, so 12.345 with point 2 gives <name>12.35</name>. A
        // non-numeric value throws NumberFormatException.
        if (obj != null && Double.parseDouble(obj.toString()) != 0) {
            ret = round(obj, point);
        }
        return "<" + name + ">" + ret + "</" + name + ">";
    }


    /**
     * 拆分列表数据，使其满足sql in 的条件(1000个以内)
     *
     * @param list 数据列表
     */
    public static List splitSqlListData(List<String> list) {

        // Splits the list into consecutive sublists of at most 1000 entries; 2500 items give sizes
        // 1000, 1000 and 500, and an empty list gives an empty result.
        List len = new ArrayList();
        List<String> d = new ArrayList<String>();
        for (int j = 0; j < list.size(); j++) {

            d.add(list.get(j));
            if ((j + 1) % 1000 == 0) {

                len.add(d);
                d = new ArrayList<String>();
            }
        }
        // This check stops an empty trailing chunk from being added when the size is an exact
        // multiple of 1000.
        if (d.size() != 0) {
            len.add(d);
        }
        return len;
    }

    /**
     * 从列表中获取SQL拼接字符串
     *
     * @param list
     * @return
     */
    public static String getSqlDataFromList(List<String> list) {

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            // Builds a comma-separated list of single-quoted literals for an IN clause, with
            // embedded quotes doubled: [a, it's] becomes 'a','it''s'. A null element becomes
            // 'null', because StringBuffer appends the text null.
            sb.append(i == 0 ? "" : ",").append("'").append(quoteSqlLiteral(list.get(i))).append("'");
        }

        return sb.toString();
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal; null is returned
     * as null.
     */
    private static String quoteSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 转义sql值中的特殊字符
     *
     * @param data
     * @return
     */
    public static String tranSqlData(String data) {
        // Escapes LIKE wildcards with bracket syntax and doubles single quotes, so "a_b%" becomes
        // "a[_]b[%]". The [ is handled first, so the brackets added for _ and % are not escaped
        // again. Null input throws.
        data = data.replaceAll("\\[", "\\[\\[]");
        data = data.replaceAll("_", "[_]");
        data = data.replaceAll("%", "[%]");
        data = data.replaceAll("'", "''");
        return data;
    }

    /**
     * 根据{}改写sql语句
     * 如{param:默认值},如果默认值为空或者map中获取的值为空则使用null，不为空则取相应的值
     *
     * @param sql
     * @param param
     * @param data  receives, in order, the value to bind to each ? marker of the returned SQL
     * @return
     */
    @SuppressWarnings("unchecked")
    public static String parseSql(String sql, Map param, List<Object> data) {

        List<String> paramNames = new ArrayList<String>();
        // Matches a brace pair with no nested braces inside, so "{a}{b}" yields two separate
        // markers.
        Pattern pattern = Pattern
                .compile("\\{[^\\}\\{]*\\}");
        Matcher matcher = pattern.matcher(sql);
        StringBuffer result = new StringBuffer();
        String newStr = "";
        while (matcher.find()) {

            String temp = sql.substring(matcher.start() + 1, matcher.end() - 1);
            // Only the text before the first colon is the map key. A default is used only when the
            // split gives exactly two parts, so a default that itself contains a colon is ignored.
            String value[] = temp.split(":");
            paramNames.add(value[0]);
            Object x = param.get(value[0]);
            // If the map holds no non-empty value, a non-blank default is spliced in as literal
            // SQL text. Failing that, a marker inside a quoted literal is dropped. Otherwise the
            // marker becomes ? and null is appended to data.
            if (x == null || x.toString().length() == 0) {
                if (value.length == 2 && StringUtils.isNotBlank(value[1])) {
                    newStr = value[1];
                    matcher.appendReplacement(result, newStr);
                } else if (sql.substring(matcher.end()).matches("^[\\S]*'\\s.*")) {
                    newStr = "";
                    matcher.appendReplacement(result, newStr);
                } else {
                    newStr = "?";
                    matcher.appendReplacement(result, newStr);
                    data.add(null);
                }

            } else {
                // Inside a literal, the value is inlined with quotes doubled, and quoteReplacement
                // stops $ or \ in it from being read as group references. Elsewhere it is bound as
                // ?, so data follows marker order. "where c = {code}" with code 7 gives "where c =
                // ?" and data [7].
                if (sql.substring(matcher.end()).matches("^[\\S]*'\\s.*")) {
                    newStr = quoteSqlLiteral(x.toString());
                    matcher.appendReplacement(result, Matcher.quoteReplacement(newStr));
                } else {
                    newStr = "?";
                    matcher.appendReplacement(result, newStr);
                    data.add(x);
                }
            }
        }
        // appendTail copies the SQL after the last marker; without it the end of the statement
        // would be lost.
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * 获取excel指定row行内容
     *
     * @param cells 单元格数组
     * @param row   行数
     * @return String 单元格内容
     */
    public static String getCell(Cell[] cells, int row) {

        // The row argument indexes the cells array. An index past its end returns "", while a null
        // slot returns null.
        Cell cell = null;
        try {
            cell = cells[row];
        } catch (Exception ex) {
            return "";
        }

        if (cell == null)
            return null;
        String content = null;

        // Date cells are formatted as yyyy-MM-dd through formatDate. Text and other cells return
        // their contents trimmed.
        if (cell.getType() == CellType.DATE) {
            content = (formatDate(((DateCell) cell).getDate(), "yyyy-MM-dd"));
        } else if (cell.getType() == CellType.NUMBER || cell.getType() == CellType.NUMBER_FORMULA) {
            double value = ((NumberCell) cell).getValue();
            // A numeric cell with no fractional part prints without a decimal point, so 3.0 gives
            // "3". Values beyond the int range fail this test and use Double.toString, giving for
            // example "3.0E10".
            if (Math.abs(value - (int) value) == 0)
                content = "" + (int) value;
            else
                content = "" + value;
        } else {
            content = cell.getContents();
            if (content != null)
                content = content.trim();
        }
        return content;
    }

    @SuppressWarnings("unchecked")
    public static String getMapStrBlank(Map map, String key) {
        // A null map, a missing key or a null value gives null here. getMapStrNull gives "" in the
        // same cases.
        String str = null;
        if (map != null && map.get(key) != null) {
            str = map.get(key).toString();
        }
        return str;
    }

    @SuppressWarnings("unchecked")
    public static String getMapStrNull(Map map, String key) {
        String str = "";
        if (map != null && map.get(key) != null) {
            str = map.get(key).toString();
        }
        return str;
    }

    @SuppressWarnings("unchecked")
    public static String getMapDou(Map map, String key) {
        String str = null;
        if (map != null && map.get(key) != null) {
            // Normalizes the value through Double, so "5" becomes "5.0" and "1e3" becomes
            // "1000.0". A non-numeric value throws NumberFormatException.
            str = String.valueOf(Double.parseDouble(map.get(key).toString()));
        }
        return str;
    }


    @SuppressWarnings("unchecked")
    public static List<String> getListStrFromListMap(List<Map> data, String key) {
        List<String> ret = new ArrayList<String>();
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                // Adds one entry per map, with null for a missing key, so the result lines up
                // index for index with data. A null map element throws.
                Object val = data.get(i).get(key);
                ret.add(val == null ? null : val.toString());
            }
        }
        return ret;
    }


    /**
     * 根据字符串获取带数字千分位分的数字字符串
     *
     * @param str
     * @return
     */
    public static String getNumKbPoint(String str) {
        if (str == null) {
            return "";
        }
        if ("".equals(str.trim())) {
            return "";
        }
        // Groups thousands and keeps up to three decimals, so "1000" gives "1,000" and
        // "1234567.891" gives "1,234,567.891". The separator characters come from the default
        // locale's DecimalFormat symbols.
        NumberFormat nf = new DecimalFormat("###,###.###");
        return nf.format(getValNum(str)) + "";
    }

    /**
     * 根据字符串获取数字类型的值
     *
     * @param str
     * @return
     */
    public static Number getValNum(String str) {
        // Returns a Double. Null input throws NullPointerException and non-numeric text throws
        // NumberFormatException, both from parseDouble.
        System.out.println(Double.parseDouble(str));
        return Double.parseDouble(str);
    }


    public static void main(String[] args) {
    }

}
