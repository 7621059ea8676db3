// Stand-in for the platform's SimpleKey: getInstance() gives unique numeric keys for new rows; a named
// key (from BusinessKeyMgr) gives the next number of its counter, kept in the table PT_SequenceKeyTable
// (name, currvalue: the last number given out) of its database, zero-padded to its width.
package com.meltavan.platform.keygen;

import java.util.concurrent.atomic.AtomicLong;

import com.meltavan.platform.db.DbSvr;

public class SimpleKey {
	private static final SimpleKey instance = new SimpleKey(null, null, 0);
	private static final AtomicLong seq = new AtomicLong(System.currentTimeMillis() * 1000);
	private final DbSvr db;
	private final String name;
	private final int width;

	SimpleKey(DbSvr db, String name, int width) {
		this.db = db;
		this.name = name;
		this.width = width;
	}

	public static SimpleKey getInstance() {
		return instance;
	}

	public String genKey() {
		if (name == null) {
			return Long.toString(seq.incrementAndGet());
		}
		synchronized (SimpleKey.class) {
			if (db.update("update PT_SequenceKeyTable set currvalue = currvalue + 1 where name = ?", new Object[] { name }) == 0) {
				db.update("insert into PT_SequenceKeyTable (name, currvalue) values (?, 1)", new Object[] { name });
			}
			String n = db.getStringResult("select currvalue from PT_SequenceKeyTable where name = ?", name);
			StringBuilder sb = new StringBuilder(n);
			while (sb.length() < width) {
				sb.insert(0, '0');
			}
			return sb.toString();
		}
	}

	public String genKey(String prefix) {
		return (prefix == null ? "" : prefix) + genKey();
	}
}
