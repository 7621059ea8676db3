/*
 * Builds what a tree-grid dictionary editor page needs and carries out its edit actions, driven by
 * a Table definition that DictUtil.getTable loads for the request's "dict" value from under the
 * web application's real path. loadDict assembles the grid column strings, combo option lists,
 * toolbar XML and click script, the nested row XML (setXmlData, recursing through getTreeGridXml)
 * and the add/edit form HTML (setHtml). saveDict, getOneDict, delDictItem, forbidItem, refreshDict
 * and refreshSelect each reload the Table and work through the DictManager that setManager must
 * supply first. When the Table names a business class, Context supplies it, and a non-empty "msg"
 * from it stops a save, delete or status change.
 */
package com.meltavan.platform.base.service;

import com.meltavan.platform.base.mapping.Event;
import com.meltavan.platform.base.mapping.Field;
import com.meltavan.platform.base.mapping.Item;
import com.meltavan.platform.base.mapping.Relating;
import com.meltavan.platform.base.mapping.Tab;
import com.meltavan.platform.base.mapping.Table;
import com.meltavan.platform.base.util.DictUtil;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.SessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TreeGridService {

	/**
	 * Injected through setManager and used by every public method except none; there is no null
	 * check, so it must be set before any call.
	 */
	private DictManager dictManager;

	public void setManager(DictManager dictManager){
		this.dictManager = dictManager;
	}
	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal, for example
	 * O'Neil becomes O''Neil; String.valueOf turns null into the text "null".
	 */
	private static String sqlValue(Object v){
		return String.valueOf(v).replace("'", "''");
	}
	/**
	 * Ampersand is replaced first so the entities produced by the later replacements are not
	 * escaped again; for example a<b&c becomes a&lt;b&amp;c.
	 */
	private static String xmlValue(Object v){
		return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	/**
	 * Returns the Table plus column strings, combo lists, toolbar XML and script, gridXML, form
	 * HTML, tab names and form defaults; when the config cannot be read it returns only "msg".
	 */
	@SuppressWarnings("unchecked")
	public Map loadDict(Map datas) throws Exception {
		Map returnMap = new HashMap();
		String dictValue = datas.get("dict").toString();
		//配置文件路径
		String configPath = SessUtil.getSession().getServletContext().getRealPath("/");
		//配置文件数据对象
		Table table = null;
		try {
			table = DictUtil.getTable(configPath, dictValue);
		} catch (Exception e) {
			returnMap.put("msg", "没有定义配置文件或配置文件定义错误");
			return returnMap;
		}
		returnMap.put("table", table);
		StringBuffer gridHeadStr = new StringBuffer();//表格表头字符串
		StringBuffer gridWidthStr = new StringBuffer();//表格列宽字符串
		StringBuffer gridWebTypeStr = new StringBuffer();//表格列类型字符串
		StringBuffer gridAlignStr = new StringBuffer();//表格列对齐字符串
		// The first flag keeps commas between visible columns only, and i counts visible columns,
		// so coIndex is a grid column position, not a field position; fields A(Y), B(N), C(Y,
		// coro) give heads "A,C" and coIndex 1.
		boolean first = true;
		int i = 0;
		List coroL = new ArrayList();
		for (Field field : table.getField()) {
			if(field.getGridshow().equals("Y")){
				if(first){
					first = false;
				}else{
					gridHeadStr.append(",");
					gridWidthStr.append(",");
					gridWebTypeStr.append(",");
					gridAlignStr.append(",");
				}
				gridHeadStr.append(field.getCnname());
				gridWidthStr.append(field.getGridwidth());
				gridWebTypeStr.append(field.getGridtype());
				gridAlignStr.append(field.getGridalign());
				// Seltable is "0~code:name#code:name" for inline options or "1~source" for a list
				// from dictManager.getList; "0~1:Yes#0:No" yields two maps with dm/mc of 1/Yes and
				// 0/No. Any other prefix leaves the map with coIndex but no coList.
				if(field.getGridtype().equals("coro")||field.getGridtype().equals("co")){
					Map map = new HashMap();
					map.put("coIndex", i);
					String[] selDatas = field.getSeltable().split("~");
					if(selDatas[0].equals("0")){
						List list = new ArrayList();
						String[] options = selDatas[1].split("#");
						for (int j = 0; j < options.length; j++) {
							String[] items = options[j].split(":");
							Map itemMap = new HashMap();
							itemMap.put("dm", items[0]);
							itemMap.put("mc", items[1]);
							list.add(itemMap);
						}
						map.put("coList", list);
					}else if(selDatas[0].equals("1")){
						List list = dictManager.getList(selDatas[1]);
						map.put("coList", list);
					}
					coroL.add(map);
				}
				// Incremented only for visible fields, keeping coIndex aligned with the
				// comma-joined column strings.
				i++;
			}
		}
		returnMap.put("gridHeadStr", gridHeadStr.toString());
		returnMap.put("gridWidthStr", gridWidthStr.toString());
		returnMap.put("gridWebTypeStr", gridWebTypeStr.toString());
		returnMap.put("gridAlignStr", gridAlignStr.toString());
		returnMap.put("coroL", coroL);
		//操作下拉框XML数据
		StringBuffer toolbarXML = new StringBuffer();
		StringBuffer toolbarScript = new StringBuffer();
		// Item attributes are appended as they are inside single-quoted XML attributes.
		toolbarXML.append("<?xml version='1.0' encoding='UTF-8'?><response success='true'><menu>");
		// Produces a script that defines window.onButtonClick with one if branch per item that has
		// onclick; items without onclick still appear in the menu but do nothing when clicked.
		toolbarScript.append("window.onButtonClick=function(item){var itemId=item.id;");
		for (Item item : table.getItem()) {
			toolbarXML.append("<item id='").append(item.getId()).append("' name='").append(item.getName()).append("' icon='").append(item.getIcon()).append("'></item>");
			if(item.getOnclick()!=null){
				toolbarScript.append("if(itemId=='").append(item.getId()).append("'){").append(item.getOnclick()).append("}");
			}
		}
		toolbarXML.append("</menu></response>");
		toolbarScript.append("};");
		returnMap.put("toolbarXML", toolbarXML.toString());
		returnMap.put("toolbarScript", toolbarScript.toString());

		// setXmlData adds "gridXML", and setHtml adds "addedithtml" and "tabArray" to the same
		// result map.
		setXmlData(returnMap, table, datas);
		setHtml(table,returnMap);
		//设置表单初始化数据
		Map defData = new HashMap();
		for (Field field : table.getField()) {
			// Values that are empty after trimming are skipped, but the untrimmed value is what
			// gets stored.
			if(field.getDefaultvalue()!=null&&field.getDefaultvalue().trim().length()>0){
				defData.put(field.getName(), field.getDefaultvalue());
			}
		}
		returnMap.put("formInitData", defData);
		return returnMap;
	}
	/**
	 * 字典刷新
	 */
	@SuppressWarnings("unchecked")
	public Map refreshDict(Map datas) throws Exception{
		// Returns only "gridXML"; unlike loadDict, a config error here propagates as an exception.
		HashMap returnMap = new HashMap();
		String dictValue = datas.get("dict").toString();
		String configPath = SessUtil.getSession().getServletContext().getRealPath("/");
		Table table = DictUtil.getTable(configPath, dictValue);
		setXmlData(returnMap, table, datas);
		return returnMap;
	}
	/**
	 * 保存/添加字典
	 */
	@SuppressWarnings("unchecked")
	public Map saveDict(Map datas) throws Exception{
		Map returnMap = new HashMap();
		Map resultMap = null;
		String dictValue = datas.get("dict").toString();
		Map saveMap = (Map)datas.get("saveMap");
		String path = SessUtil.getSession().getServletContext().getRealPath("/");
		Table table = DictUtil.getTable(path, dictValue);
		String eOpt = "";
		// A non-empty value in the guid field means update, while a missing or empty one means
		// insert; for example a guid of "" is an insert.
		if((saveMap.get(table.getGuidfield()))!=null&&saveMap.get(table.getGuidfield()).toString().length()>0){//修改操作
			eOpt = "update";
		}else{//添加操作
			eOpt = "insert";
		}
		//调用业务处理类保存前业务处理方法，如果为业务异常，则将异常显示在页面
		if(table.getYwclass()!=null&&!table.getYwclass().equals("")){//有业务处理类，则进行数据处理
			// The business class sees the data before any write; a non-empty "msg" from addItem or
			// editItem returns at once, so nothing is stored.
			IdictYwBus ywClass = (IdictYwBus) Context.getBean(table.getYwclass());
			if(eOpt.equals("insert")){//添加操作业务处理
				resultMap = ywClass.addItem(table,saveMap);
			}else if(eOpt.equals("update")){//保存操作业务处理
				resultMap = ywClass.editItem(table,saveMap);
			}
			if(resultMap.get("msg")!=null&&resultMap.get("msg").toString().length()>0){
				returnMap.put("msg", resultMap.get("msg"));
				return returnMap;
			}
		}
		//结束--调用业务处理类保存前业务处理方法
		if(eOpt.equals("insert")){//添加操作
			//添加数据标识对象
			String dataKey = SimpleKey.getInstance().genKey();
			saveMap.put(table.getGuidfield(), dataKey);
			dictManager.addItem(table, saveMap);
		}else if(eOpt.equals("update")){//保存操作
			dictManager.saveItem(table, saveMap);
			// After an update, the row is read back and run through setOneDictMap so refer, date
			// and number values are in display form. gridOneList then holds one string per visible
			// field in field order, matching the gridHeadStr columns, with "" for null or empty
			// values.
			Map recordMap = dictManager.getOneDict(table, saveMap.get(table.getGuidfield()).toString());
			setOneDictMap(table, recordMap);
			List gridOneList = new ArrayList();
			for (Field field : table.getField()) {
				Object value = recordMap.get(field.getName());
				if(field.getGridshow().equals("Y")){
					if(value==null||value.toString().length()<=0){
						gridOneList.add("");
					}else{
						gridOneList.add(recordMap.get(field.getName()).toString());
					}
				}
			}
			returnMap.put("gridOneList", gridOneList);
		}
		return returnMap;
	}
	/**
	 * 获取表的一条数据
	 */
	@SuppressWarnings("unchecked")
	public Map getOneDict(Map datas) throws Exception{
		// On success the formatted record map itself is returned; a missing record gives a map
		// holding only "msg".
		HashMap returnMap = null;
		String dictValue = datas.get("dict").toString();
		String guid = datas.get("cGUID").toString();
		//配置文件路径
		String configPath = SessUtil.getSession().getServletContext().getRealPath("/");
		//配置文件数据对象
		Table table = DictUtil.getTable(configPath, dictValue);
		Map recordMap = dictManager.getOneDict(table, guid);
		if(recordMap==null){
			returnMap = new HashMap();
			returnMap.put("msg", "该记录已经不存在");
			return returnMap;
		}
		for (Field field : table.getField()) {
			Object value = recordMap.get(field.getName());
			// A date string longer than 10 characters keeps only its first 10, so a 19-character
			// timestamp becomes its date part. A bigdecimal longer than 10 characters is
			// reformatted with gridprecision digits, so gridprecision must parse as an int.
			if(field.getDbdata().equals("date")){//日期类型格式化
				if(!(value==null)&&value.toString().length()>10){
					recordMap.put(field.getName(), value.toString().substring(0,10));
				}
			}else if(field.getDbdata().equals("bigdecimal")&&value!=null&&value.toString().length()>10){//大数据类型
				recordMap.put(field.getName(), DictUtil.formatNumber(value,Integer.parseInt(field.getGridprecision())));
			}
			// Here seltable parts are [0] key column, [1] code column, [2] name column and [3]
			// table. The stored key is replaced by a map of cGUID/cCode/cName, or three empty
			// strings when no row matches, which is richer than the name-only value setOneDictMap
			// produces.
			if(field.getFormtype().equals("refer")){//参照控件,赋值数据
				String[] selDatas = field.getSeltable().split("~");
				Map returnTableData = dictManager.getMap("select * from "+selDatas[3]+" where "+selDatas[0]+"='"+sqlValue(recordMap.get(field.getName()))+"'");
				Map returnMapValue = new HashMap();
				if(returnTableData!=null){
					returnMapValue.put("cGUID", returnTableData.get(selDatas[0]));
					returnMapValue.put("cCode", returnTableData.get(selDatas[1]));
					returnMapValue.put("cName", returnTableData.get(selDatas[2]));
				}else{
					returnMapValue.put("cGUID", "");
					returnMapValue.put("cCode", "");
					returnMapValue.put("cName", "");
				}
				recordMap.put(field.getName(), returnMapValue);
			}else if(field.getFormtype().equals("referselect")){//多选参照
				List mulReferList = new ArrayList();
				String[] showField = value==null?new String[0]:value.toString().split(",");
				String[] selDatas = field.getSeltable().split("~");
				for (String fieldValue : showField) {
					Map returnTableData = dictManager.getMap("select * from "+selDatas[2]+" where "+selDatas[0]+"='"+sqlValue(fieldValue)+"'");
					if(returnTableData!=null){
						Map returnMapValue = new HashMap();
						returnMapValue.put("dm", returnTableData.get(selDatas[0]).toString());
						returnMapValue.put("mc", returnTableData.get(selDatas[1]).toString());
						mulReferList.add(returnMapValue);
					}
				}
				recordMap.put(field.getName(), mulReferList);
			}
		}
		//业务处理：若设置业务处理类，则调用业务处理类编辑前只读字段处理程序
		if(table.getYwclass()!=null&&!table.getYwclass().equals("")){//有业务处理类，则进行数据处理
			IdictYwBus ywClass = (IdictYwBus) Context.getBean(table.getYwclass());
			// The business class's editItemPre result travels with the record under "readOnlyMap".
			recordMap.put("readOnlyMap", ywClass.editItemPre(table,recordMap));
		}
		//业务处理_结束
		return recordMap;
	}
	/**
	 * 删除一条记录的嵌套处理 返回错误信息，不能删除
	 * @param table 表对象
	 * @param guid 删除记录标识
	 * @return msg String 错误信息
	 */
	@SuppressWarnings("unchecked")
	private String delDictItemNest(Table table,String guid){

		// Works depth first: every child subtree is checked before this node, and the first
		// non-null message from any descendant ends the walk. Then come the business veto and the
		// reference checks; null means the whole subtree may be deleted. Messages end with a
		// newline.
		List childrenList = dictManager.getDictChildList(table, guid);
		if(childrenList!=null&&childrenList.size()>0){
			for (Iterator iterator = childrenList.iterator(); iterator.hasNext();) {
				Map map = (Map) iterator.next();
				String msg = delDictItemNest(table, map.get(table.getGuidfield()).toString());
				if(msg!=null){
					return msg;
				}
			}
		}
		//业务处理：若设置业务处理类，则调用业务处理类删除前处理程序
		//用户自定义异常，则返回异常信息
		if(table.getYwclass()!=null&&!table.getYwclass().equals("")){//有业务处理类，则进行数据处理
			IdictYwBus ywClass = (IdictYwBus) Context.getBean(table.getYwclass());
			Map ywMap = ywClass.delItem(table, guid);
			if(ywMap.get("msg")!=null&&ywMap.get("msg").toString().length()>0){
				return ywMap.get("msg").toString()+"\n";
			}
		}//业务处理_结束
		// Relating entries are tested in order and the first one still referencing guid ends the
		// check; the message names relfieldname when it is set and falls back to a generic wording
		// otherwise.
		if(table.getRelating()!=null){//表被子表引用，判断关联引用是否存在
			for (int i = 0; i < table.getRelating().size(); i++) {
				Relating related = table.getRelating().get(i);
				if(dictManager.getRelaingItem(table, related, guid)){
					if(related.getRelfieldname()!=null&&related.getRelfieldname().length()>0){
						return "该记录被["+" "+related.getReltablename()+" ]的["+" "+related.getRelfieldname()+" ]引用，不能删除！\n";
					}else{
						return "该记录被["+" "+related.getReltablename()+" ]的相关字段引用，不能删除！\n";
					}
				}
			}
		}
		return null;
	}
	/**
	 * 删除一到多条记录 如果有子记录，级联删除
	 */
	@SuppressWarnings("unchecked")
	public Map delDictItem(Map datas) throws Exception{
		Map returnMap = new HashMap();
		String dictValue = datas.get("dict").toString();
		// Ids are processed in list order, each checked and then deleted, so ids before a blocked
		// one stay deleted; with "a,b", a is removed and b's message comes back under "rtnmsg",
		// not "msg".
		String[] guidV = datas.get("ids").toString().split(",");
		//配置文件路径
		String configPath = SessUtil.getSession().getServletContext().getRealPath("/");
		//配置文件数据对象
		Table table = DictUtil.getTable(configPath, dictValue);
		String msg = null;
		for (int j = 0; j < guidV.length; j++) {
			msg = delDictItemNest(table, guidV[j]);
			if(msg==null){//删除操作
				dictManager.delTreeItems(table, guidV[j]);
			}else{
				returnMap.put("rtnmsg", msg.toString());
				return returnMap;
			}
		}
		return returnMap;
	}
	/**
	 * 禁用/启用记录
	 */
	@SuppressWarnings("unchecked")
	public Map forbidItem(Map datas) throws Exception{
		Map returnMap = new HashMap();
		String dictValue = datas.get("dict").toString();
		String guid = datas.get("ids").toString();
		// nowStatus is the status the page last saw, 1 or 0; it must parse as an int.
		int status = Integer.parseInt(datas.get("nowStatus").toString());//当前选中数据的状态
		//配置文件路径
		String configPath = SessUtil.getSession().getServletContext().getRealPath("/");
		//配置文件数据对象
		Table table = DictUtil.getTable(configPath, dictValue);
		Map records = dictManager.getMap("select * from "+table.getName()+" where "+table.getGuidfield()+"='"+sqlValue(guid)+"'");
		if(records==null){
			returnMap.put("msg", "该记录已经被删除");
			return returnMap;
		}
		//验证当前数据状态与当前前台最新数据状态是否一致
		if(!(Integer.parseInt(records.get(table.getStatusfield()).toString())==status)){
			if(status==1){
				returnMap.put("msg", "该记录已经禁用，请刷新数据");
				return returnMap;
			}else if(status==0){
				returnMap.put("msg", "该记录已经启用，请刷新数据");
				return returnMap;
			}
		}//验证结束
		//业务处理：若设置业务处理类，则调用业务处理类禁用/启用记录前处理程序
		if(table.getYwclass()!=null&&!table.getYwclass().equals("")){//有业务处理类，则进行数据处理
			IdictYwBus ywClass = (IdictYwBus) Context.getBean(table.getYwclass());
			// The business class receives the status the page saw, not the target status.
			Map ywMap = ywClass.forbidItem(table, guid, status);
			if(ywMap.get("msg")!=null&&ywMap.get("msg").toString().length()>0){
				returnMap.put("msg", ywMap.get("msg"));
				return returnMap;
			}
		}//业务处理结束
		int curStatus;
		// Toggles the status: 1 becomes 0, and any other value becomes 1, so nowStatus 0 gives 1.
		if(status==1){//当前目标数据已启用，则执行禁用该目录操作
			curStatus = 0;
		}else{
			curStatus = 1;//当前目标数据已禁用，则执行启用该目录操作
		}
		dictManager.forbidItem(table, guid, curStatus);
		return returnMap;
	}
	/**
	 * 参照获取数据
	 */
	@SuppressWarnings("unchecked")
	public Map getReferData(Map datas){
		Map returnMap = new HashMap();
		String guidField = datas.get("guidfield").toString();
		String codeField = datas.get("codefield").toString();
		String nameField = datas.get("namefield").toString();
		String tableName = datas.get("table").toString();
		String codeValue = datas.get("value").toString().trim();
		// Only the table and code field are spliced into the SQL, so both must look like
		// identifiers, dots allowed: "dbo.T_Item" passes and "T x" throws
		// IllegalArgumentException. The trimmed value goes as a bind parameter, and guidfield and
		// namefield are only used as map keys.
		if (!tableName.matches("[A-Za-z_][A-Za-z0-9_.]*") || !codeField.matches("[A-Za-z_][A-Za-z0-9_.]*"))
			throw new IllegalArgumentException("invalid table or field name");
		Map returnTableData = dictManager.getMap("select * from "+tableName+" where "+codeField+"=?", codeValue);
		// A missing row gives only "msg"; otherwise cGUID, cCode and cName come from the
		// configured columns.
		if(returnTableData==null){
			returnMap.put("msg", "参照数据不存在");
			return returnMap;
		}
		//返回数据对象
		returnMap.put("cGUID", returnTableData.get(guidField));
		returnMap.put("cCode", returnTableData.get(codeField));
		returnMap.put("cName", returnTableData.get(nameField));
		return returnMap;
	}
	/**
	 * 刷新下拉选框
	 */
	@SuppressWarnings("unchecked")
	public Map refreshSelect(Map datas) throws Exception{
		Map returnMap = new HashMap();
		String dictValue = datas.get("dict").toString();
		//配置文件路径
		String configPath = SessUtil.getSession().getServletContext().getRealPath("/");
		//配置文件数据对象
		Table table = DictUtil.getTable(configPath, dictValue);
		// Only fields whose seltable starts with "1" get a fresh list keyed by field name; inline
		// "0" lists are left out. Every field needs a seltable or split fails.
		for (Field field : table.getField()) {
			String[] fieldData = field.getSeltable().split("~");
			if(fieldData[0].equals("1")){
				List list = dictManager.getList(fieldData[1]);
				returnMap.put(field.getName(), list);
			}
		}
		return returnMap;
	}
	/**
	 * For each tab, builds a div holding a four-column table of label/input pairs, two pairs per
	 * row; tabArray records each tab's name and text in tab order.
	 */
	private void setHtml(Table table,Map returnMap){
		StringBuffer addEditTableHtml = new StringBuffer();
		String[][] tabArray = new String[table.getTab().size()][2];
		for (int i = 0; i < table.getTab().size(); i++) {
			Tab tab = table.getTab().get(i);
			String tabName = tab.getName();
			String tabText = tab.getText();
			//保存到名称数组
			tabArray[i][0] = tabName;
			tabArray[i][1] = tabText;
			addEditTableHtml.append("<div id='").append(tabName).append("' class='ylayout-inactive-content'>");
			// The first row of empty cells fixes the column widths at 15/35/15/35 percent.
			addEditTableHtml.append("<table><tr><td width='15%'>&nbsp;</td><td width='35%'>&nbsp;</td><td width='15%'>&nbsp;</td><td width='35%'>&nbsp;</td></tr>");
			int num = 0;
			for (int j = 0; j < table.getField().size(); j++) {
				Field field = table.getField().get(j);
				if(field.getTabname().equals(tabName)){
					// The guid field never gets a visible input; a hidden input is added after all
					// tabs instead. Fields whose tabname matches no tab are never rendered.
					if(field.getName().equals(table.getGuidfield())){//判断是否为主键
						continue;
					}
					// num counts fields rendered in this tab: a row opens when num is even before
					// the field and closes when it becomes even after it. With three fields, the
					// first two share a row, and the third opens a row that </table> follows
					// directly.
					if(num%2==0){
						addEditTableHtml.append("<tr>");
					}
					StringBuffer eventBuffer = new StringBuffer();
					if(field.getEvent()!=null){
						for (Event event : field.getEvent()) {
							// Each configured event becomes an attribute, name="text", placed on
							// the input.
							eventBuffer.append(" ").append(event.getName()).append("=").append("\"").append(event.getText()).append("\"");
						}
					}
					// A nonull value of "Y" adds a red asterisk after the label; any other value
					// adds a space.
					String nonull = field.getNonull().equals("Y")?"<label style='color:red'>*</label>":"&nbsp;";
					addEditTableHtml.append("<td align='right'>").append(field.getCnname()).append(":").append(nonull).append("</td>");
					String formType = field.getFormtype();
					if(formType.equals("text")){
						addEditTableHtml.append("<td><input type='text' style='width:180' id='").append(field.getName()).append("'").append(eventBuffer.toString()).append("></td>");
					}else if(formType.equals("int")){
						// maxlength comes straight from inputlimit, and keypresses are filtered by
						// the page's regInput1 function.
						addEditTableHtml.append("<td><input type='text' style='width:180' style='ime-mode:Disabled' maxlength=").append(field.getInputlimit()).append(" id='").append(field.getName()).
						append("' onkeypress = 'return regInput1(this, String.fromCharCode(event.keyCode))' ").append(eventBuffer.toString()).append("></td>");
					}else if(formType.equals("bigdecimal")){
						// inputlimit is "m~n"; maxlength is m+n+1 to leave room for the point, so
						// "10~2" gives maxlength 13 and regInput5(this,10,2). Pasting is blocked.
						String[] dataSet = field.getInputlimit().split("~");
						int num1 = Integer.parseInt(dataSet[0]);
						int num2 = Integer.parseInt(dataSet[1]);
						addEditTableHtml.append("<td><input type='text' style='width:180' style='ime-mode:Disabled' maxlength=").append(num1+num2+1).append(" id='").append(field.getName()).
						append("' onkeypress='return regInput5(this,").append(num1).append(",").append(num2).append(")' onpaste='return false;'").append(eventBuffer.toString()).append("></td>");
					}else if(formType.equals("textarea")){
						addEditTableHtml.append("<td><textarea rows=3 style='width:180;height:53' id='").append(field.getName()).append("'").append(eventBuffer.toString()).append("></textarea></td>");
					}else if(formType.equals("refer")){
						// The four seltable parts are passed to referBlur in the same order, with
						// the typed value; the image runs the field's refer script.
						String[] selDatas = field.getSeltable().split("~");
						addEditTableHtml.append("<td><input type='text' style='width:160' cGUID='' cCode='' cName='' id='").append(field.getName()).append("' value=''").append(eventBuffer.toString()).
						append(" onblur=\"referBlur(this,'").append(selDatas[0]).append("','").
						append(selDatas[1]).append("','").
						append(selDatas[2]).append("','").
						append(selDatas[3]).
						append("',this.value)\" onfocus=\"referFocus(this)\"><img src='../img/refer.gif' onClick=\"").append(field.getRefer()).append("\"/></td>");
					}else if(formType.equals("referselect")){//多选参照控件
						// The list is disabled and filled by the refer script; the delete image
						// walks the options backwards so that removing one does not shift the
						// indexes still to be visited.
						addEditTableHtml.append("<td><select disabled style='width:140' id='").append(field.getName()).append("' size=3 multiple=true ").append(eventBuffer.toString()).append("></select>").
						append("<img src='../img/refer.gif' onClick=\"").append(field.getRefer()).append("\"/>").
						append("<img src='../img/Delete.gif' onClick=\"var ops=$('").append(field.getName()).
						append("').options;for(var i=ops.length-1;i>=0;i--){if(ops[i].selected){ops[i]=null;}}\"/></td>");
					}else if(formType.equals("checkbox")){
						addEditTableHtml.append("<td><input type='checkbox' id='").append(field.getName()).append("' value=''").append(eventBuffer.toString()).append("></td>");
					}else if(formType.equals("select")||formType.equals("multiselect")){//下拉框数据赋值
						addEditTableHtml.append("<td><select style='width:180' id='").append(field.getName()).append("' ");
						if(formType.equals("multiselect")){
							addEditTableHtml.append("size=3 multiple=true ");
						}
						addEditTableHtml.append(eventBuffer.toString()).append(">");
						String[] selDatas = field.getSeltable().split("~");
						if(selDatas[0].equals("0")){
							String[] datas = selDatas[1].split("#");
							if(formType.equals("select")){
								addEditTableHtml.append("<option value=''>--请选择--</option>");
							}
							for (int k = 0; k < datas.length; k++) {
								String[] items = datas[k].split(":");
								addEditTableHtml.append("<option value='").append(items[0]).append("'>").append(items[1]).append("</option>");
							}
						}else if(selDatas[0].equals("1")){
							List list = dictManager.getList(selDatas[1]);
							if(formType.equals("select")){
								addEditTableHtml.append("<option value=''>--请选择--</option>");
							}
							for (int k = 0; k < list.size(); k++) {
								Map map = (Map) list.get(k);
								addEditTableHtml.append("<option value='").append(map.get("dm")).append("'>").append(map.get("mc")).append("</option>");
							}
						}
						addEditTableHtml.append("</select></td>");
					}else if(formType.equals("date")){//日期类型
						addEditTableHtml.append("<td><input type='text' style='width:160' id='").append(field.getName()).append("'").append(eventBuffer.toString()).append(">");
						addEditTableHtml.append("<img src='../img/refer.gif' onClick=\"var selDate=showModalDialog('calendar.html', 'yyyy-mm-dd' ,'dialogWidth:286px;dialogHeight:221px;status:no;help:no;');").
						append("if(selDate!=null)$('").append(field.getName()).append("').value=selDate;\" /></td>");
					}
					// A formtype matched by no branch still counts here, leaving a label cell with
					// no input beside it.
					num++;
					if(num%2==0){
						addEditTableHtml.append("</tr>");
					}
				}
			}
			addEditTableHtml.append("</table>").append("</div>");
		}
		//添加表单隐藏主键
		if(table.getGuidfield()!=null&&table.getGuidfield().trim().length()>0){
			addEditTableHtml.append("<input type='hidden' style='width:180' id='").append(table.getGuidfield()).append("'>");
		}
		//返回表HTML
		returnMap.put("addedithtml", addEditTableHtml.toString());
		returnMap.put("tabArray", tabArray);
	}
	@SuppressWarnings("unchecked")
	private void setXmlData(Map returnMap,Table table,Map data){
		//数据信息XML
		StringBuffer xmlBuffer = new StringBuffer();
		// onlyone is true when there is exactly one root, and that single root row is then
		// rendered open.
		xmlBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>");
		List rootList =   dictManager.getTreeRoot(table);
		boolean onlyone = false;//根目录是否只有一个目录
		if(rootList!=null&&rootList.size()==1){//根目录中默认打开的目录
			onlyone = true;
		}
		for (Iterator iterator = rootList.iterator(); iterator.hasNext();) {
			Map map = (Map) iterator.next();
			// Each root is formatted in place before rendering, so refer, multi-value, date and
			// number fields show display values.
			setOneDictMap(table, map);
			xmlBuffer.append(getTreeGridXml(table,map,onlyone));
		}
		xmlBuffer.append("</rows>");
		//设置树型表格XML数据
		returnMap.put("gridXML", xmlBuffer.toString());
	}
	@SuppressWarnings("unchecked")
	private String getTreeGridXml(Table table,Map map,boolean onlyone){
		boolean isStatus = false;
		if(table.getStatusfield()!=null&&table.getStatusfield().trim().length()>0){
			isStatus = true;
		}
		StringBuffer xml = new StringBuffer();
		String statusString = "";
		//当前数据存在状态字段且状态不为1时，行标红
		if(table.getStatusfield()!=null&&table.getStatusfield().length()>0){
			// When a status field is configured, any status other than "1" colours the row red;
			// the status value must not be null.
			if(!map.get(table.getStatusfield()).toString().equals("1")){
				statusString = " style='color:#FF0000'";
			}
		}
		String openStr = "";
		if(onlyone){
			openStr = " open='1'";
		}
		// The row id is the guid value, and iStatus userdata keeps the raw status for the page.
		xml.append("<row id='").append(map.get(table.getGuidfield())).append("'").append(statusString).append(openStr).append(">");
		if(isStatus){
			xml.append("<userdata name='iStatus'>").append(map.get(table.getStatusfield())).append("</userdata>");
		}
		for (Iterator iterator2 = table.getField().iterator(); iterator2.hasNext();) {
			Field field = (Field) iterator2.next();
			if(field.getGridshow().equals("Y")){//数据格显示时，设置赋值
				// Cells are written only for visible fields, escaped by xmlValue, in the same
				// order as gridHeadStr.
				xml.append("<cell>").append(map.get(field.getName())==null?"":xmlValue(map.get(field.getName()))).append("</cell>");
			}
		}
		// Children are looked up by this row's fieldkey value, not its guid, and each child is
		// formatted and rendered recursively as a nested row element that is never marked open.
		List nextList =   dictManager.getNextList(table, map.get(table.getFieldkey()).toString());//字典的下级字典
		for (Iterator iterator = nextList.iterator(); iterator.hasNext();) {
			Map map2 = (Map) iterator.next();
			setOneDictMap(table, map2);//数据格式化处理
    		xml.append(getTreeGridXml(table,map2,false));
    	}
		xml.append("</row>");
    	return xml.toString();
	}
	/**
	 * 构造数据对象,数据格式化
	 */
	@SuppressWarnings("unchecked")
	private void setOneDictMap(Table table,Map rowMap){
		// Rewrites rowMap in place for display. Date and bigdecimal handling matches getOneDict,
		// and a refer key becomes the name from column [2] of table [3], or "". multiselect reads
		// [2] key, [3] name, [4] table, and referselect reads [0] key, [1] name, [2] table.
		for (Iterator iterator = table.getField().iterator(); iterator.hasNext();) {
			Field field = (Field) iterator.next();
			Object value = rowMap.get(field.getName());
			if(field.getDbdata().equals("date")){//日期类型格式化
				if(!(value==null)&&value.toString().length()>10){
					rowMap.put(field.getName(), value.toString().substring(0,10));
				}
			}else if(field.getDbdata().equals("bigdecimal")&&value!=null&&value.toString().length()>10){//大数据类型
				rowMap.put(field.getName(), DictUtil.formatNumber(value,Integer.parseInt(field.getGridprecision())));
			}
			if(field.getFormtype().equals("refer")){//参照控件,赋值数据
				String[] selDatas = field.getSeltable().split("~");
				Map returnTableData = dictManager.getMap("select * from "+selDatas[3]+" where "+selDatas[0]+"='"+sqlValue(rowMap.get(field.getName()))+"'");
				if(returnTableData!=null){
					rowMap.put(field.getName(), returnTableData.get(selDatas[2]));
				}else{
					rowMap.put(field.getName(), "");
				}
			}else if(field.getFormtype().equals("multiselect")||field.getFormtype().equals("referselect")){
				if(rowMap.get(field.getName())!=null){
					String[] showField = rowMap.get(field.getName()).toString().split(",");
					String[] selDatas = field.getSeltable().split("~");
					StringBuffer referNames = new StringBuffer();
					// Keys with no matching row are skipped, so "a,b" with only a found yields
					// just a's name.
					for (String fieldValue : showField) {
						if(field.getFormtype().equals("multiselect")){
							Map returnTableData = dictManager.getMap("select * from "+selDatas[4]+" where "+selDatas[2]+"='"+sqlValue(fieldValue)+"'");
							if(returnTableData!=null){
								referNames.append(returnTableData.get(selDatas[3])).append(",");
							}
						}else if(field.getFormtype().equals("referselect")){
							Map returnTableData = dictManager.getMap("select * from "+selDatas[2]+" where "+selDatas[0]+"='"+sqlValue(fieldValue)+"'");
							if(returnTableData!=null){
								referNames.append(returnTableData.get(selDatas[1])).append(",");
							}
						}
					}
					String reStr = referNames.toString();
					// Removes the comma left after the last name; when nothing matched, the value
					// becomes an empty string.
					if(reStr.length()>0){//去掉末尾的逗号
						reStr = reStr.substring(0, reStr.length()-1);
					}
					rowMap.put(field.getName(), reStr);
				}
			}
		}
	}
}
