// Stand-in for the platform's host, its part and no more: opens the database, fills one bus from the
// command line, creates each plug-in by class name, configures it as the form metadata would, calls
// the event's method on each in turn with one form and the shared bus, and prints what came back
// (the form's records, the answers, the bus and the session).
//   java -cp "target/classes:target/lib/*" [-Ddb.url=...] com.meltavan.platform.Host <event> <Class>[,<Class>...]
//        [-Pname=value ...] [name=value ...] [-- <event> <Class> ... (the next request)]
// Requests after a lone -- are served in turn, each with its own form and bus, in the one session (SessUtil), as
// one user's requests are; in a later request name=^key is the value key that an earlier request returned (the latest).
// A value given as JSON ({...} or [...]) becomes a Map or List; name=@file reads the value from a file.
// -M<name>=<Class> mounts a new Class, described as <name>, into each plug-in that is an ExtendPoint
// (-M<parent>/<name>=<Class> into the one mounted as <parent>, given before or after it), in the order given;
// -P<name>/<key>=value configures the one mounted as <name>, and -P settings go only to plug-ins that take them (ValueInf).
// -U<file> uploads a file: a copy of it goes on the bus value fileupload (file name -> File), as the page's upload does;
// -U<widget>=<file> puts it on the bus value of that upload widget instead.
// The bus value pt_formid, as the page sends it, is also the form's id.
// A plug-in's getHead()/getDetail() after the event, the template data the print engine reads, print as head:/detail: lines.
// Events: create, submit, options, refer, result, before-each, before-action, before-query, tree, init.
// result runs the IDoResult on the rows of the SQL id in the bus value sqlid (the form's query), or else on the bus value rows.
package com.meltavan.platform;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.meltavan.platform.bill.IBeforeAction;
import com.meltavan.platform.bill.IBeforeEach;
import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.db.TransactionPlugin;
import com.meltavan.platform.query.IBeforeQuery;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.u3.U3ModualInitialization;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.GridReferGetter;
import com.meltavan.platform.view.basicWidget.fetcher.ReferFetcher;
import com.meltavan.platform.view.basicWidget.fetcher.SelectOptionGetter;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.basicWidget.tree.AbstractTreeFetcher;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

