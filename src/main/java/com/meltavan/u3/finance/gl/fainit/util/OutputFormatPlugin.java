/*
 * Converts loosely typed values to BigDecimal, formats them as dates or grouped numbers, and
 * compares two values within a tolerance. Both doFormat and compare call toBigDecimal and getScale
 * to get a decimal count. The words curr, price and qty map to the currency, price and quantity
 * decimal-length preferences. Any other format text is parsed as the count itself.
 */
package com.meltavan.u3.finance.gl.fainit.util;

import com.meltavan.platform.preference.Prefer;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class OutputFormatPlugin {
    

    /**
     * value转化为BigDecimal类型
     * 
     * @param value
     * @return
     */
    public static BigDecimal toBigDecimal(Object value) {
    	//其他DataType类型转换有待改善
    	BigDecimal big = new BigDecimal(0);
    	try {
			// Types are matched by exact class name, so subclasses and other Number types fall
			// through to the BigDecimal cast. A Double keeps its exact binary value. A null value
			// or a failed cast or parse is swallowed, and the method returns zero.
			if (value.getClass().getName()
					.equals("java.lang.String")) {
				big = new BigDecimal((String) value);
			} else if (value.getClass().getName()
					.equals("java.lang.Double")) {
				big = new BigDecimal(((Double) value).doubleValue());
			} else if (value.getClass().getName().equals(
					"java.lang.Integer")) {
				big = new BigDecimal(((Integer) value).intValue());
			} else if (value.getClass().getName().equals(
					"java.lang.Long")) {
				big = new BigDecimal(((Long) value).longValue());
			} else {
				big = (BigDecimal) value;
			}
			
    	} catch (Exception e) {
		}
		return big;
    }

    /**
     * 根据不同的format得到值的位数
     * 
     * @param format
     * @return
     */
    public static int getScale(String format) {
    	int scale = -1;
    	// A null format throws NullPointerException here. Text other than the three words that is
    	// not an integer throws NumberFormatException from parseInt.
    	if (format.equalsIgnoreCase("curr")) {
    		scale = Integer.parseInt(
					((String) Prefer.get("GL_Param_CurrDecLen")).trim());
		} else if (format.equalsIgnoreCase("price")){
			
			scale = Integer.parseInt(
					((String) Prefer.get("GL_Param_PriceDecLen")).trim());
		} else if (format.equalsIgnoreCase("qty")) {
			
			scale = Integer.parseInt(
					((String) Prefer.get("GL_Param_QtyDecLen")).trim());
		} else {
			//如果给了Format为数字类型，则以给的数字为标准，如： value = 1.64;
			//format = "2"；则result = 1.64;
			scale = Integer.parseInt(format);
		}
		return scale;
    }

    /**
     * 根据约定的format类型，将value转化成format格式的string类型
     * @param value object类型，日期类型为String,其他为BigDecimal
     * @param format string类型。可能的值有（date：日期；curr：金额；qty:数量;price:单价 ;数字：按数字位数）
     * @return format格式的value，或null（null的条件是：value或format为空），或toString（条件是：格式化出错）
     */
    public static String doFormat(Object value, String format) {
        String s = null;
        if (value == null || format == null || format.length() <= 0)
            return s;
        try {
            if (format.equalsIgnoreCase("date")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // A string longer than ten characters is cut to its first ten, such as a timestamp
                // down to yyyy-MM-dd. SimpleDateFormat.format rejects a shorter string with
                // IllegalArgumentException, so the catch returns it unchanged.
                if (value.getClass().getName().equals("java.lang.String") && ((String) value).length() > 10)
                    s = ((String) value).substring(0, 10);
                else
                    s = sdf.format(value.getClass().cast(value));
            } else {
                BigDecimal big = toBigDecimal(value);
                NumberFormat nf = NumberFormat.getInstance();
                nf.setGroupingUsed(true);
                int scale = getScale(format);
                // Minimum and maximum fraction digits are both set to the scale. With format "2",
                // the value 1234.5 prints as 1,234.50 in an English locale; the separators come
                // from the default locale.
                nf.setMinimumFractionDigits(scale);
                nf.setMaximumFractionDigits(scale);
                s = nf.format(big);
            }
        } catch (Exception e) {
            // Any failure, including a format that is not a number, falls back to the value's own
            // toString.
            s = value.toString();
        }
        return s;
    }

    /**
     * 根据format类型，分别进行比较
     * 如果两个值都是null，返回0；value为null，返回-1，old为null，返回1
     * 
     * 根据format的类型，参照register的精度设置进行比较：
     * curr : 金额类型的精度转换（默认 register:GL_Param_CurrDecLen）
     * qty : 数量类型的精度转换（默认 register:GL_Param_QtyDecLen）
     * price : 单价类型的精度转换（默认 register:GL_Param_PriceDecLen）
     * 其它为数字类型：转换成正常的数字比较
     * 
     * @param value object 要比较的值
     * @param old object 要比较的值
     * @param format string 要比较的类型（curr/qty/price），这里的精度会按照register的精度进行比较
     * @return int format为空返回1；如果比较的值在精度允许范围内相等返回0，值变小返回-1，值变大返回1
     */
    public static int compare(Object value, Object old, String format) {
       
    	if (value == null && old != null)
            return -1;
        if (value != null && old == null)
            return 1;
        if (value == null && old == null)
            return 0;
        // Nulls are checked before the format, so two null values return 0 even when the format is
        // empty.
        if (format == null || format.length() <= 0)
            return 1;  
        
        BigDecimal oldBig = toBigDecimal(value);
        BigDecimal newBig = toBigDecimal(old);
        int scale = Math.max(oldBig.scale(), newBig.scale());
        oldBig.setScale(scale);
        newBig.setScale(scale);       

        // The difference is value minus old, so a negative result means value is below old.
        BigDecimal big = toBigDecimal(value).subtract(toBigDecimal(old));
          
        scale = getScale(format);             
        if(scale >= 0){
        	// Raising 0.1 to the scale and truncating to that many places gives one unit of the
        	// last place, which is 0.01 for scale 2. With scale 2, a difference of 0.005 gives 0,
        	// -0.01 gives -1, and exactly 0.01 gives 1, because only the negative side includes
        	// the boundary.
        	BigDecimal error = (new BigDecimal(.1)).pow(scale).setScale(scale, BigDecimal.ROUND_DOWN);
            int index = 0;
            if (big.abs().compareTo(error) < 0) {
            	//对两账平衡
            	index = 0;
            } else if (big.compareTo(error.negate()) <= 0) {
            	//值变小
            	index = -1;
            } else {
            	//值变大
            	index = 1;
            }
            return index;
        }       
        else {
        	// This branch is reached only when the format is a negative number; then any nonzero
        	// difference counts.
        	return big.compareTo(BigDecimal.ZERO);
        }        
    }   
    
}
