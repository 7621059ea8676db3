package com.meltavan.u3.finance.gl.autotrans.model;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses turn their own fields into XML by reflection, using the tags registered in map.
 */
public abstract class BaseXmlObj {

	/**
	 * One map serves every subclass and is keyed by bare field name, so a name maps to the same
	 * tag everywhere. An unregistered field is written with tag "null".
	 */
	public static HashMap map = new HashMap() {
		public synchronized Object put(Object key, Object value) { return super.put(key, value); }
		public synchronized Object get(Object key) { return super.get(key); }
		public synchronized boolean containsKey(Object key) { return super.containsKey(key); }
	};

	/**
	 * 对象转为xml
	 * @return 拼凑的xml
	 */
	public String toXML() {
		StringBuffer xml = new StringBuffer();
		// Only fields declared on the concrete class are written. Inherited ones, including map,
		// are not.
		Field[] fields = this.getClass().getDeclaredFields();
		AccessibleObject.setAccessible(fields,true);

		for(Field field : fields) {

			Class type = field.getType();

			String tag = this.getTag(field.getName());

			Object value = null;
			try {
				value = field.get(this);
			} catch (IllegalArgumentException e) {
				System.out.println("BaseXmlObj.java by devuser,IllegalArgumentException");
			} catch (IllegalAccessException e) {
				System.out.println("BaseXmlObj.java by devuser,IllegalAccessException");
			}

			// A list gives one element per item with no wrapper, e.g. two lines give
			// <entry>…</entry><entry>…</entry>. A null list or item throws.
			if(type.isAssignableFrom(ArrayList.class)) {
				ArrayList<Object> items = (ArrayList<Object>) value;
				for(Object item : items) {
					xml.append("<").append(tag).append(">");
					xml.append(item.toString());
					xml.append("</").append(tag).append(">");
				}
			} else if(Map.class.isAssignableFrom(type)) {
				Map items = (Map) value;
				xml.append("<").append(tag).append(">");

				// Map keys and values must be Strings. Values are escaped as text.
				for (String itemName : (Set<String>) items.keySet()) {
					String itemValue = (String) items.get(itemName);
					xml.append("<item name=\"").append(itemName).append("\">")
					   .append(escape(itemValue)).append("</item>");
				}

				xml.append("</").append(tag).append(">");

			} else {
				xml.append("<").append(tag).append(">");
				// A null field throws here, which is why the subclasses initialise every field.
				// Text is escaped; a nested object's XML and a value already in CDATA are not.
				String text = value.toString();
				xml.append(value instanceof BaseXmlObj || text.startsWith("<![CDATA[") ? text : escape(text));
				xml.append("</").append(tag).append(">");
			}
		}

		return xml.toString();

	}

	@Override
	public String toString() {
		return this.toXML();
	}

	/**
	 * Escapes a text value for an element's content: &amp; first, then &lt; and &gt;.
	 */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	protected String getTag(String fieldName) {
		return (String) map.get(fieldName);
	}

	protected String addCDataTag(String str) {

		//如果已经增加了标记就不增了
		if (str.startsWith("<![CDATA[")) {
			return str;
		} else {
			return new StringBuffer("<![CDATA[")
					.append(str).append("]]>").toString();
		}
	}
}
