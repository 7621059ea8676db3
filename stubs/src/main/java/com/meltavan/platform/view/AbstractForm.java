// Stand-in for the platform's AbstractForm: the page that a plug-in answers. Here it records, in order,
// each widget update, local data, layout, command, message, script and return value, for the start
// command to print (and tests to read); widgets put on it are kept by name.
package com.meltavan.platform.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.meltavan.platform.metadata.service.MetaDataUtil;
import com.meltavan.platform.view.basicWidget.grid.Column;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import com.meltavan.platform.view.command.JsCommand;

public class AbstractForm {
	private final List<String> records = new ArrayList<String>();
	private final Map<String, Object> values = new HashMap<String, Object>();
	private final Map<String, Object> widgets = new HashMap<String, Object>();
	private String id = "form";
	private Object returnValue;

	private void record(String what) {
		records.add(what);
	}

	public List<String> getRecords() {
		return records;
	}

	/** The last value put on a widget (updateWidgetValue, updateWidgetLocalData or a returned value). */
	public Object getWidgetValue(String name) {
		return values.get(name);
	}

	public Object getReturn() {
		return returnValue;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBusCode() {
		return id;
	}

	public String getString(String name) {
		Object v = values.get(name);
		return v == null ? null : v.toString();
	}

	public void updateWidgetValue(String name, Object value) {
		values.put(name, value);
		record("value " + name + " = " + value);
	}

	public void updateWidgetValue(String name, Object value, DataMsgBus bus) {
		updateWidgetValue(name, value);
	}

	public void updateWidgetLocalData(String name, Object data) {
		values.put(name, data);
		record("data " + name + " = " + data);
	}

	public void updateBasicWidget(String name, Object widget, DataMsgBus bus) {
		widgets.put(name, widget);
		record("widget " + name + " = " + widget);
	}

	public void updateLayout(String name, Object layout, DataMsgBus bus) {
		widgets.put(name, layout);
		record("layout " + name + " = " + layout);
	}

	/** A widget put on the form, or else a grid whose columns are the metadata's widgets of that name (PT_LayoutWidget). */
	public Object getClonedWidget(String name) {
		Object w = widgets.get(name);
		if (w == null) {
			Grid g = new Grid();
			g.setName(name);
			for (Object o : MetaDataUtil.getLayoutWidgetByBusCode(getBusCode(), name)) {
				Map col = (Map) o;
				g.getHeader().addColumn(new Column((String) col.get("WidgetId"), (String) col.get("cDisplayName")));
			}
			w = g;
		}
		return w;
	}

	public MatrixCmd getMatrixCmd(String gridName, DataMsgBus bus) {
		return new MatrixCmd(this, gridName);
	}

	public void sendCommand(JsCommand command) {
		record("command " + command.getScriptContent());
	}

	public void executeJs(String script) {
		record("js " + script);
	}

	public void sendMessage(Object message) {
		record("message " + message);
	}

	public void setReturn(Object value) {
		returnValue = value;
		record("return " + value);
	}

	public void setFormTitle(String title) {
		record("title " + title);
	}

	public void setStateToShow(String state) {
		record("state " + state);
	}

	public void storeIntoPageBus(String name, Object value) {
		values.put(name, value);
		record("pageBus " + name + " = " + value);
	}

	public void hideWidget(String name) {
		record("hide " + name);
	}

	public void showWidget(String name) {
		record("show " + name);
	}

	public void disableWidget(String name, boolean disabled) {
		record("disable " + name + " = " + disabled);
	}

	public void changeValidator(String name, boolean required, String validator) {
		record("validator " + name + " = " + required + " " + validator);
	}

	public void addEventToPageWidget(String name, String event, String script) {
		record("event " + name + "." + event + " = " + script);
	}

	void flushMatrix(String gridName, Object columns) {
		record("matrix " + gridName + " = " + columns);
	}
}
