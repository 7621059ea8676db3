// Stand-in for the platform's LogService: the operation log; here each entry is printed.
package com.meltavan.platform.system.log;

public class LogService {
	public static void log(String type, String action, String text) {
		System.out.println("[log] " + type + " " + action + " " + text);
	}

	public static void log(String type, String action, String text, String user, String ip, String account) {
		System.out.println("[log] " + type + " " + action + " " + text + " by " + user + "@" + ip + " in " + account);
	}
}
