/*
 * Builds, shows and stores a per-form configuration grid whose rows are items and whose columns
 * are attributes such as visibility, summing, collection, grade, sort and lock, kept in
 * CM_FormatConfig. setValue fills the string fields with "guid:value;guid:value" lists, and those
 * fields decide which columns exist. doProcess, run on form creation and on each submit, parses
 * the lists into an attribute-to-item map and normalizes it. It then rebuilds the toolbar and grid
 * events and branches on the bus "action" value to save, reset to defaults, redraw or load the
 * rows. The session attributes "formatList" (last loaded rows) and "fcClassGUID" (current class
 * GUID) carry state between those requests. The generated client scripts read the "fixParam"
 * widget, which doProcess fills, to keep locked cells read-only.
 */
package com.meltavan.u3.business.ia.iareport.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.metadata.service.MetaDataUtil;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.Layout;
import com.meltavan.platform.view.basicWidget.FlatButton;
import com.meltavan.platform.view.basicWidget.fetcher.StaticFetcher;
import com.meltavan.platform.view.basicWidget.grid.Column;
import com.meltavan.platform.view.basicWidget.grid.Event;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.basicWidget.grid.Header;
import com.meltavan.platform.view.layout.TableLayout;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.platform.view.toolbar.PlainToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class IaFormatConfigPlugin extends SqlPlugin implements SubmitListener,
		FormCreateListener {

	// gridName Grid组件的唯一标识
	private String gridName = "list";

	//项目属性和项目列表
	private String items = null;
	
	// 显示属性
	private String visible = null;

	// 过滤属性
	private String filter = null;

	// 汇总属性方式
	private String collect = null;
	
	// 显示级次
	private String grade = null;

	// 显示合计
	private String sum = null;

	// 显示合计的sql语句的id
	private String sum_sqlid = null;

	// 显示对齐方式
	private String align = null;

	// 允许选择
	private String select = null;

	// 分组小计的语法
	private String subtotal = null;

	//显示名称
	private String vitems = null;
	
	//固定
	private String fix = null;
	
	//固定参数
	private String fixParam = null;
	
	//锁定
	private String lock = null;
	
	//排序
	private String sort = null;
	
	// 锁定的sql语句
	private SqlInfo lockInfo = null;
	
	//显示小计
	private String xj = null;
	
	// 数据库存储类型sqlid
	private String sqlid = null;

	// 表格事件对象
	private Event event = new Event();

	// 点击一行时调用的onrowSelect方法名：如果setvalue中有传入该参数， 就执行传递进来的方法名
	private String onRowSelectFunctionName;

	//编辑一个单元格时调用的onEditCell方法名：如果setvalue中有传入该参数， 就执行传递进来的方法名
	private String onEditCellFunctionName = null;

	// 数据实际存储的gridName
	private String linkGridName = null;

	/**
	 * Optional client expressions for the four move buttons; setValue ignores blank values, so
	 * null here selects the built-in move scripts.
	 */
	private String btFirstFunName = null;
	private String btPrevFunName = null;
	private String btNextFunName = null;
	private String btLastFunName = null;
	
	/**
	 * 提交监听事件
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// The class GUID is copied from the session into the bus before processing, so the loading
		// and saving steps that read cClassGUID see the class chosen on the earlier request.
		if(SessUtil.getAttribute("fcClassGUID") !=null ){
			bus.send("cClassGUID", SessUtil.getAttribute("fcClassGUID"));
		}
		doProcess(form, bus);
	}

	/**
	 * 事件的的初始化
	 */
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		// The form is processed first, then every bus entry is pushed into the widget of the same
		// name, which needs DataMsgBus to be usable as a Map.
		doProcess(form, bus);
		updateForm(form, bus);
	}
	
	/**
	 * 业务处理函数
	 * 
	 * @param form
	 * @param bus
	 */
	public void doProcess(AbstractForm form, DataMsgBus bus) {
		// 获取要显示的列
		List columns = getColumnsAttr();
		// 处理要配置的属性
		List listItems = new ArrayList();
		// Returns null when no items are configured; otherwise listItems is filled with [guid,
		// name] pairs in configuration order.
		Map columnMap = createColunmsMap(form, bus, columns, listItems);
		// 处理属性值
		doPerfectColunmsMap(columnMap);
		// 处理布局和表格事件
		addEvent();
		// 添加底部的工具栏
		updateToolbar(form, bus);
		
        // 保存时，将Grid中的内容保存到格式化数据库
		if (bus.getValue("action") != null
				&& bus.getValue("action").equals("save")) {
			// When the client sent no grid rows, rows are rebuilt: stored rows are kept in
			// database order for items still configured, then new items are appended. With nothing
			// stored, a visibility of "2" is changed to "1" first.
			if (bus.getList(gridName) == null) {
				List dbList = getDbService().getListResult("select * from CM_FormatConfig where cFormID=? and cPKID=?", new Object[] { form.getId(), SecurityService.getId() });
				List dataList = getFormConfigDataList(bus, new ArrayList(), columns, columnMap, listItems);
				if (dataList == null || dataList.isEmpty()) {
					return;
				}
				if (dbList == null || dbList.isEmpty()) {
					for (int i = 0; i < dataList.size(); i++) {
						Map dataMap = (Map)dataList.get(i);
						if(dataMap.get("iVisible") != null && dataMap.get("iVisible").equals("2")){
							dataMap.put("iVisible", "1");
						}
					}
					bus.send(gridName, dataList);
				} else {
					Map tempMap = new HashMap();
					for (Object object : dataList) {
						Map tempDataMap = (Map)object;
						tempMap.put(tempDataMap.get("cItemGUID"), tempDataMap);
					}
					List tempResultList = new ArrayList();
					for (Object object : dbList) {
						Map dbMap = (Map)object;
						Map tempDataMap = (Map)tempMap.get(dbMap.get("cItemGUID"));
						if(tempDataMap != null){
							tempResultList.add(dbMap);
							tempMap.remove(dbMap.get("cItemGUID"));
						}
					}
					for (Object object : tempMap.keySet()) {
						tempResultList.add((Map)tempMap.get(object));
					}
					bus.send(gridName, tempResultList);
				}
			}
			// Deletion comes before insertion. When a class GUID is in session, only rows tagged
			// with it are deleted; getExistItem then finds the untagged rows, and saveOrUpdate
			// updates those in place instead of inserting duplicates.
			clearCurDb(form, bus);
			saveOrUpdate(form, bus);
			// The cached list is dropped so the next plain load reads the newly saved rows.
			if (SessUtil.getAttribute("formatList") != null) {
				SessUtil.removeAttribute("formatList");
			}
		} else if (bus.getValue("action") != null
				&& bus.getValue("action").equals("default")) {
			// 默认设置
			clearCurDb(form, bus);
			// 从会话中取回分类方案GUID放入bus
			if(SessUtil.getAttribute("fcClassGUID") !=null ){
				bus.send("cClassGUID", SessUtil.getAttribute("fcClassGUID"));
			}
			// Built only from the configuration and queries, ignoring stored rows, since those
			// were just deleted.
			List datas = getFormConfigDataList(bus, new ArrayList(), columns, columnMap, listItems);
			// The return value is not needed: srcList is non-null here, and composedDynFmtsList
			// adds and removes rows in that same list object.
			composedDynFmtsList(form, datas, form.getId(), linkGridName);
			createGrid(form, bus, columns, columnMap, datas);
		} else if (bus.getValue("action") != null
				&& bus.getValue("action").equals("refresh")) {
			// Redraws from the rows cached by the last plain load; with no cache, no grid is
			// drawn.
			if (SessUtil.getAttribute("formatList") != null) {
				createGrid(form, bus, columns, columnMap, (List)SessUtil.getAttribute("formatList"));
			}
		} else {
			// Default load path: stored rows merged with configured items are cached in session
			// for a later refresh, and the session class GUID is made to follow the bus, being
			// cleared when the bus has none.
			List datas = getDataList(form, bus, columns, columnMap, listItems);
			composedDynFmtsList(form, datas, form.getId(), linkGridName);
			if(SessUtil.getAttribute("formatList") != null){
				SessUtil.removeAttribute("formatList");
				SessUtil.setAttribute("formatList", datas);
			} else {
				SessUtil.setAttribute("formatList", datas);
			}
			if(bus.getValue("cClassGUID") != null){
				if(SessUtil.getAttribute("fcClassGUID") != null){
					SessUtil.removeAttribute("fcClassGUID");
					SessUtil.setAttribute("fcClassGUID", bus.getValue("cClassGUID"));
				} else {
					SessUtil.setAttribute("fcClassGUID", bus.getValue("cClassGUID"));
				}
			} else {
				if(SessUtil.getAttribute("fcClassGUID") != null){
					SessUtil.removeAttribute("fcClassGUID");
				}
			}
			createGrid(form, bus, columns, columnMap, datas);
		}
		// Builds "attr#guid:val;guid:val&attr#..." for the columns present, in column order. For
		// example, iVisible {A:1,B:2} gives "iVisible#A:1;B:2". The client splits on '&', '#', ';'
		// and ':', so none of these may appear in GUIDs or values.
		this.fixParam = null;
		for(int i=0;i<columns.size();i++){
			String[] column = (String[])columns.get(i);
			if(column[0].equals("iGrade")
					||column[0].equals("iCollect")
					||column[0].equals("iSum")
					||column[0].equals("iVisible")
					||column[0].equals("iXj")
					||column[0].equals("iLock")
					||column[0].equals("cSort")){
				String columnContent = getPerfectColumnAttr(columnMap, column[0]);
	    		if(fixParam != null && !fixParam.equals("")){
	    			fixParam = fixParam + "&" + column[0]+"#"+columnContent;
	    		} else {
	    			fixParam = column[0]+"#"+columnContent;
	    		}
			}
		}
		if(fixParam != null && !fixParam.equals("")){
			form.updateWidgetValue("fixParam", fixParam);
		}
	}
	
	/**
	 * 处理带动态属性数据
	 *@param form
	 *@param srcList
	 *@return
	 */
	public List composedDynFmtsList(AbstractForm form, List srcList, String formId, String linkGridName){
		// Stored rows of this user that were marked as metadata items (iDyn = 1).
		List configList = getDbService().getListResult("select * from CM_FormatConfig where cFormID=? and cPKID=? and iDyn = 1", new Object[] { formId, SecurityService.getId() });
    	List dynList = getDynList(form, linkGridName);
    	// Only when there are neither metadata items nor stored metadata rows is the list returned
    	// untouched.
    	if (dynList == null || dynList.isEmpty()) {
    		if(configList == null || configList.isEmpty()) {
    			return srcList;
    		}
    	}
    	Map tempMap = new HashMap();
    	for (int i=0 ;i<srcList.size();i++) {
    		Map tempDataMap = (Map)srcList.get(i);
    		tempMap.put(tempDataMap.get("cItemGUID"), tempDataMap);
    	}
    	Map dynMap = new HashMap();
    	for (int i = 0 ; i<dynList.size() ; i++) {
    		Map tempDynMap = (Map)dynList.get(i);
    		dynMap.put(tempDynMap.get("cItemGUID"), tempDynMap);
    	}
    	// A metadata item already in the list takes the metadata display name and is flagged iDyn;
    	// a missing one is appended as visible with the same name for both name fields.
    	for (Object object1 : dynList) {
    		Map tempDynMap = (Map)object1;
    		if(tempMap.containsKey(tempDynMap.get("cItemGUID"))){
    			Map tempDataMap = (Map)tempMap.get(tempDynMap.get("cItemGUID"));
    			tempDataMap.put("cItemName", tempDynMap.get("cItemName"));
    			tempDataMap.put("iDyn", 1);
    		} else {
				if(srcList == null){
	    			srcList = new ArrayList();
	    		}
    			Map tempDataMap = new HashMap();
    			tempDataMap.put("cItemGUID", tempDynMap.get("cItemGUID"));
    			tempDataMap.put("cItemName", tempDynMap.get("cItemName"));
    			tempDataMap.put("cItemVName", tempDynMap.get("cItemName"));
    			tempDataMap.put("iVisible", "1");
    			tempDataMap.put("iDyn", 1);
    			srcList.add(tempDataMap);
    		}
		}
    	// Stored metadata rows whose widget is no longer in the metadata are removed from the
    	// list. If the metadata is empty, every stored iDyn row is removed.
    	if(configList != null && !configList.isEmpty()){
    		for (Object object1 : configList) {
    			Map configMap = (Map)object1;
    			if(!dynMap.containsKey(configMap.get("cItemGUID"))){
    				for (int i=0 ;i<srcList.size();i++) {
    		    		Map tempDataMap = (Map)srcList.get(i);
    		    		if(tempDataMap.get("cItemGUID").equals(configMap.get("cItemGUID"))){
    		    			srcList.remove(i);
    		    		}
    				}
    			}
			}
    	}
		return srcList;
	}
	
	/**
	 * Appends one pair per metadata widget to oriStr, adding a ';' only when the text does not
	 * already end with one. For example, "A:Qty" with widget W1 named Price gives "A:Qty;W1:Price"
	 * for type items, "A:Qty;W1:1" for visible and "A:Qty;W1:0" for any other type.
	 */
	public String getAddDynAttr(AbstractForm form, String oriStr, String type){
		List dynList = getDynList(form, linkGridName);
		if(dynList == null || dynList.isEmpty()){
			return oriStr;
		}
		StringBuffer b = new StringBuffer(oriStr);
		Map map = null;
		for (int i=0;i<dynList.size();i++) {
			map = (Map)dynList.get(i);
			if(type.equals("items")) {
				b.append((b.substring(b.length()-1,b.length()).equals(";")?"":";")+map.get("cItemGUID") + ":" +map.get("cItemName"));
			} else if (type.equals("visible")) {
				b.append((b.substring(b.length()-1,b.length()).equals(";")?"":";")+map.get("cItemGUID") + ":" +1 );
			} else {
				b.append((b.substring(b.length()-1,b.length()).equals(";")?"":";")+map.get("cItemGUID") + ":" +0 );
			}
		}
		return b.toString();
	}
	
	/**
	 * 获取元数据中配置的对应网格的动态属性
	 * @param form
	 * @param linkGridName 标签LINKGRIDNAME
	 * @return 一个List对象，其中的各个条目是一个Map对象，其中存放的形式如下：
	 * 			1)cItemGUID   --  元数据中grid的WidgetId
	 * 			2)cItemName   --  元数据中grid的cDisplayName
	 */
	public List getDynList(AbstractForm form, String linkGridName){
		// A form with no bus code has no metadata widgets, and an empty list is returned.
		// linkGridName falls back to "grid" when it is not set.
		if (form.getBusCode() == null) return new ArrayList();
		List dynList = MetaDataUtil.getLayoutWidgetByBusCode(form.getBusCode(),linkGridName==null?"grid":linkGridName);
		if (dynList == null || dynList.isEmpty()) return new ArrayList();
		List resultList = new ArrayList();
		for(int i=0; i < dynList.size(); i++){
			Map tempMap = (Map) dynList.get(i);
			Map map = new HashMap();
			map.put("cItemGUID", tempMap.get("WidgetId"));
			map.put("cItemName", tempMap.get("cDisplayName"));
			resultList.add(map);
		}
		return resultList;
	}

	/**
	 * 清除格式化配置数据库中的数据
	 * 
	 * @param form
	 * @param bus
	 */
	public void clearCurDb(AbstractForm form, DataMsgBus bus) {
		Map valueMap = new HashMap();
		valueMap.put("cFormID", form.getId());
		valueMap.put("cPKID", SecurityService.getId());
		// With a class GUID, rows of this form tagged with that class are deleted for every user.
		// Without one, only the current user's rows for the form are deleted.
		if(SessUtil.getAttribute("fcClassGUID") !=null){
			valueMap.put("cDefine1", SessUtil.getAttribute("fcClassGUID"));
			getDbService().execute(createSql("delete from CM_FormatConfig where cFormID={cFormID:''} and cDefine1={cDefine1:''}").getEso(valueMap));
		} else {
			getDbService().execute(createSql("delete from CM_FormatConfig where cFormID={cFormID:''} and cPKID={cPKID:''}").getEso(valueMap));
		}
	}

	/**
	 * 得到拼出一个列属性的值
	 * 
	 * @param columnMap
	 *            一列属性的配置信息
	 * @param paramName
	 *            列参数的名称
	 * @return 拼出的一个参数的值
	 */
	public String getPerfectColumnAttr(Map columnMap, String paramName) {
		// Turns one attribute map back into "key:value;key:value". Pair order follows the map's
		// iteration order, and an empty string is returned when the attribute is absent.
		StringBuilder contentStr = new StringBuilder();
		if (columnMap == null || columnMap.isEmpty())
			return "";
		Map paramMap = columnMap.get(paramName) == null ? null
				: (Map) columnMap.get(paramName);
		if (paramMap != null) {
			int j = 0;
			Object key = null;
			for (Object object1 : paramMap.keySet()) {
				key = object1;
				if (j == 0) {
					contentStr.append(key + ":" + paramMap.get(key));
				} else {
					contentStr.append(";" + key + ":" + paramMap.get(key));
				}
				j++;
			}
		}
		return contentStr.toString();
	}

	/**
	 * Fills in defaults so that partly configured attribute lists cover every item. The maps are
	 * changed in place inside columnsMap.
	 */
	private void doPerfectColunmsMap(Map columnsMap) {
		if (columnsMap == null || columnsMap.isEmpty())
			return;
		Map itemsMap = columnsMap.get("items") == null ? null : (Map) columnsMap
				.get("items");
		if (itemsMap == null)
			return;
		Map visibleMap = columnsMap.get("iVisible") == null ? null
				: (Map) columnsMap.get("iVisible");
		// 对visible进行完整性判断，如果没有一个显示的，却配置了不显示的，把未配置的项目补为显示
		boolean bvisible = find(visibleMap, 1);
		boolean bhidden = find(visibleMap, 0);
		if (visibleMap != null && (!bvisible && bhidden)) {
			for (Object itemkey : itemsMap.keySet()) {
				if (visibleMap.get(itemkey) == null) {
					visibleMap.put(itemkey, "1");
				}
			}
		}
		// 处理汇总方式格式
		Map collectMap = columnsMap.get("iCollect") == null ? null
				: (Map) columnsMap.get("iCollect");
		// If no item has 0 but some have 1 or 2, unlisted items get "0". Every value here must be
		// an integer string, because the later loop parses each non-null value.
		if (collectMap != null) {
			boolean bNone = find(collectMap, 0);
			boolean bSum = find(collectMap, 1);
			boolean bPri = find(collectMap, 2);
			if (!bNone && (bSum || bPri)) {
				for (Object itemkey : itemsMap.keySet()) {
					if (collectMap.get(itemkey) == null) {
						collectMap.put(itemkey, "0");
					}
				}
			}
			
			//小计
			for (Object collect : collectMap.keySet()) {
				// A collect value of 2 is blanked, so createGrid leaves the cell empty and
				// editable, while a 0 cell is locked.
				if (collectMap.get(collect) != null && Integer.parseInt(collectMap.get(collect).toString()) == 2) {
					collectMap.put(collect, "");
				}
			}
		}

		// 处理级次格式
		Map gradeMap = columnsMap.get("iGrade") == null ? null : (Map) columnsMap
				.get("iGrade");
		if (gradeMap != null) {
			boolean bfOnly = find(gradeMap, 0);
			boolean bsOnly = find(gradeMap, 1);
			// With no 0 and some 1, unlisted items get "0" and every "1" becomes "". For example,
			// {A:1} with items A,B becomes {A:"", B:"0"}.
			if (!bfOnly && bsOnly) {
				for (Object itemkey : itemsMap.keySet()) {
					if (gradeMap.get(itemkey) == null) {
						gradeMap.put(itemkey, "0");
					}
				}
				for (Object grade : gradeMap.keySet()) {
					if (gradeMap.get(grade) != null && Integer.parseInt(gradeMap.get(grade).toString()) == 1) {
						gradeMap.put(grade, "");
					}
				}
			}
		}

		// 处理排序格式
		Map sortMap = columnsMap.get("cSort") == null ? null : (Map) columnsMap
				.get("cSort");
		if (sortMap != null) {
			// These grade flags are read after the grade map may have turned its 1s into "", so
			// they describe the rewritten map.
			boolean bfOnly = find(gradeMap, 0);
			boolean bsOnly = find(gradeMap, 1);
			boolean f = find(sortMap, 0);
			boolean s = find(sortMap, 1);
			// Sort values such as "asc" are not numeric and never match. Unlisted items get "0"
			// only when the sort map holds a numeric 0-free 1; otherwise they get "" when the
			// grade map has neither 0 nor 1.
			if (!f && s) {
				for (Object itemkey : itemsMap.keySet()) {
					if (sortMap.get(itemkey) == null) {
						sortMap.put(itemkey, "0");
					}
				}
			} else if (!bfOnly && !bsOnly) {
				for (Object itemkey : itemsMap.keySet()) {
					if (sortMap.get(itemkey) == null) {
						sortMap.put(itemkey, "");
					}
				}
			}
		}
		// 显示小计
		Map xjMap = columnsMap.get("iXj") == null ? null : (Map) columnsMap
				.get("iXj");
		// Applies the same rules as the collect column: 0 is filled in when absent, and 2 becomes
		// blank.
		if (xjMap != null) {
			boolean bNone = find(xjMap, 0);
			boolean bSum = find(xjMap, 1);
			boolean bPri = find(xjMap, 2);
			if (!bNone && (bSum || bPri)) {
				for (Object itemkey : itemsMap.keySet()) {
					if (xjMap.get(itemkey) == null) {
						xjMap.put(itemkey, "0");
					}
				}
			}
			
			for (Object xj : xjMap.keySet()) {
				if (xjMap.get(xj) != null && Integer.parseInt(xjMap.get(xj).toString()) == 2) {
					xjMap.put(xj, "");
				}
			}
		}
	}

	/**
	 * 判断对象中是字段是否为数字，并且要与指定数字相同
	 * 
	 * @param paramMap
	 * @param i
	 * @return
	 */
	private boolean find(Map paramMap, int i) {
		// Returns true if any value is an all-digit string equal to i. "01" therefore matches 1,
		// while "", "-1" and "asc" never match.
		if (paramMap == null || paramMap.isEmpty())
			return false;
		for (Object key : paramMap.keySet()) {
			if (paramMap.get(key) != null
					&& isNumeric(paramMap.get(key).toString())
					&& Integer.parseInt(paramMap.get(key).toString()) == i) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 功能：判断字符串是否为数字
	 * 
	 * @param str
	 * @return
	 */
	private boolean isNumeric(String str) {
		// Matches one or more digits only; the empty string does not match. A sign or a decimal
		// point does not match.
		Pattern pattern = Pattern.compile("[0-9]+");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}

	/**
	 * 创建Grid组件
	 * 
	 * @param form
	 * @param bus
	 * @param columns
	 * @param columnsMap
	 * @param datas
	 */
	public void createGrid(AbstractForm form, DataMsgBus bus, List columns,
			Map columnsMap, List datas) {
		// The layout and grid are rebuilt from scratch on each call and replace the existing
		// "listLayout".
		Layout layout = new TableLayout();
		layout.setName("listLayout");
		
		// 新建一个Grid组件
		Grid grid = new Grid();

		// 构造Header(表头)
		Header header = new Header();

		grid.setName(gridName);
		grid.setSubmitall("true");
		String[] columnStr = null;
		// The width starts at 40 and adds 116 per name column and 66 per other shown column,
		// skipping the hidden ones. Height is rows + (rows + 1) × 30, so 10 rows give 10 + 330 =
		// 340.
		int gridWidth = 40;
		int gridHeight = datas.size() + (datas.size() + 1) * 30;

		for (int i = 0; i < columns.size(); i++) {
			columnStr = (String[]) columns.get(i);
			addColumn(form, columnStr, header);
			if(!"cItemGUID".equalsIgnoreCase(columnStr[0]) &&
					!"iDyn".equalsIgnoreCase(columnStr[0]) &&
							!"cDefine1".equalsIgnoreCase(columnStr[0]) && !"iFix".equalsIgnoreCase(columnStr[0])){
            	if("cItemVName".equalsIgnoreCase(columnStr[0]) || "cItemName".equalsIgnoreCase(columnStr[0])){
            		gridWidth += 116;
            	} else {
            		gridWidth += 66;
            	}
			}
		}

		grid.setHeader(header);
		grid.setEvent(event);
		// Heights above 405 first occur at 13 rows (13 + 420 = 433), which adds 17 to the width.
		gridWidth = gridHeight > 405 ? gridWidth + 17 : gridWidth;
		if(gridWidth<340){
			grid.setWidth("340");
		} else {
			grid.setWidth(gridWidth + "");
		}
		// The height is clamped to 260..400. A value of exactly 260 takes the last branch, giving
		// 400.
		if(gridHeight<260){
			grid.setHeight("260");
		} else if(gridHeight > 260 && gridHeight < 400){
			grid.setHeight(gridHeight + "");
		} else {
			grid.setHeight("400");
		}
		

		layout.setTopSpaceWidth("5px");
		layout.setLeftSpaceWidth("5px");
		layout.setRightSpaceWidth("5px");
		layout.setWidth(grid.getWidth());
		layout.setHeight(grid.getHeight());

		grid.setFormid(form.getId());

		// With no columns configured, the grid receives null rather than the row list.
		if (columns.size() == 0) {
			bus.send(grid.getName(), null);
		} else {
			bus.send(grid.getName(), datas);
		}

		layout.addEntry(grid);

		// 更新表格和布局
		form.updateLayout("listLayout", layout, bus);

		// 设置Grid内部的属性
		GridCommand gridCommand = new GridCommand(grid.getName());

		// Locks cells according to the normalized values. Grade 0 or 2 is blanked and locked;
		// visibility 2 is locked; collect or subtotal 0 or 3 is locked; other attributes with 0 or
		// 2 are locked. Grid row ids are 1-based, hence i + 1.
		String columnName = "";
		if (columnsMap != null) {
			Map colMap = null;
			Map itemsMap = null;
			for (int i = 0; i < datas.size(); i++) {
				itemsMap = (Map) datas.get(i);
				for (int j = 0; j < columns.size(); j++) {
					columnName = ((String[]) columns.get(j))[0];
					if(columnName.equals("cItemGUID") ||
							columnName.equals("cItemName")) continue;
					if (columnsMap.get(columnName) == null)
						continue;
					colMap = (Map) columnsMap.get(columnName);
					String columnValue = "";
					if (colMap.get(itemsMap.get("cItemGUID")) != null) {
						columnValue = colMap.get(itemsMap.get("cItemGUID"))
								.toString();
					} else {
						continue;
					}
					if (columnName.equalsIgnoreCase("iGrade")
							&& (columnValue.equals("0") || columnValue.equals("2"))) {
						// 级次置为空且不可编辑
						gridCommand.setCellValue((i + 1) + "", columnName.toString(),
								"");
						gridCommand.setCellEditable((i + 1) + "", columnName.toString(), false);
					} else if (columnName.equalsIgnoreCase("iVisible")
							&& (columnValue.equals("2"))) {
						gridCommand.setCellValue((i + 1) + "", columnName.toString(),
								columnValue);
						gridCommand.setCellEditable((i + 1) + "", columnName.toString(), false);
					} else if (((columnName.equalsIgnoreCase("iCollect") || columnName
							.equalsIgnoreCase("iXj")) && (columnValue
							.equals("0") || columnValue.equals("3")))) {
						gridCommand.setCellValue((i + 1) + "", columnName.toString(),
								columnValue);
						gridCommand.setCellEditable((i + 1) + "", columnName.toString(), false);
					} else if (!columnName.equals("iVisible")
							&& !columnName.equals("iGrade")
							&& !columnName.equals("iCollect")
							&& !columnName.equals("iXj")
							&& (columnValue.equals("0") || columnValue.equals("2"))) {
						gridCommand.setCellValue((i + 1) + "", columnName.toString(),
								columnValue);
						gridCommand.setCellEditable((i + 1) + "", columnName.toString(), false);
					}
				}
			}
		}
		// The collected cell commands run in the browser after the layout update above has placed
		// the grid.
		form.executeJs(gridCommand.getScriptContent());
	}

	/**
	 * 保存或更新数据库内容
	 * 
	 * @param form
	 * @param bus
	 */
	public void saveOrUpdate(AbstractForm form, DataMsgBus bus) {
		// The position in the submitted list becomes iNumber, which getDataList sorts by, so the
		// grid order is what gets stored.
		String cPKID = SecurityService.getId();
		String cFormID = form.getId();

		Map itemMap = getExistItem(form);

		List rows = bus.getList(gridName);

		// 更新
		List updateList = new ArrayList();
		// 新增
		List insertList = new ArrayList();

		Map map = null;
		if (rows != null) {
			for (int i = 0; i < rows.size(); i++) {
				map = (Map) rows.get(i);
				map.put("cFormID", cFormID);
				map.put("cGridName", gridName);
				map.put("iNumber", i);
				map.put("cPKID", cPKID);
				// Rows whose item already has a stored cGUID are updated under that key. All
				// others get a fresh key and are inserted.
				if (itemMap.get(map.get("cItemGUID")) != null) {
					map.put("cGUID", itemMap.get(map.get("cItemGUID")));
					updateList.add(map);
				} else {
					map.put("cGUID", SimpleKey.getInstance().genKey());
					insertList.add(map);
				}
			}
			batchUpdate(getDbService(), "CM_FormatConfig", updateList);
			// Updates are sent before inserts. Nothing is written when the bus holds no rows under
			// gridName.
			CommonDynamicGridPlugin commonPlugin = new CommonDynamicGridPlugin();
			commonPlugin.realBatchInsert("CM_FormatConfig", insertList);
		}
	}

	/**
	 * 获取现在数据库中存在的项目
	 * 
	 * @param form
	 * @return
	 */
	public Map getExistItem(AbstractForm form) {
		// Existing rows are looked up only when a class GUID is in session, and only the rows with
		// an empty cDefine1, across all users. Otherwise an empty map is returned and every row is
		// inserted.
		if(SessUtil.getAttribute("fcClassGUID") !=null){
			Map paramMap = new HashMap();
			Map map = new HashMap();
	        paramMap.put("cFormID", form.getId());
	        paramMap.put("cPKID", SecurityService.getId());
	        List result = getDbService().executeQuery(
	                createSql("select cGUID,cItemGUID from CM_FormatConfig where cFormID={cFormID:''} and (cDefine1 is null or cDefine1 ='')").getEso(paramMap));
	        if (result ==null || result.isEmpty()) {
	            return map;
	        }
	        for (Object object : result) {
	        	Map temp = (Map)object;
	        	map.put(temp.get("cItemGUID"), temp.get("cGUID"));
			}
	        return map;
		} else {
			return new HashMap();
		}
	}

	/**
	 * 保存和更新到数据库
	 * 
	 * @param form
	 * @param bus
	 */
	public void saveOrUpdateConfig(AbstractForm form, DataMsgBus bus) {
		// Writes each submitted row on its own: rows tagged with a class are matched by class,
		// others by the current user. Matches are updated, or deleted when the row has no item
		// name, and unmatched rows are inserted.
		String cPKID = SecurityService.getId();
		String cFormID = form.getId();
		Map map = null;
		List datas = bus.getList(gridName);
		List sqlList = new ArrayList();
		if (datas != null) {
			for (int i = 0; i < datas.size(); i++) {
				map = (Map) datas.get(i);
				String cItemGUID = "";
				if(map.get("cItemGUID") != null){
					cItemGUID = map.get("cItemGUID").toString();
				}
				String cClassGUID = null;
				if(map.get("cDefine1") != null && !map.get("cDefine1").equals("")){
					cClassGUID = map.get("cDefine1").toString();
				}
				
				if(!cItemGUID.equals("")){
					List dbList = null;
					if(cClassGUID != null){
						dbList = getDbService().getListResult("select * from CM_FormatConfig where cFormID=? and cGridName=? and cItemGUID=? and cDefine1 = ?", new Object[] { cFormID, gridName, cItemGUID, cClassGUID });
					} else {
						dbList = getDbService().getListResult("select * from CM_FormatConfig where cFormID=? and cGridName=? and cItemGUID=? and cPKID=?", new Object[] { cFormID, gridName, cItemGUID, cPKID });
					}
					if(dbList.size() > 0){
						Map dbResult = (Map)dbList.get(0);
						Crud crud = new Crud("CM_FormatConfig");
						// Column names and values are built in parallel. Every other row key,
						// except the item id, item name and grid bookkeeping keys, is appended as
						// an extra column.
						String key = "cGUID;cFormID;cGridName;iNumber;cItemGUID;cItemName;cPKID";
						List linkedList = new ArrayList();
						linkedList.add(dbResult.get("cGUID"));
						linkedList.add(cFormID) ;
						linkedList.add(gridName);
						linkedList.add(i);
						linkedList.add(cItemGUID);
						linkedList.add(map.get("cItemName"));
						linkedList.add(cPKID);
						for (Object keyStr : map.keySet()) {			
							if(!keyStr.equals("cItemGUID") && !keyStr.equals("cItemName") && !keyStr.equals("GRID_ROWID") && !keyStr.equals("GRID_COLUMNNUM")){
								key += ";"+keyStr;
								linkedList.add(map.get(keyStr));
							}
						}
				        crud.define(key, linkedList.toArray());
				        crud.defineCondition("cGUID", new Object[] { dbResult.get("cGUID") });
				        if(map.get("cItemName") != null && !map.get("cItemName").toString().equals("")){
				        	sqlList.add(crud.getUpdateEso());
				        } else {
				        	sqlList.add(crud.getDeleteEso());
				        }
					} else {
						Crud crud = new Crud("CM_FormatConfig");
						String key = "cGUID;cFormID;cGridName;iNumber;cItemGUID;cItemName;cPKID";
						List linkedList = new ArrayList();
						linkedList.add(SimpleKey.getInstance().genKey());
						linkedList.add(cFormID) ;
						linkedList.add(gridName);
						linkedList.add(i);
						linkedList.add(cItemGUID);
						linkedList.add(map.get("cItemName"));
						linkedList.add(cPKID);
						for (Object keyStr : map.keySet()) {
							if(!keyStr.equals("cItemGUID") && !keyStr.equals("cItemName") && !keyStr.equals("GRID_ROWID") && !keyStr.equals("GRID_COLUMNNUM")){
								key += ";"+keyStr;
								linkedList.add(map.get(keyStr));
							}
						}
				        crud.define(key, linkedList.toArray());
				        sqlList.add(crud.getInsertEso());
					}
				}
			}
			// All statements for the submitted rows are run together at the end; rows without an
			// item GUID produce none.
			getDbService().executeAllEso(sqlList);
		}
	}

	/**
	 * 获取格式化配置数据库中的数据
	 * 
	 * @param form
	 * @param bus
	 * @param columns
	 *            要显示的列名集合
	 * @param columnsMap
	 * @param lableData
	 * @return
	 */
	public List<Map> getDataList(AbstractForm form, DataMsgBus bus,
			List columns, Map columnsMap, List lableData) {
		List dataList = null;
		String cFormID = form.getId();
		String selectStr = "*";
		// Only the configured column names are selected. "*" is used only if there are no columns.
		for (int i = 0; i < columns.size(); i++) {
			String[] column = (String[]) columns.get(i);
			if (i == 0) {
				selectStr = column[0];
			} else {
				selectStr = selectStr + "," + column[0];
			}
		}
		List resultList = new ArrayList();
		// resultList starts empty and receives the class tag of the first sqlid row, when there is
		// one.
		List temp = getFormConfigDataList(bus, resultList, columns, columnsMap,
				lableData);
		String cPKID = SecurityService.getId();
		// With a class tag, rows of this form that are untagged or tagged with that class are read
		// for all users. Otherwise only the current user's rows are read.
		if(resultList.size() > 0){
			dataList = getDbService()
					.getListResult("select "+selectStr+" from CM_FormatConfig where cFormID=? and cGridName=? and (cDefine1 is null or cDefine1='' or cDefine1 = ?)  order by iNumber",
							new Object[] { cFormID, gridName, resultList.get(0) });
		} else {
			dataList = getDbService()
					.getListResult("select "+selectStr+" from CM_FormatConfig where cFormID=? and cGridName=? and cPKID=? order by iNumber",
							new Object[] { cFormID, gridName, cPKID });
		}
		// Stored rows are kept in iNumber order only if their item is still configured, and they
		// take the configured class tag. Configured items with no stored row follow. For example,
		// stored B,A with configured A,B,C gives B,A,C.
		if (dataList.size() > 0) {
			Map temMap2 = new HashMap();
			Map tempMap3 = null;
			for (int i = 0; i < temp.size(); i++) {
				tempMap3 = (Map) temp.get(i);
				temMap2.put(tempMap3.get("cItemGUID"), tempMap3);
			}
			Map tempMap4 = null;
			List resultList2 = new ArrayList();
			for (int i = 0; i < dataList.size(); i++) {
				tempMap3 = (Map) dataList.get(i);
				if (temMap2.get(tempMap3.get("cItemGUID")) != null) {
					tempMap4 = (Map) temMap2.get(tempMap3.get("cItemGUID"));
					if(tempMap4.get("cDefine1") != null){
						tempMap3.put("cDefine1", tempMap4.get("cDefine1"));
					}
					resultList2.add(tempMap3);
					temMap2.remove(tempMap3.get("cItemGUID"));
				}
			}
			if(!temMap2.isEmpty()){
				for (Object key : temMap2.keySet()) {
					resultList2.add((Map)temMap2.get(key));
				}
			}
			temp = resultList2;
		}
		return temp;
	}

	/**
	 * 根据columnValues获取Grid中显示的值
	 * 
	 * @param bus
	 * @param resultList
	 *            桩，用于绑定参数sqlID为查询出来的对象传递出来
	 * @param columns
	 *            列名与列属性集合
	 * @param columnValues
	 *            configStr的集合
	 * @param items
	 *            项目
	 * @return
	 */
	public List<Map> getFormConfigDataList(DataMsgBus bus, List resultList,
			List columns, Map columnValues, List items) {
		List list = new ArrayList();
		if (items.size() > 0) {
			List tempList = null;
			Map tempMap = null;
			for (int i = 0; i < items.size(); i++) {
				// Each entry is a [guid, name] pair; entries of any other size are skipped.
				tempList = (List) items.get(i);
				tempMap = new HashMap();
				if (tempList.size() == 2) {
					String code = tempList.get(0).toString().trim();
					String name = tempList.get(1).toString().trim();
					tempMap.put("cItemGUID", code);
					tempMap.put("cItemName", name);
					if(vitems != null){
						tempMap.put("cItemVName", name);
					}
					// Starting at index 2 skips cItemGUID and cItemName. Alignment defaults to
					// "left" whether or not the column has values; other attributes are left null
					// when unconfigured.
					for (int j = 2; j < columns.size(); j++) {
						String[] columnName = (String[]) columns.get(j);
						Map columnMap = (Map) columnValues.get(columnName[0]);
						if (columnMap != null) {
							if ("iAlign".equalsIgnoreCase(columnName[0])) {
								if (columnMap.get(code) != null) {
									tempMap.put(columnName[0],
											columnMap.get(code));
								} else {
									tempMap.put(columnName[0], "left");
								}
							} else {
								tempMap.put(columnName[0], columnMap.get(code));
							}
						} else {
							if(columnName[0].equals("iAlign")){
								tempMap.put(columnName[0], "left");
							}
						}
					}
					list.add(tempMap);
				}
			}
		}
		// 获取类别数据
		if (sqlid != null && !sqlid.equals("")) {
			if (columnValues == null) {
				columnValues = new HashMap();
			}
			try {
				Map visibleMap = columnValues.get("iVisible") == null ? new HashMap()
						: (Map) columnValues.get("iVisible");
				Map collectMap = columnValues.get("iCollect") == null ? new HashMap()
						: (Map) columnValues.get("iCollect");
				Map xjMap = columnValues.get("iXj") == null ? new HashMap()
						: (Map) columnValues.get("iXj");
				Map alignMap = columnValues.get("iAlign") == null ? new HashMap()
						: (Map) columnValues.get("iAlign");
				// With a class chosen, the query's own values are kept. Configured visibility "3"
				// turns into "0", items with no visibility entry become "1", and alignment is
				// always "right".
				if(bus.getValue("cClassGUID") != null && !bus.getValue("cClassGUID").equals("")){
					List listSQL = getDbService().queryForList(sqlid, bus);
					if (listSQL != null && listSQL.size() > 0) {
						Map temp = (Map) listSQL.get(0);
						if(temp.get("cDefine1") != null){
							resultList.add(temp.get("cDefine1"));
						}
						for (int i = 0; i < listSQL.size(); i++) {
							Map dbMap = (Map) listSQL.get(i);
							if (dbMap.get("cItemGUID") != null) {
								dbMap.put("cItemGUID", dbMap.get("cItemGUID").toString().trim());
							}
							if(vitems != null){
								dbMap.put("cItemVName", dbMap.get("cItemName"));
							}
							if (visibleMap != null && dbMap.get("cItemGUID") != null
									&& visibleMap.get(dbMap.get("cItemGUID").toString().trim()) != null) {
								if(visibleMap.get(dbMap.get("cItemGUID").toString().trim()).toString().equals("3")){
									dbMap.put("iVisible", "0");
								}
							} else {
								dbMap.put("iVisible", "1");
							}
							dbMap.put("iAlign", "right");
							list.add(dbMap);
						}
					}
				} else {
					// Without a class, rows lacking an item GUID are dropped. Configured
					// visibility, collect and subtotal values override the query's, and alignment
					// uses the configured value or else "right".
					List listSQL = getDbService().queryForList(sqlid, bus);
					if (listSQL != null && listSQL.size() > 0) {
						for (int i = 0; i < listSQL.size(); i++) {
							Map dbMap = (Map) listSQL.get(i);
							if (dbMap.get("cItemGUID") != null) {
								String cItemGUID = dbMap.get("cItemGUID").toString().trim();
								dbMap.put("cItemGUID", cItemGUID);
								if(vitems != null){
									dbMap.put("cItemVName", dbMap.get("cItemName"));
								}
								
								if (dbMap.get("cItemGUID") != null && visibleMap.get(cItemGUID) != null) {
									dbMap.put("iVisible", visibleMap.get(cItemGUID));
								}
								if (dbMap.get("cItemGUID") != null
										&& collectMap.get(cItemGUID) != null) {
									dbMap.put("iCollect", collectMap.get(cItemGUID));
								}
								if (dbMap.get("cItemGUID") != null
										&& xjMap.get(cItemGUID) != null) {
									dbMap.put("iXj", xjMap.get(cItemGUID));
								}
								if (dbMap.get("cItemGUID") != null
										&& alignMap.get(cItemGUID) != null && !alignMap.get(cItemGUID).equals("")) {
									dbMap.put("iAlign", alignMap.get(cItemGUID));
								} else {
									dbMap.put("iAlign", "right");
								}
								list.add(dbMap);
							}
						}
					}
				}
			} catch (Exception e) {
				// Any failure while querying or merging is rethrown as CodeException carrying only
				// the original message.
				throw new CodeException(e.getMessage());
			}
		}
		doAddMatFreeTypeMethod(list);
		return list;
	}
	
	/**
	 * 处理自定义属性的名称
	 */
	public void doAddMatFreeTypeMethod(List<Map> list){
		if (list == null || list.isEmpty()){
			return;
		}
		//1.获取自定义属性和属性名称的对应对象
		//11.如果没有自定义属性直接返回
		List freeItemList = getDbService().executeQuery(createSqlWithId("format_common.cm_freetypeInfo").getEso(null));
		if (freeItemList == null || freeItemList.isEmpty()){
			return;
		}
		//12.获取所有的自定义属性和名称
		List freeItemAndNameList = getDbService().executeQuery(createSql("select cIDFieldName cItemGUID,cName cItemName from CM_FreeTypeDefine").getEso(null));
		if (freeItemAndNameList == null || freeItemAndNameList.isEmpty()){
			return;
		}
		Map freeItemMap = new HashMap();
		for (Object element : freeItemAndNameList) {
			Map freeMap = (Map)element;
			freeItemMap.put(freeMap.get("cItemGUID"), freeMap.get("cItemName"));
		}
		
		for (Object element : list) {
			Map freeTypeMap = (Map)element;
			if(freeItemMap.get(freeTypeMap.get("cItemGUID")) != null){
				freeTypeMap.put("cItemVName", freeItemMap.get(freeTypeMap.get("cItemGUID")));
			}
		}
	}

	/**
	 * 解析静态属性值，获取要显示的属性以及其他属性
	 * 
	 * @param form
	 * @param bus
	 * @param columns
	 *            一个集合，包括所有的静态属性字段
	 * @param itemList
	 *            存放项目的集合
	 * @return 存放列属性名称和属性值的集合
	 */
	public Map createColunmsMap(AbstractForm form, DataMsgBus bus, List columns,
			List<Object> itemList) {
		Map columnsMap = null;
		// Requires more than the two fixed columns and a non-empty items string; otherwise null is
		// returned and the attribute loops elsewhere find nothing.
		if (columns.size() > 1 && items != null && !items.equals("")) {
			columnsMap = new HashMap();
			Map itemsMap = new HashMap();
			String[] itemsArr = getAddDynAttr(form, items, "items").split(";");
			for (int i=0;i<itemsArr.length;i++) {
				// Each segment must hold exactly one ':'. String.split drops trailing empty
				// segments, so "A:x;" is accepted, but "A:x;;B:y" fails on the empty segment. The
				// error names the key of the segment before the bad one, such as "A" for "A:x;B".
				if (itemsArr[i].contains(":") && itemsArr[i].split(":").length == 2) {
					String[] itemStr = itemsArr[i].split(":");
					List list = new ArrayList();
					list.add(itemStr[0].trim());
					list.add(itemStr[1].trim());
					itemsMap.put(itemStr[0].trim(), itemStr[1].trim());
					itemList.add(list);
				} else {
					String name = "";
					if (i == 0) {
						name = "";
					} else {
						name = itemsArr[i - 1].split(":")[0] + "部分";
					}
					throw new CodeException("格式页面" + form.getId() + "的items列"
							+ name + "配置错误");
				}
			}

			columnsMap.put("items", itemsMap);
			String[] column = null;
			for (int i = 2; i < columns.size(); i++) {
				column = (String[]) columns.get(i);
				// An attribute whose source string is empty gets no entry in columnsMap; later
				// code reads that as unconfigured.
				String colStr = getContentByParamName(form, bus, column[0]);
				Map colMap = null;
				if (!colStr.equals("")) {
					colMap = new HashMap();
					String[] colArr = colStr.split(";");
					String[] tempArr = null;
					for (int j = 0; j < colArr.length; j++) {
						tempArr = colArr[j].split(":");
						if (colArr[j].contains(":")
								&& colArr[j].split(":").length == 2) {
							colMap.put(tempArr[0].trim(), tempArr[1].trim());
						} else {
							String name = "";
							if (j == 0) {
								name = "";
							} else {
								name = colArr[j - 1].split(":")[0] + "部分";
							}
							throw new CodeException("格式页面" + form.getId() + "的"
									+ column[0] + "列" + name + "配置错误");
						}
					}
				} else {
					continue;
				}
				columnsMap.put(column[0], colMap);
			}
		}
		return columnsMap;
	}

	/**
	 * 根据每一列的属性来设置col的属性
	 * 
	 * @param form
	 * @param columnAttr
	 * @param header
	 */
	private void addColumn(AbstractForm form, String[] columnAttr,
			Header header) {
		// columnAttr is [name, caption, cell type]; arrays shorter than 3 add no column.
		if (columnAttr == null || columnAttr.length < 3)
			return;
		Column col = new Column(columnAttr[0], columnAttr[1]);
		// 设置col的type
		col.setType(columnAttr[2]);
		// 设置项目名称的默认宽度
		if("cItemName".equalsIgnoreCase(columnAttr[0]) || "cItemVName".equalsIgnoreCase(columnAttr[0])){
			col.setWidth("115");
			// Name columns must be filled and hold at most 50 bytes; the validator string carries
			// this rule and its message to the grid.
			col.setValidator("require:true;dataType:LimitB;min:0;max:50;msg:项目名称不能为空且不能多于50个字节");
		} else {
			col.setWidth("65");
		}
		// 设置复选框列的align属性
		if ("ch".equals(columnAttr[2])) {
			col.setAlign("center");
		}

		//设置GUID列隐藏
		if("cItemGUID".equalsIgnoreCase(columnAttr[0])
				   || "cDefine1".equalsIgnoreCase(columnAttr[0]) || "iFix".equalsIgnoreCase(columnAttr[0])
				   || "iDyn".equalsIgnoreCase(columnAttr[0])){
			col.setHidden("true");
		}
		if ("iAlign".equalsIgnoreCase(columnAttr[0])) {
			StaticFetcher fch = new StaticFetcher();
			fch.setValue("left", "左对齐");
			fch.setValue("center", "居中");
			fch.setValue("right", "右对齐");
			col.setPersistValueFetcher(form.getId(), fch);
		}
		if ("iGrade".equalsIgnoreCase(columnAttr[0])) {
			StaticFetcher fch = new StaticFetcher();
			// The grade options run from 1 to the deepest class level, plus one extra code for the
			// last level. With a depth of 5 the options are 1..5, and 6 means last level.
			int gradeNumber = getGradeNumber();
			fch.setValue((gradeNumber + 1) + "", "末级");
			for (int i = 1; i <= gradeNumber; i++) {
				fch.setValue(i + "", i + "级");
			}
			col.setPersistValueFetcher(form.getId(), fch);
		}
		if ("cSort".equalsIgnoreCase(columnAttr[0])) {
			StaticFetcher fch = new StaticFetcher();
			fch.setValue("", "");
			fch.setValue("asc", "升序");
			fch.setValue("desc", "降序");
			col.setPersistValueFetcher(form.getId(), fch);
		}
		header.addColumn(col);
	}

	/**
	 * 获取存货、供应商、客户分类中的最大级次（iLevel）
	 * 
	 * @return
	 */
	public int getGradeNumber() {
		// Returns the largest iLevel found in the material, supplier and customer class tables, or
		// 0 if all are empty. For example, 3, 5 and 4 give 5.
		int grade = 0;
		// 获取存货分类的最大级
		List result = getDbService().executeQuery(createSql("select max(iLevel) iLevel from CM_MatClass").getEso(null));
		Map resultMap = null;
		if (result != null && !result.isEmpty()) {
			resultMap = (Map) result.get(0);
			if (resultMap.get("iLevel") != null) {
				grade = Integer.parseInt(resultMap.get("iLevel").toString());
			}
		}
		// 获取供应商的最大级
		result = getDbService().executeQuery(createSql("select max(iLevel) iLevel from CM_SupplierClass").getEso(null));
		if (result != null && !result.isEmpty()) {
			resultMap = (Map) result.get(0);
			if (resultMap.get("iLevel") != null
					&& Integer.parseInt(resultMap.get("iLevel").toString()) > grade) {
				grade = Integer.parseInt(resultMap.get("iLevel").toString());
			}
		}
		// 获取客户的最大级
		result = getDbService().executeQuery(createSql("select max(iLevel) iLevel from CM_CustomerClass").getEso(null));
		if (result != null && !result.isEmpty()) {
			resultMap = (Map) result.get(0);
			if (resultMap.get("iLevel") != null
					&& Integer.parseInt(resultMap.get("iLevel").toString()) > grade) {
				grade = Integer.parseInt(resultMap.get("iLevel").toString());
			}
		}
		return grade;
	}

	/**
	 * 获取现在所有存在的列的属性
	 * 
	 * @return 返回一个集合，存放列的属性
	 */
	public List getColumnsAttr() {
		String[] columnAttr = null;
		List columns = new ArrayList();
		// Columns 0 and 1 are always cItemGUID and cItemName whenever any column exists, which is
		// why the other loops start at index 2. iDyn is always last.
		if (items != null && !items.equalsIgnoreCase("") || (sqlid != null && !sqlid.equals(""))) {
			// 项目GUID
			columnAttr = new String[3];
			columnAttr[0] = "cItemGUID";
			columnAttr[1] = "项目GUID";
			columnAttr[2] = "ro";
			columns.add(columnAttr);
			// 增加项目名称
			columnAttr = new String[3];
			columnAttr[0] = "cItemName";
			columnAttr[1] = "项目";
			columnAttr[2] = "ro";
			columns.add(columnAttr);
			// A column appears when its field is non-null. setValue turns null into "", so calling
			// setValue for a key turns the column on even with no pairs.
			if (visible != null) {
				columnAttr = new String[3];
				columnAttr[0] = "iVisible";
				columnAttr[1] = "显示";
				columnAttr[2] = "ch";
				columns.add(columnAttr);
			}
			if (filter != null) {
				columnAttr = new String[3];
				columnAttr[0] = "iFilter";
				columnAttr[1] = "过滤";
				columnAttr[2] = "ch";
				columns.add(columnAttr);
			}
			if (sum != null) {
				columnAttr = new String[3];
				columnAttr[0] = "iSum";
				columnAttr[1] = "合计";
				columnAttr[2] = "ch";
				columns.add(columnAttr);
			}
			if (align != null) {
				columnAttr = new String[3];
				columnAttr[0] = "iAlign";
				columnAttr[1] = "对齐方式";
				columnAttr[2] = "coro";
				columns.add(columnAttr);
			}
			// subtotal shares the iCollect column and only changes its caption.
			if (collect != null || subtotal != null) {
				columnAttr = new String[3];
				columnAttr[0] = "iCollect";
				if (subtotal != null) {
					columnAttr[1] = "分组小计";
				} else {
					columnAttr[1] = "汇总方式";
				}
				columnAttr[2] = "ch";
				columns.add(columnAttr);
			}
			if (xj != null) {
				columnAttr = new String[3];
				columnAttr[0] = "iXj";
				columnAttr[1] = "小计";
				columnAttr[2] = "ch";
				columns.add(columnAttr);
			}
			if (grade != null) {
				columnAttr = new String[3];
				columnAttr[0] = "iGrade";
				columnAttr[1] = "级次";
				columnAttr[2] = "coro";
				columns.add(columnAttr);
			}
			if (sort != null) {
				columnAttr = new String[3];
				columnAttr[0] = "cSort";
				columnAttr[1] = "排序";
				columnAttr[2] = "coro";
				columns.add(columnAttr);
			}
			if (select != null) {
				columnAttr = new String[3];
				columnAttr[0] = "iSelect";
				columnAttr[1] = "选择";
				columnAttr[2] = "ch";
				columns.add(columnAttr);
			}
			if (lock != null) {
				columnAttr = new String[3];
				columnAttr[0] = "iLock";
				columnAttr[1] = "锁定";
				columnAttr[2] = "ch";
				columns.add(columnAttr);
			}
			if (vitems != null) {
				columnAttr = new String[3];
				columnAttr[0] = "cItemVName";
				columnAttr[1] = "显示名称";
				columnAttr[2] = "ed";
				columns.add(columnAttr);
			}
			if(sqlid != null){
				columnAttr = new String[3];
				columnAttr[0] = "cDefine1";
				columnAttr[1] = "自定义项";
				columnAttr[2] = "ro";
				columns.add(columnAttr);
			}
			if (fix != null) {
				columnAttr = new String[3];
				columnAttr[0] = "iFix";
				columnAttr[1] = "固定属性";
				columnAttr[2] = "ro";
				columns.add(columnAttr);
			}
			columnAttr = new String[3];
			columnAttr[0] = "iDyn";
			columnAttr[1] = "是否元数据";
			columnAttr[2] = "ro";
			columns.add(columnAttr);
		}
		return columns;
	}

	/**
	 * 根据属性名称获取属性字符串
	 * 
	 * @param form
	 * @param bus
	 * @param paramName
	 *            属性名称
	 * @return 属性字符串
	 */
	public String getContentByParamName(AbstractForm form, DataMsgBus bus,
			String paramName) {
		String str = "";
		// Visibility, collect, grade and subtotal strings also get the metadata widgets added.
		// Collect, grade, lock, subtotal and sort also take values from the sqlid query's column
		// of the same name.
		if ("iVisible".equalsIgnoreCase(paramName)) {
			str = getAddDynAttr(form, visible, "visible");
		} else if ("iFilter".equalsIgnoreCase(paramName)) {
			str = filter;
		} else if ("iCollect".equalsIgnoreCase(paramName)) {
			String s = getAddDynAttr(form, collect, "collect");
			str = getItemDynInfo(bus, sqlid, s, "iCollect");
		} else if ("iGrade".equalsIgnoreCase(paramName)) {
			String s = getAddDynAttr(form, grade, "grade");
			str = getItemDynInfo(bus, sqlid, s, "iGrade");
		} else if ("iSum".equalsIgnoreCase(paramName)) {
			// Sum pairs come from the sum_sqlid query columns "code" and "name", and only when a
			// class GUID is in the bus.
			if (sum_sqlid != null && !sum_sqlid.equals("")
					&& bus.getValue("cClassGUID") != null && !bus.getValue("cClassGUID").equals("")) {
				List listSQL = getDbService().queryForList(sum_sqlid, bus);
				if (listSQL != null && listSQL.size() > 0) {
					for (int i = 0; i < listSQL.size(); i++) {
						Map dbMap = (Map) listSQL.get(i);
						if (dbMap.get("code") != null && dbMap.get("name") != null) {
							if(sum.trim().length() > 0 && sum.substring(sum.trim().length() - 1, sum.trim().length()).equals(";")){
								sum = sum + dbMap.get("code").toString().trim()+":"+dbMap.get("name").toString().trim();
							} else {
								sum = sum + ";" + dbMap.get("code").toString().trim()+":"+dbMap.get("name").toString().trim();
							}
						}
					}
				}
			}
			str = sum;
		} else if ("iAlign".equalsIgnoreCase(paramName)) {
			str = align;
		} else if ("iSelect".equalsIgnoreCase(paramName)) {
			str = select;
		} else if ("iFix".equalsIgnoreCase(paramName)) {
			str = fix;
		} else if ("iLock".equalsIgnoreCase(paramName)) {
			if(lockInfo != null){
				str = getItemDynInfo(bus, lockInfo, lock);
			} else {
				str = getItemDynInfo(bus, sqlid, lock, "iLock");
			}
		} else if ("iXj".equalsIgnoreCase(paramName)) {
			String s = getAddDynAttr(form, xj, "xj");
			str = getItemDynInfo(bus, sqlid, s, "iXj");
		} else if ("cSort".equalsIgnoreCase(paramName)) {
			str = getItemDynInfo(bus, sqlid, sort, "cSort");
		}
		return str;
	}

	/**
	 * 执行sqlId查询，把查询出的项目与对应属性值拼到字符串中
	 * 
	 * @param bus
	 *            消息对象
	 * @param sqlId
	 * @param s
	 *            前台页面返回的字符与code的混合字符串
	 * @param paramName
	 *            属性名称
	 * @return
	 */
	public String getItemDynInfo(DataMsgBus bus, String sqlId, String s,
			String paramName) {
		// Each query row with a non-empty item GUID and a non-empty paramName column adds
		// "guid:value". A ';' is added first unless the trimmed text already ends with one, so an
		// empty s gives a leading ';'.
		StringBuffer paramString = new StringBuffer(s);
		Map dbMap = null;
		if (sqlId != null && !sqlId.equals("")) {
			List listSQL = getDbService().queryForList(sqlId, bus);
			if (listSQL != null && listSQL.size() > 0) {
				for (int i = 0; i < listSQL.size(); i++) {
					dbMap = (Map) listSQL.get(i);
					if (dbMap.get("cItemGUID") == null
							|| dbMap.get(paramName) == null
							|| dbMap.get(paramName).equals("")) {
						continue;
					} else {
						if(paramString.toString().trim().length() > 0 && paramString.toString().substring(paramString.toString().trim().length() - 1, paramString.toString().trim().length()).equals(";")){
							paramString = paramString.append(dbMap.get(
									"cItemGUID").toString().trim()
									+ ":"
									+ dbMap.get(paramName).toString().trim());
						} else {
							paramString = paramString.append(";" + dbMap.get(
									"cItemGUID").toString().trim()
									+ ":"
									+ dbMap.get(paramName).toString().trim());
						}
					}
				}
			}
		}
		return paramString.toString();
	}

	/**
	 * Reads the query's "name" and "value" columns. Unlike the sqlid overload, no ';' is added
	 * when the text is empty.
	 */
	public String getItemDynInfo(DataMsgBus bus,SqlInfo info, String s){
		
		StringBuffer paramString = new StringBuffer(s);
		Map dbMap = null;
		List listSQL = getDbService().executeQuery(info.getEso(bus));
		if (listSQL != null && listSQL.size() > 0) {
			for (int i = 0; i < listSQL.size(); i++) {
				dbMap = (Map) listSQL.get(i);
				if (dbMap.get("name") == null
						|| dbMap.get("value") == null) {
					continue;
				} else {
				
					if(paramString.toString().trim().length() == 0  ||
							(paramString.toString().trim().length() > 0 && paramString.toString().substring(paramString.toString().trim().length() - 1, paramString.toString().trim().length()).equals(";"))){
						paramString = paramString.append( dbMap.get("name").toString().trim() + ":"
								+ dbMap.get("value").toString().trim());
					} else {
						paramString = paramString.append(";" + dbMap.get("name").toString().trim() + ":"
								+ dbMap.get("value").toString().trim());
					}
				}
			}
		}
	
		return paramString.toString();
	
	}
	
	
	/**
	 * 遍历Map，在更新表单上的值
	 * 
	 * @param form
	 * @param map
	 */
	private void updateForm(AbstractForm form, Map map) {
		if (map == null || map.isEmpty()) {
			return;
		}
		// Each entry is written to the widget whose name equals the key.
		for (Object key : map.keySet()) {
			form.updateWidgetValue(key.toString(), map.get(key));
		}
	}

	/**
	 * 设置工具栏的信息
	 * 
	 * @param form
	 * @param bus
	 */
	public void updateToolbar(AbstractForm form, DataMsgBus bus) {

		String cFormID = form.getId();

		// 新建一个PlainToolbar
		PlainToolbar toolBar = new PlainToolbar();

		// 新建一个FalatButton
		FlatButton flatButton = new FlatButton();
		flatButton.setName("btFresh");
		flatButton.setCaption("刷新");
		flatButton.setImg("img/Refresh.gif");
		// The refresh, OK and default buttons submit action=refresh, save and default, which pick
		// the matching branches of doProcess.
		flatButton.setOnclick("PT.submit('" + cFormID
				+ "',null,null,'action=refresh')");
		flatButton.setWidth("44px");

		FlatButton flatButton1 = new FlatButton();
		flatButton1.setName("btOK");
		flatButton1.setCaption("确定");
		flatButton1.setImg("img/ok.gif");
		// OK ends cell editing and stops if that fails. Otherwise it submits the save, hands the
		// grid values to the parent as formatList, and closes the dialog.
		flatButton1.setOnclick("var bFlag=PT.wid('"
				+ gridName
				+ "').getObj().editStop();"
				+ "if(!bFlag) return false;"
				+ "PT.submit('"
				+ cFormID
				+ "',null,null,'action=save');"
				+ "var datas = PT.createMap();datas['formatList'] = PT.getValue('"
				+ gridName + "');"
				+ "PT.putParentBusValue('" + cFormID + "',datas);"
				+ "PT.closeModal(datas);");
		flatButton1.setWidth("44px");

		FlatButton flatButton2 = new FlatButton();
		flatButton2.setName("btFirst");
		flatButton2.setCaption("最上");
		flatButton2.setImg("img/vfirst.gif");
		// The four move buttons use the configured expression when one is set, otherwise the
		// built-in move script.
		flatButton2.setOnclick(btFirstFunName == null ? getFirstFunction() : getBtFunction(btFirstFunName));
		flatButton2.setWidth("42px");

		FlatButton flatButton3 = new FlatButton();
		flatButton3.setName("btPrev");
		flatButton3.setCaption("上移");
		flatButton3.setImg("img/vprev.gif");
		flatButton3.setOnclick(btPrevFunName == null? getPrevFunction() : getBtFunction(btPrevFunName));
		flatButton3.setWidth("42px");

		FlatButton flatButton4 = new FlatButton();
		flatButton4.setName("btNext");
		flatButton4.setCaption("下移");
		flatButton4.setImg("img/vnext.gif");
		flatButton4.setOnclick(btNextFunName == null ? getNextFunction() : getBtFunction(btNextFunName));
		flatButton4.setWidth("42px");

		FlatButton flatButton5 = new FlatButton();
		flatButton5.setName("btLast");
		flatButton5.setCaption("最下");
		flatButton5.setImg("img/vlast.gif");
		flatButton5.setOnclick(btLastFunName == null ? getLastFunction() : getBtFunction(btLastFunName));
		flatButton5.setWidth("44px");
		
		FlatButton flatButton6 = new FlatButton();
		flatButton6.setName("btDefault");
		flatButton6.setCaption("默认设置");
		flatButton6.setImg("img/SetShowFormula.gif");
		flatButton6.setOnclick("PT.submit('"+cFormID+"',null,null,'action=default')");
		flatButton6.setWidth("66px");


		// 将按钮放入ToolBar中
		toolBar.addToolbarButton(flatButton, 0);
		toolBar.addToolbarButton(flatButton1, 1);
		toolBar.addToolbarButton(flatButton2, 2);
		toolBar.addToolbarButton(flatButton3, 3);
		toolBar.addToolbarButton(flatButton4, 4);
		toolBar.addToolbarButton(flatButton5, 5);
		toolBar.addToolbarButton(flatButton6, 6);

		// 更新按钮
		form.updateBasicWidget("btFresh", flatButton, bus);
		form.updateBasicWidget("btOK", flatButton1, bus);
		form.updateBasicWidget("btFirst", flatButton2, bus);
		form.updateBasicWidget("btPrev", flatButton3, bus);
		form.updateBasicWidget("btNext", flatButton4, bus);
		form.updateBasicWidget("btLast", flatButton5, bus);
		form.updateBasicWidget("btDefault", flatButton6, bus);
	}

	/**
	 * 设置Event内容
	 */
	public void addEvent() {
		// The handler body is a no-op statement, so pressing Enter in the grid does nothing.
		event.setEvent("onEnterPressedHandler", "<![CDATA[;]]>"
				, null);
		event.setEnableAutoSizeSaving(true);
		if (onRowSelectFunctionName != null
				&& !onRowSelectFunctionName.equals("")) {
			event.setOnRowSelectHandler(onRowSelectFunctionName);
		}
		// When fix is set, this handler replaces any configured row-select handler. It recomputes
		// button states on each selection but skips once when a move button has set 'move' to 1.
		if (fix != null
				&& !fix.equals("")) {
			event.setOnRowSelectHandler("{"
					+ "var move = PT.getBusValue('move');"
					+ "if(move!=null&&move!=''&&move==1){" 
					+ "PT.putBusValue('move',0);" 
					+ "return true;" 
					+ "}"
					+ getButtonFunction() + "}");
		}
		// When a display-name cell finishes editing (state 2), its text may hold only letters,
		// digits, spaces, non-ASCII characters and the listed punctuation; otherwise an alert is
		// shown and the edit is refused.
		String script = "var cItemVName_index = PT.wid('"+gridName+"').getIndexByColName('cItemVName');"
				+ "if( cItemVName_index==colIndex&&state==2){"
				+ "var cItemVName = PT.wid('"+gridName+"').getCellValue('cItemVName');"
				+ "var regExp = /^(([a-zA-Z0-9\\|\\-/_.\\(\\)#$%])|([^\\x00-\\xff])|([\\s]))*$/;"
				+ "if(regExp.test(cItemVName)) return true;"
				+ "else{"
				+ "alert('不能包含非法字符');"
				+ "return false;"
				+ "}"
				+ "}";
		if (onEditCellFunctionName != null
				&& !onEditCellFunctionName.equals("")) {
			// The name check always runs first. It is followed by the configured handler, the
			// collect-to-visibility copy (collect set without subtotal), or a plain accept.
			event.setOnEditCellHandler(script+onEditCellFunctionName);
		} else {
			if (collect != null && !collect.equals("") && subtotal == null) {
				event.setOnEditCellHandler(script+getDoCollectJs());
			} else {
				event.setOnEditCellHandler(script+" return true;");
			}
		}
		
	}

	public void setValue(String column, String s) {
		if ("items".equalsIgnoreCase(column)) {
			if (s == null) {
				items = "";
			} else {
				items = s;
			}
		} else if ("visible".equalsIgnoreCase(column)) {
			if (s == null) {
				visible = "";
			} else {
				visible = s;
			}
		} else if ("filter".equalsIgnoreCase(column)) {
			if (s == null) {
				filter = "";
			} else {
				filter = s;
			}
		} else if ("collect".equalsIgnoreCase(column)) {
			if (s == null) {
				collect = "";
			} else {
				collect = s;
			}
		} else if ("grade".equalsIgnoreCase(column)) {
			if (s == null) {
				grade = "";
			} else {
				grade = s;
			}
		} else if ("sum".equalsIgnoreCase(column)) {
			if (s == null) {
				sum = "";
			} else {
				sum = s;
			}
		} else if ("align".equalsIgnoreCase(column)) {
			if (s == null) {
				align = "";
			} else {
				align = s;
			}
		} else if ("select".equalsIgnoreCase(column)) {
			if (s == null) {
				select = "";
			} else {
				select = s;
			}
		} else if ("vitems".equalsIgnoreCase(column)) {
			if (s == null) {
				vitems = "";
			} else {
				vitems = s;
			}
		} else if ("fix".equalsIgnoreCase(column)) {
			if (s == null) {
				fix = "";
			} else {
				fix = s;
			}
		}  else if ("lock".equalsIgnoreCase(column)) {
			if (s == null) {
				lock = "";
			} else {
				lock = s;
			}
		} else if ("sort".equalsIgnoreCase(column)) {
			if (s == null) {
				sort = "";
			} else {
				sort = s;
			}
		} else if ("sum_sqlid".equalsIgnoreCase(column)) {
			sum_sqlid = s;
		} else if ("lock_sqlid".equalsIgnoreCase(column)) {
			lockInfo = createSqlWithId(s);
		} else if ("lock_sql".equalsIgnoreCase(column)) {
			lockInfo = createSql(s);
		} else if ("onRowSelectFunctionName".equalsIgnoreCase(column)) {
			onRowSelectFunctionName = s;
		} else if ("onEditCellFunctionName".equalsIgnoreCase(column)) {
			onEditCellFunctionName = s;
		} else if ("grid".equalsIgnoreCase(column)) {
			gridName = s;
		} else if ("sqlid".equalsIgnoreCase(column)) {
			sqlid = s;
		} else if ("linkGridName".equalsIgnoreCase(column)) {
			linkGridName = s;
		} else if ("subtotal".equalsIgnoreCase(column)) {
			// subtotal sets collect as well, so the iCollect column appears and the collect
			// strings are read.
			collect = s;
			subtotal = s;
		} else if ("xj".equalsIgnoreCase(column)) {
			if (s == null) {
				xj = "";
			} else {
				xj = s;
			}
		} else if ("btFirstFunName".equalsIgnoreCase(column)) {
			if (s != null && !StringUtils.isBlank(s)) {
				btFirstFunName = s;
			}
		} else if ("btPrevFunName".equalsIgnoreCase(column)) {
			if (s != null && !StringUtils.isBlank(s)) {
				btPrevFunName = s;
			}
		} else if ("btNextFunName".equalsIgnoreCase(column)) {
			if (s != null && !StringUtils.isBlank(s)) {
				btNextFunName = s;
			}
		} else if ("btLastFunName".equalsIgnoreCase(column)) {
			if (s != null && !StringUtils.isBlank(s)) {
				btLastFunName = s;
			}
		}
	}
	
	/**
	 * 最上,上移,下移最下四个按钮调用的js
	 * @param jsFunName
	 * @return
	 */
	private String getBtFunction(String jsFunName) {
		// Declares the grid variable, ends editing, runs the configured expression and then
		// reapplies the cell locks.
		return "var grid = '"+ gridName +"';" 
				+ getStopEditJs() 
				+ jsFunName + ";"
				+ getFixFunction();
	}

	private String getFirstFunction() {
		String funName = null;
		// When fix is set, the move is refused only for a fixed row (flag 1). Otherwise 'move' is
		// set to 1 so the row-select handler skips, the row moves, and the button states and locks
		// are recomputed for its new place.
		String moveJs = getStopEditJs() + "PT.wid(grid).moveTop();";
		if (fix != null
				&& !fix.equals("")) {
			funName = getButtonFunction() 
					+ "if(flag==1){" 
					+ "PT.putBusValue('move',0);" 
					+ "return true;" 
					+ "}else{" 
					+ "PT.putBusValue('move',1);" 
					+ "}" 
					+ moveJs 
					+ getButtonFunction() 
					+ getFixFunction();
		} else {
			funName =  "var grid = '"+ gridName +"';" 
					+ moveJs
					+ getFixFunction();
		}
		return funName;
	}

	private String getPrevFunction() {
		String funName = null;
		String moveJs = getStopEditJs() + "PT.wid(grid).moveUp();";
		if (fix != null
				&& !fix.equals("")) {
			// Moving up is refused for a fixed row, a fixed row above, or both (flags 1, 3, 4).
			funName = getButtonFunction() 
					+ "if(flag==1||flag==3||flag==4){" 
					+ "PT.putBusValue('move',0);" 
					+ "return true;" 
					+ "}else{" 
					+ "PT.putBusValue('move',1);" 
					+ "}" 
					+ moveJs 
					+ getButtonFunction() 
					+ getFixFunction();
		} else {
			funName =  "var grid = '"+ gridName +"';" 
					+ moveJs
					+ getFixFunction();
		}
		return funName;
	}

	private String getNextFunction() {
		String funName = null;
		String moveJs = getStopEditJs() + "PT.wid(grid).moveDown();";
		if (fix != null
				&& !fix.equals("")) {
			// Moving down is refused for a fixed row, a fixed row below, or both (flags 1, 2, 4).
			funName = getButtonFunction() 
					+ "if(flag==1||flag==2||flag==4){" 
					+ "PT.putBusValue('move',0);" 
					+ "return true;" 
					+ "}else{" 
					+ "PT.putBusValue('move',1);" 
					+ "}" 
					+ moveJs
					+ getButtonFunction() 
					+ getFixFunction();
			
		} else {
			funName =  "var grid = '"+ gridName +"';" 
					+ moveJs
					+ getFixFunction();
		}
		return funName;
	}

	private String getLastFunction() {
		String funName = null;
		String moveJs = getStopEditJs() + "PT.wid(grid).moveBottom();";
		if (fix != null
				&& !fix.equals("")) {
			// Moving to the bottom, like moving to the top, is refused only for a fixed row.
			funName = getButtonFunction() 
					+ "if(flag==1){" 
					+ "PT.putBusValue('move',0);" 
					+ "return true;" 
					+ "}else{" 
					+ "PT.putBusValue('move',1);" 
					+ "}" 
					+ moveJs 
					+ getButtonFunction() 
					+ getFixFunction();
			
		} else {
			funName =  "var grid = '"+ gridName +"';" 
					+ moveJs
					+ getFixFunction();
		}
		return funName;
	}

	private String getDoCollectJs() {
		String script = "";
		// When a collect cell changes (state 1) and a visibility column exists, the row's
		// visibility takes the new collect value.
		script = "var collect_colIndex = $('" + gridName +"')" 
				+ ".getIndexByColName('iCollect');"
				+ "var visible_colIndex = $('" + gridName +"')"
				+ ".getIndexByColName('iVisible');\t"
				+"if((colIndex==collect_colIndex)&&visible_colIndex!=-1&&state==1){"
				+"\t$('"
				+ gridName
				+ "').setCellValue(rowId,'iVisible',$('"
				+ gridName
				+ "').getRowCellValue(rowId,collect_colIndex));"
				+"}"
				+ "return true;";
		return script;
	}
	
	private String getButtonFunction(){
		// The grid edges count as fixed neighbours. On the first row pFix is 1 and on the last
		// nFix is 1, so a free first row with a free second row gets flag 3 and Prev is disabled.
		// The flag is also put in the bus.
		return "var grid = '"+gridName+"';" 
				+ "var rowId = PT.wid(grid).getSelectedId()*1.0;"
				+ "var rowNum = PT.wid(grid).getRowsNum()*1.0;"
				+ "var iFix,nFix,pFix;"
				+ "var flag = 0;"
				+ "iFix = PT.wid(grid).getCellValue('iFix');"
				+ "if(iFix==null||iFix==''){iFix = 0;}"
				+ "if(rowId>1){"
				+ "pFix = PT.wid(grid).getRowCellValue(rowId-1,PT.wid(grid).getIndexByColName('iFix'));"
				+ "if(pFix==null||pFix==''){"
				+ "pFix = 0;"
				+ "}else{"
				+ "pFix = 1;"
				+ "}"
				+ "}else{"
				+ "pFix = 1;"
				+ "}"
				+ "if(rowId==rowNum){"
				+ "nFix=1;"
				+ "}else{"
				+ "nFix = PT.wid(grid).getRowCellValue(rowId+1,PT.wid(grid).getIndexByColName('iFix'));"
				+ "if(nFix==null||nFix==''){"
				+ "nFix = 0;" 
				+ "}else{"
				+ "nFix = 1;" 
				+ "}" 
				+ "}"
				+ "if(iFix==1){" 
				+ "flag = 1;" // 本行固定，不能移动
				+ "}else if(iFix==0&&nFix==1&&pFix==0){"
				+ "flag = 2;" // 下一行固定，不能下移
				+ "}else if(iFix==0&&nFix==0&&pFix==1){" 
				+ "flag = 3;" // 上一行固定，不能上移
				+ "}else if(iFix==0&&nFix==1&&pFix==1){" 
				+ "flag = 4;" // 上下行都固定，不能上移和下移
				+ "}"
				+ "if(PT.wid(grid).getIndexByColName('cItemVName')!=-1){" 
				+ "if(iFix==1){"
				+ "PT.wid(grid).setCellEditable(rowId,PT.wid(grid).getIndexByColName('cItemVName'),false);"
				+ "}else{"
				+ "PT.wid(grid).setCellEditable(rowId,PT.wid(grid).getIndexByColName('cItemVName'),true);"
				+ "}"
				+ "}"
				+ "if(flag==1){" 
				+ "PT.wid('btFirst').setDisabled(true);" 
				+ "PT.wid('btPrev').setDisabled(true);"
				+ "PT.wid('btNext').setDisabled(true);" 
				+ "PT.wid('btLast').setDisabled(true);"
				+ "}else if(flag==2){" 
				+ "PT.wid('btFirst').setDisabled(false);"
				+ "PT.wid('btPrev').setDisabled(false);" 
				+ "PT.wid('btNext').setDisabled(true);" 
				+ "PT.wid('btLast').setDisabled(false);"
				+ "}else if(flag==3){" 
				+ "PT.wid('btFirst').setDisabled(false);"
				+ "PT.wid('btPrev').setDisabled(true);" 
				+ "PT.wid('btNext').setDisabled(false);"
				+ "PT.wid('btLast').setDisabled(false);"
				+ "}else if(flag==4){" 
				+ "PT.wid('btFirst').setDisabled(false);"
				+ "PT.wid('btPrev').setDisabled(true);" 
				+ "PT.wid('btNext').setDisabled(true);" 
				+ "PT.wid('btLast').setDisabled(false);"
				+ "}else{" 
				+ "PT.wid('btFirst').setDisabled(false);"
				+ "PT.wid('btPrev').setDisabled(false);" 
				+ "PT.wid('btNext').setDisabled(false);"
				+ "PT.wid('btLast').setDisabled(false);"
				+ "}" 
				+ "PT.putBusValue('flag',flag);";
	}
	
	private String getFixFunction(){
		// Expects the caller to have declared grid. It returns at once when fixParam is empty.
		// Each row first has its grade cell made editable again, then cells are locked where a
		// non-visibility value is '0' or '3' or visibility is '2'. The key _BUFFALO_OBJECT_CLASS_
		// is skipped.
		return "var fixParam = PT.getValue('fixParam');" 
				+ "if(fixParam==null||fixParam=='') return;" 
				+ "var fixParamMap = PT.createMap();"
				+ "var fixParams = fixParam.split('&');" 
				+ "for(var i = 0;i<fixParams.length;i++){"
				+ "var fixItem = fixParams[i].split('#');" 
				+ "if(fixItem.length==2){"
				+ "var cItemGUID = fixItem[0];" 
				+ "var item = fixItem[1];" 
				+ "var items = item.split(';');" 
				+ "var fixItemMap = PT.createMap();"
				+ "for(var j=0;j<items.length;j++){" 
				+ "var _items = items[j].split(':');"
				+ "if(_items.length==2){" 
				+ "fixItemMap[_items[0]]=_items[1];" 
				+ "}" 
				+ "}" 
				+ "fixParamMap[cItemGUID]=fixItemMap;" 
				+ "}"
				+ "}" 
				+ "for(var i=0;i<PT.wid(grid).getRowsNum();i++){"
				+ "var rowId = PT.wid(grid).getRowId(i);"
				+ "var cGUID = PT.wid(grid).getRowCellValue(rowId,PT.wid(grid).getIndexByColName('cItemGUID'));"
				+ "PT.wid(grid).setCellEditable(rowId,PT.wid(grid).getIndexByColName('iGrade'),true);"
				+ "for(var key in fixParamMap){"
				+ "if(key!='_BUFFALO_OBJECT_CLASS_'){"
				+ "var fixItemMap = fixParamMap[key];"
				+ "for(var key_item in fixItemMap){" 
				+ "if(key_item!='_BUFFALO_OBJECT_CLASS_'){"
				+ "if(key_item==cGUID&&(key!='iVisible'&&(fixItemMap[key_item]=='0'||fixItemMap[key_item]=='3')||key=='iVisible'&&fixItemMap[key_item]=='2')){"
				+ "PT.wid(grid).setCellEditable(rowId,PT.wid(grid).getIndexByColName(key),false);"
				+ "}" 
				+ "}" 
				+ "}" 
				+ "}" 
				+ "}"
				+ "}" 
				+ "return true;";
	}
	
	private String getStopEditJs(){
		return "PT.wid(grid).getObj().editStop();";
	}



	/**
	 * 根据list内的数据批量更新数据表中的数据
	 * 
	 * @param dbService
	 * @param tableName
	 *            数据表的名称
	 * @param dataList
	 *            需要更新到数据库中的数据
	 * @return
	 */
	private boolean batchUpdate(DbSvr dbService, String tableName,
			List dataList) {
		try {
			// Returns false for a missing table name or an empty list. Rows without a key are
			// skipped, and any failure is rethrown as CodeException.
			if (tableName == null || tableName.equals("")) {
				return false;
			}
			if (dataList == null || dataList.isEmpty()) {
				return false;
			}
			List sqlEsoList = new ArrayList();

			Map tbColumnMap = getTbColumns(dbService, tableName);
			Map dataItem = null;
			for (int i = 0; i < dataList.size(); i++) {
				dataItem = (Map) dataList.get(i);
				if (hasItem(dataItem, "cGUID") || hasItem(dataItem, "CGUID")) {
					String sql = getUpdateSql(tbColumnMap, tableName, dataItem);
					SqlInfo info = new SqlInfo(sql);
					sqlEsoList.add(info.getEso(dataItem));
				}
			}
			dbService.executeAllEso(sqlEsoList);
			return true;
		} catch (Exception e) {
			throw new CodeException(e.getMessage());
		}
	}

	// 获取该数据表的所有字段的名称
	private Map getTbColumns(DbSvr dbService, String tableName) {
		Map map = new HashMap();
		Map paramMap = new HashMap();
		paramMap.put("tableName", tableName);
		List list = dbService.executeQuery(SqlInfo.createWithId(
				"format_common.tbTbColumns").getEso(paramMap));
		if (list == null || list.isEmpty())
			return map;
		Map tempMap = null;
		for (Object object : list) {
			tempMap = (Map) object;
			// Names are upper-cased so that row keys can be matched to columns regardless of case.
			map.put(StringUtils.upperCase(tempMap.get("name").toString()),
					StringUtils.upperCase(tempMap.get("name").toString()));
		}
		return map;
	}

	// 拼出一个更新Sql
	private String getUpdateSql(Map tbColumnMap, String tableName, Map dataItem) {
		StringBuffer updateSql = new StringBuffer();
		updateSql.append("update " + tableName);
		int num = 0;
		// Only keys that are real columns are set, and the key and grid bookkeeping entries are
		// skipped. For example, {cGUID:g, iVisible:1, GRID_ROWID:3, foo:x} gives "update
		// CM_FormatConfig set iVisible={iVisible:null} where cGUID={cGUID:''}".
		for (Object key : dataItem.keySet()) {
			if (key.equals("cGUID") || key.equals("CGUID")
					|| key.equals("GRID_COLUMNNUM")
					|| key.equals("GRID_ROWID") || key.equals("ROWNUM"))
				continue;
			if (tbColumnMap.containsKey(StringUtils.upperCase((String) key)) == true) {
				if (num == 0) {
					updateSql.append(" set " + key + "={" + key + ":null}");
					num++;
				} else {
					updateSql.append("," + key + "={" + key + ":null}");
					num++;
				}
			}
		}
		if (hasItem(dataItem, "cGUID")) {
			updateSql.append(" where cGUID={cGUID:''}");
		} else {
			updateSql.append(" where cGUID={CGUID:''}");
		}
		return updateSql.toString();
	}
	/**
	 * 判断map中是否含有item对应的值
	 * 
	 * @param map
	 * @param item
	 * @return
	 */
	private boolean hasItem(Map map, String item) {
		// A null or empty-string value counts as absent.
		if (map.get(item) == null || map.get(item).equals("")) {
			return false;
		} else {
			return true;
		}
	}
}
