/*
 * Serializable bean describing one table mapping. It holds the table name and display name, a
 * filter clause, a page size, ordering settings and the names of the key, GUID, time and status
 * fields. It also holds tree settings, script texts, a submit check, and lists of Item, Tab, Field
 * and Relating children. Every reference field starts null and pagesize starts at 0. The class
 * performs no checks, so callers must handle unset values.
 */
package com.meltavan.platform.base.mapping;

import java.io.Serializable;
import java.util.ArrayList;

public class Table implements Serializable {
	private static final long serialVersionUID = 9195865647740993496L;

	private String name = null;

	private String cnname = null; // 中文名

	private String whereitem = null;

	/**
	 * An int, so "not set" reads as 0 rather than null; callers cannot tell an unset page size
	 * from an explicit 0.
	 */
	private int pagesize;

	private String orderfield = null;

	/**
	 * Kept apart from orderfield and stored as free text; no allowed values are checked here.
	 */
	private String orderflag = null;

	private String fieldkey = null;

	private String ralfield = null;

	private String ywclass = null;

	private String guidfield = null;

	private String timefield = null;

	private String statusfield = null;

	private String forbid = null; // 禁止字段

	private String edit = null; // 编辑

	/**
	 * The six tree-prefixed values are set independently, so any subset of them may be null.
	 */
	private String treetable = null;
	private String treeguid = null;
	private String treename = null;
	private String treeparentfield = null;
	private String treewhereitem = null;
	private String treeorderfield = null;

	private String relatreefield = null; // 相关树字段 

	/**
	 * Scripts and the submit check are stored only as text; nothing in this class runs them.
	 */
	private String initscript = null;

	private String savescript = null;

	private String submitcheck = null;

	/**
	 * Each of the four child lists stays null until its setter is called.
	 */
	private ArrayList<Item> item = null;

	private ArrayList<Tab> tab = null;

	private ArrayList<Field> field = null;

	private ArrayList<Relating> relating = null;

	public String getCnname() {
		return cnname;
	}

	public void setCnname(String cnname) {
		this.cnname = cnname;
	}

	/**
	 * Returns the stored list itself; edits to it change this Table's field list.
	 */
	public ArrayList<Field> getField() {
		return field;
	}

	public void setField(ArrayList<Field> field) {
		this.field = field;
	}

	public String getFieldkey() {
		return fieldkey;
	}

	public void setFieldkey(String fieldkey) {
		this.fieldkey = fieldkey;
	}

	public String getGuidfield() {
		return guidfield;
	}

	public void setGuidfield(String guidfield) {
		this.guidfield = guidfield;
	}

	public String getInitscript() {
		return initscript;
	}

	public void setInitscript(String initscript) {
		this.initscript = initscript;
	}

	public ArrayList<Item> getItem() {
		return item;
	}

	public void setItem(ArrayList<Item> item) {
		this.item = item;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOrderfield() {
		return orderfield;
	}

	public void setOrderfield(String orderfield) {
		this.orderfield = orderfield;
	}

	public String getOrderflag() {
		return orderflag;
	}

	public void setOrderflag(String orderflag) {
		this.orderflag = orderflag;
	}

	/**
	 * Returns 0 when setPagesize was never called.
	 */
	public int getPagesize() {
		return pagesize;
	}

	public void setPagesize(int pagesize) {
		this.pagesize = pagesize;
	}

	public String getRalfield() {
		return ralfield;
	}

	public void setRalfield(String ralfield) {
		this.ralfield = ralfield;
	}

	public ArrayList<Relating> getRelating() {
		return relating;
	}

	public void setRelating(ArrayList<Relating> relating) {
		this.relating = relating;
	}

	public String getStatusfield() {
		return statusfield;
	}

	public void setStatusfield(String statusfield) {
		this.statusfield = statusfield;
	}

	public String getSubmitcheck() {
		return submitcheck;
	}

	public void setSubmitcheck(String submitcheck) {
		this.submitcheck = submitcheck;
	}

	public ArrayList<Tab> getTab() {
		return tab;
	}

	public void setTab(ArrayList<Tab> tab) {
		this.tab = tab;
	}

	public String getTimefield() {
		return timefield;
	}

	public void setTimefield(String timefield) {
		this.timefield = timefield;
	}

	public String getWhereitem() {
		return whereitem;
	}

	public void setWhereitem(String whereitem) {
		this.whereitem = whereitem;
	}

	public String getYwclass() {
		return ywclass;
	}

	public void setYwclass(String ywclass) {
		this.ywclass = ywclass;
	}

	public String getSavescript() {
		return savescript;
	}

	public void setSavescript(String savescript) {
		this.savescript = savescript;
	}

	public String getRelatreefield() {
		return relatreefield;
	}

	public void setRelatreefield(String relatreefield) {
		this.relatreefield = relatreefield;
	}

	public String getTreeguid() {
		return treeguid;
	}

	public void setTreeguid(String treeguid) {
		this.treeguid = treeguid;
	}

	public String getTreename() {
		return treename;
	}

	public void setTreename(String treename) {
		this.treename = treename;
	}

	public String getTreetable() {
		return treetable;
	}

	public void setTreetable(String treetable) {
		this.treetable = treetable;
	}

	public String getTreeparentfield() {
		return treeparentfield;
	}

	public void setTreeparentfield(String treeparentfield) {
		this.treeparentfield = treeparentfield;
	}

	public String getTreewhereitem() {
		return treewhereitem;
	}

	public void setTreewhereitem(String treewhereitem) {
		this.treewhereitem = treewhereitem;
	}

	public String getTreeorderfield() {
		return treeorderfield;
	}

	public void setTreeorderfield(String treeorderfield) {
		this.treeorderfield = treeorderfield;
	}

	public String getForbid() {
		return forbid;
	}

	public void setForbid(String forbid) {
		this.forbid = forbid;
	}

	public String getEdit() {
		return edit;
	}

	public void setEdit(String edit) {
		this.edit = edit;
	}

}
