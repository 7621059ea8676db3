// Stand-in for the platform's SqlMgr: the SQL definitions by id, read from the project's
// src/main/resources/sql/<prefix>.xml files (<sqls><sql id="N">text</sql></sqls>), id "<prefix>.N"
// (N may hold dots when no file is named after the longer prefix).
package com.meltavan.platform.db;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SqlMgr {
	private static final Map<String, Map<String, String>> files = new HashMap<String, Map<String, String>>();

	public static synchronized String getSql(String id) {
		int dot = id.lastIndexOf('.');
		if (dot < 0) {
			throw new IllegalArgumentException("SQL id without a prefix: " + id);
		}
		if (SqlMgr.class.getResource("/sql/" + id.substring(0, dot) + ".xml") == null && id.indexOf('.') < dot) {
			dot = id.indexOf('.'); // an id that holds dots itself ("<prefix>.a.b") is read from <prefix>.xml
		}
		String prefix = id.substring(0, dot);
		Map<String, String> sqls = files.get(prefix);
		if (sqls == null) {
			sqls = new HashMap<String, String>();
			InputStream in = SqlMgr.class.getResourceAsStream("/sql/" + prefix + ".xml");
			if (in != null) {
				try {
					Document doc = new SAXReader().read(in);
					for (Iterator<?> it = doc.getRootElement().elementIterator("sql"); it.hasNext();) {
						Element e = (Element) it.next();
						sqls.put(e.attributeValue("id"), e.getText().trim());
					}
				} catch (Exception e) {
					throw new IllegalStateException("cannot read sql/" + prefix + ".xml", e);
				}
			}
			files.put(prefix, sqls);
		}
		String sql = sqls.get(id.substring(dot + 1));
		if (sql == null) {
			throw new IllegalArgumentException("no SQL with id " + id);
		}
		return sql;
	}
}
