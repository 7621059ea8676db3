/*
 * Serializable bean describing one form or grid field: name, display name, grid column settings,
 * form input style, input limits, default value, lookup settings, owning tab, input size, a null
 * rule and a list of Event objects. Every value is kept as a String, except the event list. The
 * class only stores and returns these values and performs no checks.
 */
package com.meltavan.platform.base.mapping;

import java.io.Serializable;
import java.util.ArrayList;

public class Field implements Serializable {
	/**
	 * Fixed so that serialized instances stay readable as long as this value is unchanged.
	 */
	private static final long serialVersionUID = 662984429906775908L;

	private String name; // 字段名

	private String cnname; // 中文名

	private String gridtype; // 类型:char; decimal;txtnumber;lock;checkbox;date;dict

	/**
	 * Width is held as text; any caller that needs a number must parse it.
	 */
	private String gridwidth; // 宽度

	/**
	 * Held as a String rather than a boolean; no format for it is enforced here.
	 */
	private String gridshow; // 列表是否要显示

	private String gridalign; // 对齐方式

	/**
	 * Precision is also text and must be parsed by whoever uses it as a number.
	 */
	private String gridprecision; // 精度

	private String formtype; // 页面样式:lock;text;textarea;checkbox;dict;date;number;

	private String inputlimit; // 填写限制:first,down,daxieshuzi,xiaoxieshuzi,hanzi,yingwen,ziandshuzi,shuzi,xiaoshu,d
								// +
								// shuzi,fushu,all

	private String defaultvalue; // 默认值

	private String seltable; // sql

	private String refer; // 参照

	private String dbdata;

	private String tabname; // 属于那个tab

	private String size; // 屏引中输入框大小

	/**
	 * Like gridshow, this flag is a String with no format enforced here.
	 */
	private String nonull; // 是否可以为空

	/**
	 * Stays null until setEvent is called, so readers must check for null before iterating.
	 */
	private ArrayList<Event> event = null;

	public String getCnname() {
		return cnname;
	}

	public void setCnname(String cnname) {
		this.cnname = cnname;
	}

	public String getDbdata() {
		return dbdata;
	}

	public void setDbdata(String dbdata) {
		this.dbdata = dbdata;
	}

	/**
	 * Returns the stored list itself, so changes made through it show up in this Field.
	 */
	public ArrayList<Event> getEvent() {
		return event;
	}

	/**
	 * Stores the given list itself; later changes by the caller are visible here.
	 */
	public void setEvent(ArrayList<Event> event) {
		this.event = event;
	}

	public String getFormtype() {
		return formtype;
	}

	public void setFormtype(String formtype) {
		this.formtype = formtype;
	}

	public String getGridalign() {
		return gridalign;
	}

	public void setGridalign(String gridalign) {
		this.gridalign = gridalign;
	}

	public String getGridprecision() {
		return gridprecision;
	}

	public void setGridprecision(String gridprecision) {
		this.gridprecision = gridprecision;
	}

	public String getGridshow() {
		return gridshow;
	}

	public void setGridshow(String gridshow) {
		this.gridshow = gridshow;
	}

	public String getGridtype() {
		return gridtype;
	}

	public void setGridtype(String gridtype) {
		this.gridtype = gridtype;
	}

	public String getGridwidth() {
		return gridwidth;
	}

	public void setGridwidth(String gridwidth) {
		this.gridwidth = gridwidth;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSeltable() {
		return seltable;
	}

	public void setSeltable(String seltable) {
		this.seltable = seltable;
	}

	public String getTabname() {
		return tabname;
	}

	public void setTabname(String tabname) {
		this.tabname = tabname;
	}

	public String getRefer() {
		return refer;
	}

	public void setRefer(String refer) {
		this.refer = refer;
	}

	public String getDefaultvalue() {
		return defaultvalue;
	}

	public void setDefaultvalue(String defaultvalue) {
		this.defaultvalue = defaultvalue;
	}

	public String getNonull() {
		return nonull;
	}

	public void setNonull(String nonull) {
		this.nonull = nonull;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getInputlimit() {
		return inputlimit;
	}

	public void setInputlimit(String inputlimit) {
		this.inputlimit = inputlimit;
	}

}