public class Host {
	/** What one run left: the form's records, the bus, the answers of the plug-ins and any error. */
	public static class Result {
		public final AbstractForm form = new AbstractForm();
		public final DataMsgBus bus = new DataMsgBus();
		public final List<Object> answers = new ArrayList<Object>();
		/** The template data the print engine reads from a plug-in after the event: "head"/"detail" -> its rows. */
		public final Map<String, Object> printData = new LinkedHashMap<String, Object>();
		public Throwable error;
	}

	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("usage: Host <event> <PluginClass>[,<PluginClass>...] [-Pname=value ...] [name=value ...] [-- <event> ...]");
			System.exit(2);
		}
		// several requests, each after a lone --, are served one after the other in the one session and database;
		// name=^key sends back the value key of the return values of the earlier requests (the latest), as the page does
		// with what it received (e.g. a print session)
		Map<Object, Object> received = new java.util.HashMap<Object, Object>();
		for (int from = 0, i = 0; i <= args.length; i++) {
			if (i == args.length || "--".equals(args[i])) {
				String[] request = java.util.Arrays.copyOfRange(args, from, i);
				for (int k = 2; k < request.length; k++) {
					int eq = request[k].indexOf("=^");
					if (eq > 0 && !request[k].startsWith("-") && received.containsKey(request[k].substring(eq + 2))) {
						request[k] = request[k].substring(0, eq + 1) + received.get(request[k].substring(eq + 2));
					}
				}
				if (from > 0 || i < args.length) {
					System.out.println("request: " + String.join(" ", java.util.Arrays.copyOfRange(request, 0, Math.min(2, request.length))));
				}
				Result r = run(request);
				print(r);
				if (r.form.getReturn() instanceof Map) {
					received.putAll((Map<?, ?>) r.form.getReturn());
				}
				from = i + 1;
			}
		}
	}

	private static void print(Result r) {
		for (String line : r.form.getRecords()) {
			System.out.println("form: " + line);
		}
		for (Object a : r.answers) {
			System.out.println("answer: " + a);
		}
		for (Map.Entry<String, Object> e : r.printData.entrySet()) {
			for (Object row : e.getValue() instanceof List ? (List<?>) e.getValue() : java.util.Collections.singletonList(e.getValue())) {
				System.out.println(e.getKey() + ": " + row);
			}
		}
		for (Map.Entry<String, Object> e : r.bus.entrySet()) {
			System.out.println("bus: " + e.getKey() + " = " + e.getValue());
		}
		for (java.util.Enumeration<?> names = SessUtil.getSession().getAttributeNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			System.out.println("session: " + name + " = " + SessUtil.getAttribute(name));
		}
		if (r.error != null) {
			System.out.println("error: " + r.error);
			for (Throwable c = r.error.getCause(); c != null; c = c.getCause()) {
				System.out.println("  caused by: " + c);
			}
			System.exit(1);
		}
	}

	public static Result run(String... args) {
		Result r = new Result();
		r.bus.setForm(r.form);
		Map<String, String> settings = new LinkedHashMap<String, String>();
		List<String[]> mounts = new ArrayList<String[]>();
		try {
			for (int i = 2; i < args.length; i++) {
				int eq = args[i].indexOf('=');
				if (args[i].startsWith("-U")) {
					upload(r.bus, eq > 2 ? args[i].substring(2, eq) : "fileupload", new java.io.File(args[i].substring(eq > 2 ? eq + 1 : 2)));
				} else if (args[i].startsWith("-M") && eq > 2) {
					mounts.add(new String[] { args[i].substring(2, eq), args[i].substring(eq + 1) });
				} else if (args[i].startsWith("-P") && eq > 2) {
					settings.put(args[i].substring(2, eq), text(args[i].substring(eq + 1)));
				} else if (eq > 0) {
					r.bus.put(args[i].substring(0, eq), value(text(args[i].substring(eq + 1))));
				} else {
					throw new IllegalArgumentException("not name=value: " + args[i]);
				}
			}
			if (r.bus.getString("pt_formid") != null) {
				r.form.setId(r.bus.getString("pt_formid"));
			}
			DbSvr.getDbService(null).getConnection();
			for (String className : args[1].split(",")) {
				Object plugin = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
				configure(plugin, "", settings);
				if (plugin instanceof ExtendPoint) {
					mount((ExtendPoint) plugin, mounts, settings);
				}
				DbSvr db = DbSvr.getDbService(null);
				boolean tx = plugin instanceof TransactionPlugin;
				if (tx) {
					db.beginTransaction();
				}
				try {
					Object answer = call(args[0], plugin, r);
					for (java.lang.reflect.Method get : plugin.getClass().getMethods()) {
						if (get.getParameterCount() == 0 && (get.getName().equals("getHead") || get.getName().equals("getDetail"))) {
							r.printData.put(get.getName().substring(3).toLowerCase(), get.invoke(plugin));
						}
					}
					if (tx) {
						db.commit();
					}
					if (answer != null) {
						r.answers.add(answer);
					}
					if (Boolean.FALSE.equals(answer) || plugin instanceof Plugin && ((Plugin) plugin).isSkipNext()) {
						break;
					}
				} catch (RuntimeException e) {
					if (tx) {
						db.rollback();
					}
					throw e;
				}
			}
		} catch (Throwable e) {
			r.error = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
		}
		return r;
	}

	/** An uploaded file: copied into an upload folder (the plug-in may delete it) and put under its name on the upload widget's value. */
	private static void upload(DataMsgBus bus, String widget, java.io.File file) throws java.io.IOException {
		java.io.File copy = new java.io.File(Files.createTempDirectory("upload").toFile(), file.getName());
		Files.copy(file.toPath(), copy.toPath());
		if (bus.get(widget) == null) {
			bus.put(widget, new LinkedHashMap<String, Object>());
		}
		((Map<String, Object>) bus.get(widget)).put(file.getName(), copy);
	}

	/** Gives a plug-in the settings named <path>/<key> (a top plug-in: those without a path). */
	private static void configure(Object plugin, String path, Map<String, String> settings) {
		for (Map.Entry<String, String> s : settings.entrySet()) {
			int slash = s.getKey().lastIndexOf('/');
			if ((slash < 0 ? "" : s.getKey().substring(0, slash)).equals(path) && plugin instanceof ValueInf) {
				((ValueInf) plugin).setValue(s.getKey().substring(slash + 1), s.getValue());
			}
		}
	}

	/** Creates, describes, configures and mounts the -M plug-ins, as the form metadata would. */
	private static void mount(ExtendPoint top, List<String[]> mounts, Map<String, String> settings) throws Exception {
		Map<String, Object> mounted = new LinkedHashMap<String, Object>();
		mounts.sort(java.util.Comparator.comparingInt(m -> m[0].split("/").length)); // a parent before what is mounted into it
		for (String[] m : mounts) {
			int slash = m[0].lastIndexOf('/');
			Object sub = Class.forName(m[1].trim()).getDeclaredConstructor().newInstance();
			if (sub instanceof Plugin) {
				((Plugin) sub).setDesp(m[0].substring(slash + 1));
			}
			configure(sub, m[0], settings);
			((ExtendPoint) (slash < 0 ? top : mounted.get(m[0].substring(0, slash)))).mountPlugin(sub);
			mounted.put(m[0], sub);
		}
	}

	private static Object call(String event, Object plugin, Result r) {
		DataMsgBus bus = r.bus;
		switch (event) {
		case "create":
			((FormCreateListener) plugin).onFormCreate(r.form, bus);
			return null;
		case "submit":
			((SubmitListener) plugin).doSubmitAction(r.form, bus);
			return null;
		case "options":
			return ((SelectOptionGetter) plugin).getOptions(bus);
		case "refer":
			if (plugin instanceof ReferFetcher) {
				return ((ReferFetcher) plugin).getListItems(r.form, bus, bus.getString("value"));
			}
			GridCommand cmd = new GridCommand(bus.getString("grid"));
			Object content = ((GridReferGetter) plugin).getReferContent(cmd, bus);
			r.form.sendCommand(cmd);
			return content;
		case "result":
			// the rows of the form's query: the SQL id in the bus value sqlid run with the bus, or else the bus value rows
			SqlInfo query = bus.get("sqlid") == null ? null : SqlInfo.createWithId(bus.getString("sqlid"));
			List<Map> rows = query == null ? (List<Map>) bus.get("rows") : DbSvr.getDbService(null).executeQuery(query.getEso(bus));
			return ((IDoResult) plugin).doResult(bus, query, rows);
		case "before-each":
			return ((IBeforeEach) plugin).doBeforeEach(bus, (Map) bus.get("row"));
		case "before-action":
			return ((IBeforeAction) plugin).doBeforeAction(bus);
		case "before-query":
			return ((IBeforeQuery) plugin).doBeforeQuery(new SqlInfo(bus.getString("sql")), bus).getEso(bus);
		case "tree":
			return ((AbstractTreeFetcher) plugin).getNodes(bus, bus.getString("id"));
		case "init":
			U3ModualInitialization m = (U3ModualInitialization) plugin;
			return m.getModual() + " initialized=" + m.initialized() + " finished=" + m.isFinished();
		default:
			throw new IllegalArgumentException("unknown event: " + event);
		}
	}

	private static String text(String v) throws java.io.IOException {
		return v.startsWith("@") ? new String(Files.readAllBytes(Paths.get(v.substring(1))), StandardCharsets.UTF_8) : v;
	}

	private static Object value(String v) {
		String t = v.trim();
		if (t.startsWith("{")) {
			return new JSONObject(t).toMap();
		}
		if (t.startsWith("[")) {
			return new JSONArray(t).toList();
		}
		return v;
	}
}
