package com.meltavan.u3Voucher.util;

import com.meltavan.u3Common.busutil.MsgException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * <b>类名</b>： CollectionUtil<br>
 * <b>概要说明</b>：集合取值工具类<br>
 */
public class CollectionUtil {
	
	/**
	 * String input to getNumber is scaled to 9 decimals, half up, so "1.2345678905" becomes
	 * 1.234567891.
	 */
	private static int PRECISION = 9;
	private static RoundingMode ROUNDMODE = RoundingMode.HALF_UP;

	/**
	 * 取得对应key的对象返回，本方法为了简化对应的map.get后面不断出现的强制转换过程的写法，
	 * 作为返回类型的T类型在你接受的时候会强制转换的，所以请在接受的时候就进行对应的类型接受
	 * 
	 * @param <T>
	 *            返回的对象需要转换的类型
	 * @param map
	 *            需要查找的map对象
	 * @param key
	 *            需要查找的map的key
	 * @return 如果找到值为null，或者直接类型强制转换
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getValue(Map map, Object key) {
		Object o = map.get(key);
		if (o == null) {
			return null;
		} else {
			// The cast is unchecked, so a type mismatch shows up as ClassCastException at the
			// caller's assignment, not here.
			return (T) o;
		}
	}

	/**
	 * 本方法是为了处理获取一个可能为null的List对象的，注意的是如果你的默认值不为null，
	 * 那么在返回被真正设置的值时一定要将本方法会回的值重新设置到原来的地方，不然设置的值还是为空，
	 * 
	 * @param <E>
	 *            默认的List的类型
	 * @param map
	 *            需要查询的map
	 * @param key
	 *            需要查询的map的key
	 * @param defaultList
	 *            当指定key的值为null或者其他时候,具体参见下：<li>
	 *            当指定的值非法，则返回这个指定的默认对象
	 */
	@SuppressWarnings("unchecked")
	public static <E> List<E> getList(Map map, Object key, List<E> defaultList) {
		Object o = map.get(key);
		if (o == null) {
			return defaultList;
		} else if (o instanceof List) {
			// This returns the map's own list, so changes to it show in the map. A returned
			// default is not stored back.
			return (List<E>) o;
		} else {
			return defaultList;
		}
	}

	/**
	 * 本方法是为了处理可能为null的Map对象
	 * 
	 * @param <K>
	 *            设置的类型的K
	 * @param <V>
	 *            设置的类型的V
	 * @param list
	 *            需要获取map的容器
	 * @param index
	 *            容器中的位置
	 * @param defaultMap
	 *            当指定key的值为null或者其他时候,具体参见下：<li>
	 *            当指定的值非法，则返回这个指定的默认对象
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> getMap(List list, int index, Map<K, V> defaultMap) {
		// The index must be in range, since list.get throws otherwise.
		Object o = list.get(index);
		if (o == null) {
			return defaultMap;
		} else if (o instanceof Map) {
			return (Map<K, V>) o;
		} else {
			return defaultMap;
		}
	}

	/**
	 * 本方法是为了处理可能为null的Map对象
	 * 
	 * @param <K>
	 *            设置的类型的K
	 * @param <V>
	 *            设置的类型的V
	 * @param map
	 *            需要获取map的容器
	 * @param key
	 *            容器中的键
	 * @param defaultMap
	 *            当指定key的值为null或者其他时候,具体参见下：<li>
	 *            当指定的值非法，则返回这个指定的默认对象
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> getMap(Map map, Object key, Map<K, V> defaultMap) {
		Object o = map.get(key);
		if (o == null) {
			return defaultMap;
		} else if (o instanceof Map) {
			return (Map<K, V>) o;
		} else {
			return defaultMap;
		}
	}

	/**
	 * 根据key从map中获取相应的String，但是如果值为空将直接返回null，而不是“null”
	 * 所以本方法可作为从map中获取String的小工具使用
	 * 
	 * @param map
	 *            需要查询的map
	 * @param key
	 *            需要查询的map的key
	 * @return 返回需要的字符串
	 */
	public static String getString(Map map, Object key) {
		Object o = map.get(key);
		if (o == null) {
			return null;
		} else if (o instanceof String) {
			return (String) o;
		} else {
			// Other types use toString, so a BigDecimal 10.50 gives "10.50".
			return o.toString();
		}
	}

	public static Date getDate(Map map, Object key) {
		Object o = map.get(key);
		if (o == null) {
			return null;
		} else if (o instanceof java.util.Date) {
			return (Date) o;
		} else {
			// Values that are not Dates, date strings included, give null and are not parsed.
			return null;
		}
	}

	/**
	 * 将map中的key作为一个number提取出来
	 * 
	 * @param map 需要查询的map
	 * @param key 需要查询的key 
	 * @return Number类型的对象；
	 */
	public static Number getNumber(Map map, Object key) {
		Object o = map.get(key);
		if (o == null) {
			// A missing value counts as zero, so absent and 0 cannot be told apart.
			return 0;
		} else if (o instanceof Number) {
			// Numbers come back as they are, with no rescaling, unlike strings.
			return (Number) o;
		} else {
			try {
				if (o instanceof String) {
					return new BigDecimal((String) o).setScale(PRECISION, ROUNDMODE);
				} else if (o instanceof char[]) {
					return new BigDecimal((char[]) o).setScale(PRECISION, ROUNDMODE);
				}
			} catch (NumberFormatException e) {
				// Only a malformed String or char[] throws. Any other type falls through to zero.
				throw new MsgException("输入的值不是有效的数字！");
			}
			return 0;
		}
	}

}
