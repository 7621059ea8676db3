// Stand-in for the platform's DataMsgBus: the message bus of one request, a map of the page's values
// (the start command fills it from name=value pairs). send puts a value for the page; control values
// travel under pt_control_* names (pt_control_action is the current action); getInSession reads the session.
package com.meltavan.platform.view;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.meltavan.platform.util.SessUtil;

public class DataMsgBus extends LinkedHashMap<String, Object> {
	private static final ThreadLocal<DataMsgBus> current = new ThreadLocal<DataMsgBus>();
	private transient AbstractForm form;

	public DataMsgBus() {
		current.set(this);
	}

	public static DataMsgBus getCurrBus() {
		return current.get();
	}

	public AbstractForm getForm() {
		return form;
	}

	public void setForm(AbstractForm form) {
		this.form = form;
	}

	public Object getValue(String key) {
		return get(key);
	}

	public String getString(String key) {
		Object v = get(key);
		return v == null ? null : v.toString();
	}

	public List getList(String key) {
		return (List) get(key);
	}

	public Map getMapObject(String key) {
		return (Map) get(key);
	}

	public Integer getInteger(String key) {
		Object v = get(key);
		return v == null || "".equals(v) ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
	}

	public Boolean getBoolean(String key, boolean defaultValue) {
		Object v = get(key);
		return v == null || "".equals(v) ? defaultValue : Boolean.valueOf(v.toString().trim().equals("1") || Boolean.parseBoolean(v.toString().trim()));
	}

	public Date getDate(String key) {
		Object v = get(key);
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		return java.sql.Date.valueOf(v.toString().trim().substring(0, 10));
	}

	public boolean contain(String key) {
		return containsKey(key);
	}

	public void send(String key, Object value) {
		put(key, value);
	}

	public void sendout(Map values) {
		putAll(values);
	}

	public Object getControlInfo(String key) {
		return get(key);
	}

	public void setControlInfo(String key, Object value) {
		put(key, value);
	}

	public String getCurrentAction() {
		return getString("pt_control_action");
	}

	public boolean isAction(String action) {
		return action != null && action.equals(getCurrentAction());
	}

	public void setNewAction(String action) {
		put("pt_control_action", action);
	}

	/** The values the page submitted: the bus itself. */
	public Map getParamValues() {
		return this;
	}

	public void storeMyData(String key, Object data) {
		put(key, data);
		if (form != null) {
			form.updateWidgetLocalData(key, data);
		}
	}

	public Object getInSession(String key) {
		return SessUtil.getAttribute(key);
	}

	public void log(Object message) {
		System.out.println("[bus log] " + message);
	}
}
