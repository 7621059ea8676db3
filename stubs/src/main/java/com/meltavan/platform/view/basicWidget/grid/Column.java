// Stand-in for the platform's Column: one column of a grid header; it holds what is set on it.
package com.meltavan.platform.view.basicWidget.grid;

import com.meltavan.platform.view.Widget;

public class Column extends Widget {
	public Column(String name, String label) {
		set("name", name);
		set("label", label);
	}

	public String getName() {
		return (String) get("name");
	}

	public void setLabel(String label) {
		set("label", label);
	}

	public String getLabel() {
		return (String) get("label");
	}

	public void setAccrcol(String accrcol) {
		set("accrcol", accrcol);
	}

	public String getAccrcol() {
		return (String) get("accrcol");
	}

	public void setAccuracy(String accuracy) {
		set("accuracy", accuracy);
	}

	public String getAccuracy() {
		return (String) get("accuracy");
	}

	public void setAlign(String align) {
		set("align", align);
	}

	public String getAlign() {
		return (String) get("align");
	}

	public void setAttr(String attr) {
		set("attr", attr);
	}

	public String getAttr() {
		return (String) get("attr");
	}

	public void setBlank(String blank) {
		set("blank", blank);
	}

	public String getBlank() {
		return (String) get("blank");
	}

	public void setColor(String color) {
		set("color", color);
	}

	public String getColor() {
		return (String) get("color");
	}

	public void setFomula(String fomula) {
		set("fomula", fomula);
	}

	public String getFomula() {
		return (String) get("fomula");
	}

	public void setFormat(String format) {
		set("format", format);
	}

	public String getFormat() {
		return (String) get("format");
	}

	public void setHidden(String hidden) {
		set("hidden", hidden);
	}

	public String getHidden() {
		return (String) get("hidden");
	}

	public void setHj(String hj) {
		set("hj", hj);
	}

	public String getHj() {
		return (String) get("hj");
	}

	public void setIgnore(String ignore) {
		set("ignore", ignore);
	}

	public String getIgnore() {
		return (String) get("ignore");
	}

	public void setLock(String lock) {
		set("lock", lock);
	}

	public String getLock() {
		return (String) get("lock");
	}

	public void setMinwidth(String minwidth) {
		set("minwidth", minwidth);
	}

	public String getMinwidth() {
		return (String) get("minwidth");
	}

	public void setReferWidgets(String referWidgets) {
		set("referWidgets", referWidgets);
	}

	public String getReferWidgets() {
		return (String) get("referWidgets");
	}

	public void setSort(String sort) {
		set("sort", sort);
	}

	public String getSort() {
		return (String) get("sort");
	}

	public void setType(String type) {
		set("type", type);
	}

	public String getType() {
		return (String) get("type");
	}

	public void setUrl(String url) {
		set("url", url);
	}

	public String getUrl() {
		return (String) get("url");
	}

	public void setValidator(String validator) {
		set("validator", validator);
	}

	public String getValidator() {
		return (String) get("validator");
	}

	public void setViid(String viid) {
		set("viid", viid);
	}

	public String getViid() {
		return (String) get("viid");
	}

	public void setWidth(String width) {
		set("width", width);
	}

	public String getWidth() {
		return (String) get("width");
	}

	public void setDefaultValue(String defaultValue) {
		set("defaultValue", defaultValue);
	}

	/** Keeps the fetcher (a ValueInf such as a StaticFetcher or a SelectOptionGetter) that gives the cell's choices on form formId. */
	public void setPersistValueFetcher(String formId, Object fetcher) {
		set("persistValueFetcher", fetcher);
	}
}
