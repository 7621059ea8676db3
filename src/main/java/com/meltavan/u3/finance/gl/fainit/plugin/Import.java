/*
 * Imports opening ledger balances from an uploaded three-sheet Excel workbook during a form
 * submit, inserting one database row for each non-blank spreadsheet row. doSubmitAction finds the
 * uploaded template and loads the current year and month and the account lookup SQL into fields.
 * It then reads sheet 0 with importAcctBook, builds the dimension lookup maps with getItemMap,
 * reads sheet 1 with importAssistBook and reads sheet 2 with importAcctCheckBook. The import
 * methods depend on fields set earlier in that same call, and importAcctCheckBook reads the
 * guidMap entries that importAssistBook writes, so the sheet order cannot change. The first
 * invalid row stops the import with an exception, and the uploaded file is deleted whether or not
 * the import succeeded.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.fainit.util.Constants;
import com.meltavan.u3.finance.gl.fainit.util.MathUtil;
import com.meltavan.u3.finance.gl.fainit.util.ParamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.Sheet;
import jxl.Workbook;

import org.apache.commons.lang.StringUtils;

/**
 * Instances keep per-submission state in fields. doSubmitAction reassigns db, math, guidMap,
 * basicAcctInfoSql and the period on each call, getItemMap rebuilds the two shared lookups, and
 * itemList and itemMap are rebuilt for every row of sheets 1 and 2.
 */
public class Import extends SqlPlugin implements SubmitListener {
	/**
	 * Taken from getDbService at the start of doSubmitAction and used by getItemMap and all three
	 * import methods, so none of them may run before doSubmitAction has assigned it.
	 */
	private DbSvr db;
	
	/**
	 * Parsed with Integer.parseInt from the iYear entry of ParamUtil.getTimeMap and bound as
	 * SMALLINT into every insert made here.
	 */
	private int iYear;// 年
	/**
	 * Parsed from the iMonth entry of the same time map as iYear and bound as SMALLINT next to it
	 * in every insert.
	 */
	private int iMonth;// 月
	/**
	 * Raw text of query finance_gl_fainit_search.32, run once per spreadsheet row with the
	 * dot-stripped account code as its only parameter. The import methods read cGUID, cCurGUID,
	 * cUomGUID and iPrecision from its one-row result, and, depending on the sheet, also iAcctItem
	 * or iContact.
	 */
	private String basicAcctInfoSql;// 基础会计科目信息查询sql
	/**
	 * Result of finance_gl_fainit_search.32_x for the account on the current row. It is replaced
	 * on every row of sheets 1 and 2 and is used only to fill itemMap.
	 */
	private List<Map> itemList;
	/**
	 * Rebuilt per row and maps each cIDFieldName enabled on that account, such as cDeptGUID or
	 * cAccItemGUID3, to its display name. Whether a key is present decides if a dimension cell
	 * must be filled or must be left blank.
	 */
	private Map<String, String> itemMap;//核算项目名称MAP
	/**
	 * Filled by getItemMap from cCode to cGUID. Lookups join a type prefix to the cell code, so
	 * cDeptCode plus 01 gives the key cDeptCode01, and a code resolves only when some cCode value
	 * has exactly that form.
	 */
	private Map<String, String> itemGUIDMap;//核算项目编码、GUIDMAP
	/**
	 * Filled by getItemMap from cIDFieldName to cName across all dimension types. It supplies the
	 * name for the error raised when a cell holds a code for a dimension the account lacks,
	 * because itemMap has no entry for that field then.
	 */
	private Map<String, String> itemMap_all;//总核算项目名称map
	
	/**
	 * Key is the account code followed by the GUIDs of every filled dimension on a sheet 1 row,
	 * and the value is the GUID generated for that row's insert. It is written only for accounts
	 * whose iContact is 1 and is read by importAcctCheckBook to link sheet 2 rows.
	 */
	private Map<String, String> guidMap;// 期初会计凭证分录 唯一标识

	/**
	 * Obtained from MathUtil.getMathUtil in doSubmitAction. Its getPrecision gives the default
	 * scale for quantities and currency amounts before HALF_UP rounding.
	 */
	private MathUtil math;// 小数点精度帮助类

	/**
	 * 页面控件值改变事件
	 */
	public void setValue(String id, String value) {
	}

	/**
	 * 提交事件，导入期初数据
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		System.out.println("0000000000000000");
		// Maps each upload key to its File. Only the entry whose key equals the template file name
		// is used below.
		Map fileInfoMap = null;// 上传的文件信息Map<String, File> key-filename,value-File,key-fieldid,value-File
		Set<String> keys = null;// 文件map 的key集合

		// Stays null unless a matching upload is found. The finally block deletes the file only
		// when it is non-null and still exists.
		File fileBasicInfo = null;

		Sheet rs = null;// sheet
		// Opened on the uploaded file and closed both after the sheets are read and again in
		// finally, so it is released even when a sheet fails.
		FileInputStream is = null;

		try {
			// 从DataMsgBus中取得上传的fileupload集合
			fileInfoMap = (Map) bus.getValue("fileupload");

			// A submit with no upload returns without loading the period, writing rows or sending
			// anything back to the page.
			if (fileInfoMap == null || fileInfoMap.isEmpty()) {
				return;
			}

			// Must be set before any import method runs, since the scale of every amount comes
			// from it.
			math = MathUtil.getMathUtil();// 实例化MathUtil

			
			// A new map on each submit keeps entries from an earlier workbook from matching detail
			// rows in this one.
			guidMap = new HashMap<String, String>();

			// Only the raw SQL text is kept. Each import method passes it to getOneRecorder
			// together with one account code.
			basicAcctInfoSql = createSqlWithId("finance_gl_fainit_search.32").getRawSql();

			db = this.getDbService();
			// The time section defaults to GL. When the bus value PT_CONTROL_SEC equals ftc_va_,
			// ignoring case, the year and month come from the TX entry of the time map instead.
			String PT_TIME_SEC = "GL";
			String PT_CONTROL_SEC = bus.getString("PT_CONTROL_SEC");
			if(PT_CONTROL_SEC != null &&PT_CONTROL_SEC.equalsIgnoreCase("ftc_va_")){
				PT_TIME_SEC = "TX";
			}
			// getTimeMap must return iYear and iMonth. A missing entry makes toString throw and a
			// non-numeric one makes parseInt throw, and both end as finance_gl_fainit_06 in the
			// catch below.
			Map map = ParamUtil.getTimeMap(db, PT_TIME_SEC);
			this.iYear = Integer.parseInt(map.get("iYear").toString());
			this.iMonth = Integer.parseInt(map.get("iMonth").toString());
			
			keys = fileInfoMap.keySet();

			// 上传文件集合，并存入文件
			for (String key : keys) {
				// The key is compared with the template file name ignoring case. The first match
				// wins, and any other uploaded files are ignored.
				if ("期初数据导入模板.xls".equalsIgnoreCase(key)) {
					fileBasicInfo = (File) fileInfoMap.get(key);
					break;
				}
			}

			// A missing or already removed file stops the import with a BusinessException before
			// any row is written.
			if (fileBasicInfo == null || !fileBasicInfo.exists()) {
				throw new BusinessException("请先上传《期初数据导入模板.xls》文件");
			}
			
			is = new FileInputStream(fileBasicInfo);

			// jxl reads the whole workbook from the stream. A file it cannot parse throws here and
			// reaches the user as finance_gl_fainit_06.
			Workbook wbWorkbook = Workbook.getWorkbook(is);

			// 导入科目信息
			rs = wbWorkbook.getSheet(0);
			// Sheet 0 holds per-account balances. It runs before getItemMap because it needs no
			// dimension lookups.
			importAcctBook(rs);

			
			// Must run before sheets 1 and 2, whose dimension checks read itemMap_all and
			// itemGUIDMap.
			getItemMap();
			// 导入辅助核算信息
			rs = wbWorkbook.getSheet(1);
			// Sheet 1 must precede sheet 2, because importAssistBook fills guidMap and
			// importAcctCheckBook looks up each detail row's key there.
			importAssistBook(rs);

			// 导入往来明细信息
			rs = wbWorkbook.getSheet(2);
			// Each sheet 2 row is inserted with the entry GUID found in guidMap. That GUID is null
			// when sheet 1 had no iContact-1 row with the same account and dimensions.
			importAcctCheckBook(rs);

			is.close();
			

			// Both counts are queried with the bus as the parameter source and are compared after
			// all three sheets are in.
			Number temp1 = db.queryForNumber("finance_gl_fainit_search.29",bus);
			Number temp2 = db.queryForNumber("finance_gl_fainit_search.27", bus);
			// Extra rows are inserted only when the search.27 count is lower than the search.29
			// count. For example, counts of 5 and 3 insert one row per record of search.28, while
			// equal counts skip this step.
			if(temp2.intValue() < temp1.intValue()){
				String strSQL = "";// insert EXC sql 字符串
				Map tempmap; 
				List<Map> list = db.queryForList("finance_gl_fainit_search.28",bus);
				SqlInfo exInsertSql = createSqlWithId("finance_gl_fainit_insert.3");
				strSQL = exInsertSql.getRawSql();
				for(int i = 0; i < list.size(); i++){
					tempmap = list.get(i);
					// Each record from search.28 gets a new key, its own cGUID, cCurGUID and
					// cUomGUID, the loaded period and a nanoTime string, bound in the order of
					// finance_gl_fainit_insert.3.
					Object[] values = { SimpleKey.getInstance().genKey(),tempmap.get("cGUID"), tempmap.get("cCurGUID"), this.iYear, this.iMonth, tempmap.get("cUomGUID"),System.nanoTime()+""};
					// Parallel to values: seven entries, with the two period fields bound as
					// SMALLINT.
					int[] sqlTypes = {Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.SMALLINT,Types.SMALLINT,Types.VARCHAR,Types.VARCHAR};
					Eso eo = new Eso(strSQL, values, sqlTypes);
					db.execute(eo);
				}
			}
			

			// The success alert and modal close are sent only after all three sheets and the extra
			// inserts finish without an exception.
			JsCommand init_js = new JsCommand();
			String str = "alert('导入成功！');PT.closeModal();";
			init_js.addCommandSentence(str);
			form.sendCommand(init_js);
		} catch (Exception e) {
			// BusinessException and CodeException pass through unchanged so their messages reach
			// the user. Any other failure, such as a parse, number or I/O error, becomes the
			// generic finance_gl_fainit_06. Rows already executed before the failure are not
			// removed by this class.
			e.printStackTrace();
			if (e instanceof BusinessException) {
				throw (BusinessException) e;
			} else if (e instanceof CodeException) {
				throw (CodeException) e;
			} else {
				throw new CodeException("finance_gl_fainit_06", new String[0]);
			}
		} finally {
			try {
				if (is != null) {
					is.close();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Deletion happens on every path, including validation failures, so a retry needs a
			// fresh upload.
			if (fileBasicInfo != null &&fileBasicInfo.exists()) {
				fileBasicInfo.delete();
			}
		}

	}

	/**
	 * Builds the two lookups shared by sheets 1 and 2: dimension field name to display name, and
	 * prefixed code to GUID. It is called once per submit, after sheet 0 and before sheet 1.
	 */
	private void getItemMap() {
		this.itemMap_all = new HashMap<String, String>();
		List<Map> list_itemAll = this.getDbService().queryForList("finance_gl_fainit_search.24", new Object[0]);
		for (Map itemInfoAll : list_itemAll) {
			// A null cIDFieldName or cName makes toString throw, which doSubmitAction turns into
			// finance_gl_fainit_06.
			itemMap_all.put(itemInfoAll.get("cIDFieldName").toString(), itemInfoAll.get("cName").toString());
		}
		// Keys are stored exactly as returned. A later record with the same cCode replaces the
		// earlier GUID, so the last one returned wins.
		List<Map> listItemGUID = db.queryForList("finance_gl_fainit_search.getItemCodeGUID", new Object[0]);
		itemGUIDMap = new HashMap<String, String>();
		for (Map itemMap : listItemGUID) {
			itemGUIDMap.put(itemMap.get("cCode").toString(), itemMap.get("cGUID").toString());
		}
		
	}

	/**
	 * 导入事项一：导入科目信息
	 * 
	 * @param rs
	 */
	private void importAcctBook(Sheet rs) {
		// Sheet 0 layout: column 0 holds the account code and columns 1 to 9 hold amounts. Each
		// non-blank row becomes one insert.2 row, with zeros in the six numeric columns the sheet
		// does not supply.
		SqlInfo exInsertSql = createSqlWithId("finance_gl_fainit_insert.2");
		Map map;// 基础会计科目map
		int rows = rs.getRows();// excel中记录行数

		BigDecimal qtyLoaneb;
		BigDecimal debitQty;
		BigDecimal qtyCrediteb;
		BigDecimal eb;
		BigDecimal debitEb;
		BigDecimal creditEb;
		BigDecimal qtyLoanmb;
		BigDecimal debitMb;
		BigDecimal mb;
		// 如果记录行数小等于2行 跳过循环，不执行if 语句
		HashSet acctCodeSet = new HashSet();
		for (int row = 2; row < rows; row++) {
			// Dots are removed before lookup, so 1001.01 and 100101 name the same account. A blank
			// code cell skips the row whatever the other cells hold.
			String acctCode = rs.getCell(0, row).getContents().replaceAll("\\.", "");

			if (acctCode == null || acctCode.length() == 0) {
				continue;
			}

			// A code is added to the set only after its insert succeeds. The second row with the
			// same code therefore throws finance_gl_fainit_25 after the first row has already been
			// written.
			if (acctCodeSet.contains(acctCode)) {
				throw new CodeException("finance_gl_fainit_25", new String[] { acctCode});
			}
			// Each amount cell has the text "￥" (quote marks included) and all commas removed, and
			// a blank result becomes 0; for example, 1,234.50 becomes 1234.50. Any other leftover
			// text, such as a bare ￥ or a space, makes the BigDecimal constructor throw.
			qtyLoaneb = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(1, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));
			eb = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(2, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));
			debitEb = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(3, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));
			debitQty = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(4, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));
			qtyCrediteb = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(5, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));
			creditEb = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(6, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));
			qtyLoanmb = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(7, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));
			mb = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(8, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));
			debitMb = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(9, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));

			// The account must exist in the base data. Otherwise finance_gl_fainit_14 names the
			// code, and rows earlier in the sheet stay inserted.
			map = db.getOneRecorder(basicAcctInfoSql, new Object[]{acctCode});
			
			if (map == null) {
				throw new CodeException("finance_gl_fainit_14", new String[] { acctCode});
			}
			
			// The three quantity fields round HALF_UP to the global quantity precision, and
			// debitEb, creditEb and debitMb round to the global currency precision, whatever the
			// account says. At scale 2, 3.145 becomes 3.15 and 3.144 becomes 3.14.
			qtyLoaneb = qtyLoaneb.setScale(this.math.getPrecision(Constants.INT_TYPE_QTY), BigDecimal.ROUND_HALF_UP);
			debitQty = debitQty.setScale(this.math.getPrecision(Constants.INT_TYPE_QTY), BigDecimal.ROUND_HALF_UP);
			qtyLoanmb = qtyLoanmb.setScale(this.math.getPrecision(Constants.INT_TYPE_QTY), BigDecimal.ROUND_HALF_UP);
			debitEb = debitEb.setScale(this.math.getPrecision(Constants.INT_TYPE_CUR), BigDecimal.ROUND_HALF_UP);
			creditEb = creditEb.setScale(this.math.getPrecision(Constants.INT_TYPE_CUR), BigDecimal.ROUND_HALF_UP);
			debitMb = debitMb.setScale(this.math.getPrecision(Constants.INT_TYPE_CUR), BigDecimal.ROUND_HALF_UP);

			// 科目未设置精度时使用默认金额精度
			if (map.get("iPrecision") == null) {
				eb = eb.setScale(this.math.getPrecision(Constants.INT_TYPE_CUR), BigDecimal.ROUND_HALF_UP);
				qtyCrediteb = qtyCrediteb.setScale(this.math.getPrecision(Constants.INT_TYPE_CUR), BigDecimal.ROUND_HALF_UP);
				mb = mb.setScale(this.math.getPrecision(Constants.INT_TYPE_CUR), BigDecimal.ROUND_HALF_UP);
			} else {
				// A set iPrecision overrides the default for eb, qtyCrediteb and mb only. For
				// example, iPrecision 0 turns 12.5 into 13 under HALF_UP.
				int precision = Integer.parseInt(map.get("iPrecision").toString());
				eb = eb.setScale(precision, BigDecimal.ROUND_HALF_UP);
				qtyCrediteb = qtyCrediteb.setScale(precision, BigDecimal.ROUND_HALF_UP);
				mb = mb.setScale(precision, BigDecimal.ROUND_HALF_UP);
			}

			// Bind order must match the placeholders of finance_gl_fainit_insert.2. It runs
			// nanoTime string, new key, account GUID, currency, year, month, unit, then the
			// amounts, with zeros in a block of four and a block of two. Both arrays hold 22
			// entries.
			Object[] values = { System.nanoTime()+"", SimpleKey.getInstance().genKey(), map.get("cGUID"), map.get("cCurGUID"), this.iYear, this.iMonth, map.get("cUomGUID"), mb, debitMb, eb, debitEb, qtyCrediteb, creditEb, new BigDecimal(0), new BigDecimal(0), new BigDecimal(0), new BigDecimal(0), qtyLoanmb, qtyLoaneb, debitQty, new BigDecimal(0), new BigDecimal(0)
			};

			int[] sqlTypes = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.SMALLINT, Types.VARCHAR, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC };
			// Each value's SQL type comes from the same index in sqlTypes. Changing the insert SQL
			// therefore means changing values and sqlTypes in step.
			Eso eo = new Eso(exInsertSql.getRawSql(), values, sqlTypes);
			this.db.execute(eo);
			acctCodeSet.add(acctCode);
		}
	}

	/**
	 * 导入事项二：导入辅助核算信息
	 * 
	 * @param rs
	 */
	private void importAssistBook(Sheet rs) {
		// Wraps the whole sheet so that any failure other than the platform exceptions is reported
		// as finance_gl_fainit_06.
		try {
			String date = null;
			Date dined = null;
			// Holds the account-plus-dimensions key of each imported row. Because it is a list,
			// each contains check scans every earlier row.
			List<String> sIDAndiIDs = new ArrayList<String>();
			
			String regex = "^((\\d{2}(([02468][048])|([13579][26]))[-]((((0?[13578])|(1[02]))[-]((0?[1-9])|([1-2][0-9])|(3[01])))|"   
			            + "(((0?[469])|(11))[-]((0?[1-9])|([1-2][0-9])|(30)))|(0?2[-]?((0?[1-9])|([1-2][0-9])))))|(\\d{2}(([02468][1235679])|"  
			            + "([13579][01345789]))[-]((((0?[13578])|(1[02]))[-]?((0?[1-9])|([1-2][0-9])|(3[01])))|(((0?[469])|(11))[-]((0?[1-9])|"   
			            + "([1-2][0-9])|(30)))|(0?2[-]((0?[1-9])|(1[0-9])|(2[0-8]))))))$";   
			// Every non-blank date cell must match this pattern before SimpleDateFormat with
			// yyyy-MM-dd parses it. A mismatch throws finance_gl_fainit_08 with no message
			// arguments.
			Pattern p = Pattern.compile(regex);    
			
			// Sheet 1 layout: 0 account, 1 to 14 and 26 to 30 dimension codes, 15 to 23 amounts,
			// 24 date, 25 note, 31 job value. Each non-blank account cell produces one insert.1
			// row.
			SqlInfo exInsertSql = createSqlWithId("finance_gl_fainit_insert.1");
			Map map;// 基础会计科目map
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			int rows = rs.getRows();// excel中记录行数

			BigDecimal qtyLoaneb;
			BigDecimal debitQty;
			BigDecimal qtyCrediteb;
			BigDecimal eb;
			BigDecimal debitEb;
			BigDecimal creditEb;
			BigDecimal qtyLoanmb;
			BigDecimal debitMb;
			BigDecimal mb;
			
			// 如果记录行数小等于2行 跳过循环，不执行if 语句
			for (int row = 2; row < rows; row++) {
				// All nineteen dimension GUIDs start null on each row, so an unused dimension
				// binds as SQL null.
				String dept_guid = null;
				String cust_guid = null;
				String sup_guid = null;
				String emp_guid = null;
				String item1_guid = null;
				String item2_guid = null;
				String item3_guid = null;
				String item4_guid = null;
				String item5_guid = null;
				String item6_guid = null;
				String item7_guid = null;
				String item8_guid = null;
				String item9_guid = null;
				String item10_guid = null;
				String stor_guid = null;
				String mate_guid = null;
				String revenueGuid = null;
				String funtionOutGuid = null;
				String sshjjfl_guid = null;

				String acctCode = rs.getCell(0, row).getContents().replaceAll("\\.", "");
				if (acctCode == null || acctCode.length() == 0) {
					continue;
				}
				// The duplicate key starts with the account code, and each filled dimension
				// appends its GUID in a fixed order. For example, account 100101 with department
				// GUID D1 and customer GUID C9 gives 100101D1C9.
				String guidForCheckBook =acctCode;
				map = db.getOneRecorder(basicAcctInfoSql, new Object[]{acctCode});
				// 如果基础会计科目中没有excel中科目编码，提示用户
				if (map == null) {
					throw new CodeException("finance_gl_fainit_14", new String[] { acctCode});
				}
				// Sheet 1 accepts only accounts whose iAcctItem is not 0. A null iAcctItem makes
				// toString throw, which ends as finance_gl_fainit_06.
				if (map.get("iAcctItem").toString().equals("0")) {
					throw new CodeException("finance_gl_fainit_16", new String[] { acctCode});
				}
				
				String acct_guid = map.get("cGUID").toString();
				
				// Enabled dimensions are queried again on every row, even when consecutive rows
				// share an account.
				itemList = this.db.queryForList("finance_gl_fainit_search.32_x",new Object[]{acct_guid});
				
				itemMap = new HashMap<String, String>();
				for(Map itemInfo : itemList){
					itemMap.put(itemInfo.get("cIDFieldName").toString(), itemInfo.get("itemTypeName").toString());
				}
				
				// Only the text before the first full-width dash is kept, so a cell like 01－Sales
				// yields 01. An empty cell splits to a single empty string and counts as not
				// filled.
				String temp = rs.getCell(1, row).getContents().split("－")[0];
				// Every dimension follows the same three rules. A filled cell on an account
				// without that dimension throws finance_gl_fainit_18, a code missing from
				// itemGUIDMap throws finance_gl_fainit_15, and a blank cell on an account that has
				// the dimension throws finance_gl_fainit_19.
				if(temp.length()>0){
					//说明该区域必填，判断是否有该项目，如果没有，提示：科目信息维护中辅助核算信息未勾选。
					
					
					if(!itemMap.containsKey("cDeptGUID")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cDeptGUID")});
					}
					dept_guid = itemGUIDMap.get("cDeptCode"+temp);
					if(dept_guid == null){
						// The message names the unresolved code and the account's own display name
						// for the dimension.
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cDeptGUID")});
					}
					guidForCheckBook = guidForCheckBook + dept_guid;
				}else{
					if(itemMap.containsKey("cDeptGUID")){
						// This check means every dimension enabled on an account must be filled on
						// every row of that account.
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cDeptGUID")});
					}
				}
				
				// Customer, supplier and employee codes resolve the same way, using the cCustCode,
				// cSupCode and cEmpCode prefixes.
				temp = rs.getCell(2, row).getContents().split("－")[0];
				if(temp.length()>0){
					if(!itemMap.containsKey("cCustGUID")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cCustGUID")});
					}
					cust_guid = itemGUIDMap.get("cCustCode"+temp);
					if(cust_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cCustGUID")});
					}
					guidForCheckBook = guidForCheckBook + cust_guid;
				}else{
					if(itemMap.containsKey("cCustGUID")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cCustGUID")});
					}
				}
				temp = rs.getCell(3, row).getContents().split("－")[0];
				if(temp.length()>0){
					if(!itemMap.containsKey("cSupGUID")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cSupGUID")});
					}
					sup_guid = itemGUIDMap.get("cSupCode"+temp);
					if(sup_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cSupGUID")});
					}
					guidForCheckBook = guidForCheckBook + sup_guid;
				}else{
					if(itemMap.containsKey("cSupGUID")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cSupGUID")});
					}
				}
				temp = rs.getCell(4, row).getContents().split("－")[0];
				if(temp.length()>0){
					if(!itemMap.containsKey("cEmpGUID")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cEmpGUID")});
					}
					emp_guid = itemGUIDMap.get("cEmpCode"+temp);
					if(emp_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cEmpGUID")});
					}
					guidForCheckBook = guidForCheckBook + emp_guid;
				}else{
					if(itemMap.containsKey("cEmpGUID")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cEmpGUID")});
					}
				}
					
				// Columns 5 to 14 map to items 1 to 10, using cAccItemGUIDn as the field name and
				// cAccItemCoden as the code prefix.
				temp = rs.getCell(5, row).getContents().split("－")[0];
				if(temp.length()>0){
					if(!itemMap.containsKey("cAccItemGUID1")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cAccItemGUID1")});
					}
					item1_guid = itemGUIDMap.get("cAccItemCode1"+temp);
					if(item1_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cAccItemGUID1")});
					}
					guidForCheckBook = guidForCheckBook + item1_guid;
				}else{
					if(itemMap.containsKey("cAccItemGUID1")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cAccItemGUID1")});
					}
				}
				temp = rs.getCell(6, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cAccItemGUID2")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cAccItemGUID2")});
					}
					item2_guid = itemGUIDMap.get("cAccItemCode2"+temp);
					if(item2_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cAccItemGUID2")});
					}
					guidForCheckBook = guidForCheckBook + item2_guid;
				}else{
					if(itemMap.containsKey("cAccItemGUID2")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cAccItemGUID2")});
					}
				}
				temp = rs.getCell(7, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cAccItemGUID3")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cAccItemGUID3")});
					}
					item3_guid = itemGUIDMap.get("cAccItemCode3"+temp);
					if(item3_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cAccItemGUID3")});
					}
					guidForCheckBook = guidForCheckBook + item3_guid;
				}else{
					if(itemMap.containsKey("cAccItemGUID3")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cAccItemGUID3")});
					}
				}
				temp = rs.getCell(8, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cAccItemGUID4")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cAccItemGUID4")});
					}
					item4_guid = itemGUIDMap.get("cAccItemCode4"+temp);
					if(item4_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cAccItemGUID4")});
					}
					guidForCheckBook = guidForCheckBook + item4_guid;
				}else{
					if(itemMap.containsKey("cAccItemGUID4")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cAccItemGUID4")});
					}
				}
				temp = rs.getCell(9, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cAccItemGUID5")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cAccItemGUID5")});
					}
					item5_guid = itemGUIDMap.get("cAccItemCode5"+temp);
					if(item5_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cAccItemGUID5")});
					}
					guidForCheckBook = guidForCheckBook + item5_guid;
				}else{
					if(itemMap.containsKey("cAccItemGUID5")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cAccItemGUID5")});
					}
				}
				temp = rs.getCell(10, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cAccItemGUID6")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cAccItemGUID6")});
					}
					item6_guid = itemGUIDMap.get("cAccItemCode6"+temp);
					if(item6_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cAccItemGUID6")});
					}
					guidForCheckBook = guidForCheckBook + item6_guid;
				}else{
					if(itemMap.containsKey("cAccItemGUID6")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cAccItemGUID6")});
					}
				}
				temp = rs.getCell(11, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cAccItemGUID7")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cAccItemGUID7")});
					}
					item7_guid = itemGUIDMap.get("cAccItemCode7"+temp);
					if(item7_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cAccItemGUID7")});
					}
					guidForCheckBook = guidForCheckBook + item7_guid;
				}else{
					if(itemMap.containsKey("cAccItemGUID7")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cAccItemGUID7")});
					}
				}
				temp = rs.getCell(12, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cAccItemGUID8")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cAccItemGUID8")});
					}
					item8_guid = itemGUIDMap.get("cAccItemCode8"+temp);
					if(item8_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cAccItemGUID8")});
					}
					guidForCheckBook = guidForCheckBook + item8_guid;
				}else{
					if(itemMap.containsKey("cAccItemGUID8")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cAccItemGUID8")});
					}
				}
				temp = rs.getCell(13, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cAccItemGUID9")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cAccItemGUID9")});
					}
					item9_guid = itemGUIDMap.get("cAccItemCode9"+temp);
					if(item9_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cAccItemGUID9")});
					}
					guidForCheckBook = guidForCheckBook + item9_guid;
				}else{
					if(itemMap.containsKey("cAccItemGUID9")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cAccItemGUID9")});
					}
				}
				temp = rs.getCell(14, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cAccItemGUID10")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cAccItemGUID10")});
					}
					item10_guid = itemGUIDMap.get("cAccItemCode10"+temp);
					if(item10_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cAccItemGUID10")});
					}
					guidForCheckBook = guidForCheckBook + item10_guid;
				}else{
					if(itemMap.containsKey("cAccItemGUID10")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cAccItemGUID10")});
					}
				}
				// Columns 15 to 25 hold amounts, date and note, so the dimension columns resume at
				// 26 with cMateGUID, then cStorGUID, CRevenueGUID, CFuntionOutGUID and
				// CEcomomicOutGUID.
				temp = rs.getCell(26, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cMateGUID")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cMateGUID")});
					}
					mate_guid = itemGUIDMap.get("cMateCode"+temp);
					if(mate_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cMateGUID")});
					}
					guidForCheckBook = guidForCheckBook + mate_guid;
				}else{
					if(itemMap.containsKey("cMateGUID")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cMateGUID")});
					}
				}
				
				temp = rs.getCell(27, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cStorGUID")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cStorGUID")});
					}
					stor_guid = itemGUIDMap.get("cStorCode"+temp);
					if(stor_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cStorGUID")});
					}
					guidForCheckBook = guidForCheckBook + stor_guid;
				}else{
					if(itemMap.containsKey("cStorGUID")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cStorGUID")});
					}
				}
				
				temp = rs.getCell(28, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					// This field name and the next two start with a capital C. They must match the
					// cIDFieldName values exactly, since HashMap keys are case-sensitive.
					if(!itemMap.containsKey("CRevenueGUID")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("CRevenueGUID")});
					}
					revenueGuid = itemGUIDMap.get("CRevenueCode"+temp);
					if(revenueGuid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("CRevenueGUID")});
					}
					guidForCheckBook = guidForCheckBook + revenueGuid;
				}else{
					if(itemMap.containsKey("CRevenueGUID")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("CRevenueGUID")});
					}
				}
				
				temp = rs.getCell(29, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("CFuntionOutGUID")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("CFuntionOutGUID")});
					}
					funtionOutGuid = itemGUIDMap.get("CFuntionOutCode"+temp);
					if(funtionOutGuid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("CFuntionOutGUID")});
					}
					guidForCheckBook = guidForCheckBook + funtionOutGuid;
				}else{
					if(itemMap.containsKey("CFuntionOutGUID")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("CFuntionOutGUID")});
					}
				}
				
				temp = rs.getCell(30, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("CEcomomicOutGUID")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("CEcomomicOutGUID")});
					}
					sshjjfl_guid = itemGUIDMap.get("CEcomomicOutCode"+temp);
					if(sshjjfl_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("CEcomomicOutGUID")});
					}
					guidForCheckBook = guidForCheckBook + sshjjfl_guid;
				}else{
					if(itemMap.containsKey("CEcomomicOutGUID")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("CEcomomicOutGUID")});
					}	
				}
				// A repeat of the same account and dimension GUIDs throws finance_gl_fainit_27,
				// and by then the earlier rows of the sheet are already inserted.
				if(sIDAndiIDs.contains(guidForCheckBook)){
					System.out.println(guidForCheckBook);
					throw new CodeException("finance_gl_fainit_27", new String[] { acctCode});
				}else{
					sIDAndiIDs.add(guidForCheckBook);
				}
				
				// Amounts are parsed only after the duplicate check and cleaned as in sheet 0: the
				// quoted ￥ text and commas are removed, and a blank cell reads as 0.
				qtyLoaneb = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(15, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));
				eb = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(16, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));
				debitEb = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(17, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));
				debitQty = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(18, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));
				qtyCrediteb = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(19, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));
				creditEb = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(20, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));
				qtyLoanmb = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(21, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));
				mb = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(22, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));
				debitMb = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(23, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));
				
				dined = null;
				// The date is trimmed before both the pattern check and parsing. A blank cell
				// leaves dined null, so the DATE column binds null.
				date = rs.getCell(24, row).getContents().trim();
				if(date.length() >0 ){
					Matcher m = p.matcher(date);
					if(!m.matches()){
						throw new CodeException("finance_gl_fainit_08", new String[0]);
					}
					// SimpleDateFormat is lenient by default, but only strings the pattern has
					// already accepted reach it.
					dined = sdf.parse(date);
				}
				
				// An empty note binds as SQL null rather than an empty string.
				String note = rs.getCell(25, row).getContents();
				if(note.length() == 0){
					note = null;
				}
				
				// Column 31 is bound exactly as read, so an empty cell stays an empty string,
				// unlike the note.
				String job_guid = rs.getCell(31, row).getContents();
				
				// This key becomes the inserted row's id and, for iContact-1 accounts, the value
				// stored in guidMap.
				String strGuid = SimpleKey.getInstance().genKey();
				
				// Only accounts whose iContact is 1 are registered. A repeated key would already
				// have thrown in the duplicate check, so an entry is never overwritten within one
				// sheet.
				if (map.get("iContact").toString().equals("1")) {
					guidMap.put(guidForCheckBook, strGuid);// excel中的辅助核算部分存在 该科目
				}
				
				// Rounding matches sheet 0: six fields use the global quantity or currency
				// precision, and eb, qtyCrediteb and mb use the account precision.
				qtyLoaneb = qtyLoaneb.setScale(this.math.getPrecision(Constants.INT_TYPE_QTY), BigDecimal.ROUND_HALF_UP);
				debitQty = debitQty.setScale(this.math.getPrecision(Constants.INT_TYPE_QTY), BigDecimal.ROUND_HALF_UP);
				qtyLoanmb = qtyLoanmb.setScale(this.math.getPrecision(Constants.INT_TYPE_QTY), BigDecimal.ROUND_HALF_UP);
				debitEb = debitEb.setScale(this.math.getPrecision(Constants.INT_TYPE_CUR), BigDecimal.ROUND_HALF_UP);
				creditEb = creditEb.setScale(this.math.getPrecision(Constants.INT_TYPE_CUR), BigDecimal.ROUND_HALF_UP);
				debitMb = debitMb.setScale(this.math.getPrecision(Constants.INT_TYPE_CUR), BigDecimal.ROUND_HALF_UP);

				// 科目未设置精度时使用默认金额精度
				if (map.get("iPrecision") == null) {
					eb = eb.setScale(this.math.getPrecision(Constants.INT_TYPE_CUR), BigDecimal.ROUND_HALF_UP);
					qtyCrediteb = qtyCrediteb.setScale(this.math.getPrecision(Constants.INT_TYPE_CUR), BigDecimal.ROUND_HALF_UP);
					mb = mb.setScale(this.math.getPrecision(Constants.INT_TYPE_CUR), BigDecimal.ROUND_HALF_UP);
				} else {
					int precision = Integer.parseInt(map.get("iPrecision").toString());
					eb = eb.setScale(precision, BigDecimal.ROUND_HALF_UP);
					qtyCrediteb = qtyCrediteb.setScale(precision, BigDecimal.ROUND_HALF_UP);
					mb = mb.setScale(precision, BigDecimal.ROUND_HALF_UP);
				}
				// Order is fixed by finance_gl_fainit_insert.1: seven header values, the nine
				// named dimension GUIDs in a different order than their columns are read, the ten
				// item GUIDs, the amounts with zeros, then constant 1, note, date and the column
				// 31 value. The array has 45 entries, matched one-to-one by sqlTypes.
				Object[] values = { System.nanoTime()+"", strGuid, map.get("cGUID"), map.get("cCurGUID"), 
						this.iYear, this.iMonth, map.get("cUomGUID"), dept_guid,cust_guid,sup_guid,emp_guid,mate_guid,stor_guid,revenueGuid,funtionOutGuid,sshjjfl_guid,
						item1_guid,item2_guid,item3_guid,item4_guid,item5_guid,item6_guid,item7_guid,item8_guid,item9_guid,item10_guid,
						mb, debitMb, eb, debitEb, qtyCrediteb, creditEb, new BigDecimal(0), new BigDecimal(0), new BigDecimal(0), new BigDecimal(0), qtyLoanmb, 
						qtyLoaneb, debitQty, new BigDecimal(0), new BigDecimal(0), 1,note,dined,job_guid
					};
				int[] sqlTypes = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.SMALLINT, Types.VARCHAR,
						Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,Types.VARCHAR, Types.VARCHAR,Types.VARCHAR,
						Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, 
						Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, 
						
						Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, 
						Types.NUMERIC, Types.NUMERIC, Types.NUMERIC,
						Types.SMALLINT,Types.VARCHAR,Types.DATE,Types.VARCHAR
				};
				Eso eo = new Eso(exInsertSql.getRawSql(), values, sqlTypes);
				this.db.execute(eo);
			}

		} catch (Exception e) {
			// CodeExceptions from validation are rethrown unchanged. A date ParseException or an
			// amount NumberFormatException becomes finance_gl_fainit_06.
			e.printStackTrace();
			if (e instanceof BusinessException) {
				throw (BusinessException) e;
			} else if (e instanceof CodeException) {
				throw (CodeException) e;
			} else {
				throw new CodeException("finance_gl_fainit_06", new String[0]);
			}

		}
	}
	
	/**
	 * 导入事项三：导入往来明细信息
	 * 
	 * @param rs
	 */
	private void importAcctCheckBook(Sheet rs) {
		try {
			String date = null;
			Date dined = null;
			
			String regex = "^((\\d{2}(([02468][048])|([13579][26]))[-]((((0?[13578])|(1[02]))[-]((0?[1-9])|([1-2][0-9])|(3[01])))|"   
			            + "(((0?[469])|(11))[-]((0?[1-9])|([1-2][0-9])|(30)))|(0?2[-]?((0?[1-9])|([1-2][0-9])))))|(\\d{2}(([02468][1235679])|"  
			            + "([13579][01345789]))[-]((((0?[13578])|(1[02]))[-]?((0?[1-9])|([1-2][0-9])|(3[01])))|(((0?[469])|(11))[-]((0?[1-9])|"   
			            + "([1-2][0-9])|(30)))|(0?2[-]((0?[1-9])|(1[0-9])|(2[0-8]))))))$";   
			Pattern p = Pattern.compile(regex);    
			
			// Sheet 2 layout: 0 account, 1 note, 2 date, 3 to 16 and 22 to 26 dimensions, 17 to 19
			// amounts, 20 required date, 21 second note, 27 job value. Each non-blank account cell
			// produces one insert.4 row.
			SqlInfo exInsertSql = createSqlWithId("finance_gl_fainit_insert.4");
			Map map;// 基础会计科目map
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			int rows = rs.getRows();// excel中记录行数

			BigDecimal qtyLoaneb;
			BigDecimal debitQty;
			BigDecimal eb;
			String guidForCheckBook;
			// 如果记录行数小等于2行 跳过循环，不执行if 语句
			for (int row = 2; row < rows; row++) {
				// The key is built exactly as in importAssistBook and in the same dimension order,
				// so a detail row yields the same key as the sheet 1 row it belongs to.
				guidForCheckBook = null;
				
				String acctCode = rs.getCell(0, row).getContents().replaceAll("\\.", "");
				if (acctCode == null || acctCode.length() == 0) {
					continue;
				}
				guidForCheckBook =acctCode;//新建字符串做为判断科目唯一性
				
				//初始化 辅助核算guid
				String dept_guid = null;
				String cust_guid = null;
				String sup_guid = null;
				String emp_guid = null;
				String stor_guid = null;
				String mate_guid = null;
				String revenueGuid = null;
				String funtionOutGuid = null;
				String sshjjfl_guid = null;
				String item1_guid = null;
				String item2_guid = null;
				String item3_guid = null;
				String item4_guid = null;
				String item5_guid = null;
				String item6_guid = null;
				String item7_guid = null;
				String item8_guid = null;
				String item9_guid = null;
				String item10_guid = null;
				
				map = db.getOneRecorder(basicAcctInfoSql, new Object[]{acctCode});
				// 如果基础会计科目中没有excel中科目编码，提示用户
				if (map == null) {
					throw new CodeException("finance_gl_fainit_14", new String[] { acctCode});
				}
				// Only accounts whose iContact is not 0 are accepted here. When iContact is 1,
				// importAssistBook will have registered the matching sheet 1 rows in guidMap.
				if (map.get("iContact").toString().equals("0")) {
					throw new CodeException("finance_gl_fainit_17", new String[] { acctCode});
				}
				
				String note = rs.getCell(1, row).getContents();
				if(note.length() == 0){
					note = null;
				}
				dined = null;
				// The trimmed text only decides whether a date is present. The pattern and the
				// parser receive the raw cell text, so surrounding spaces make the match fail with
				// finance_gl_fainit_08.
				date = rs.getCell(2, row).getContents().trim();
				if(date.length() >0 ){
					Matcher m = p.matcher(rs.getCell(2, row).getContents());
					if(!m.matches()){
						throw new CodeException("finance_gl_fainit_08", new String[0]);
					}else{
						dined = sdf.parse(rs.getCell(2, row).getContents());
					}
				}
				
				String acct_guid = map.get("cGUID").toString();
				
				// Enabled dimensions are reloaded per row as in sheet 1, and the same three rules
				// apply to every dimension cell.
				itemList = this.db.queryForList("finance_gl_fainit_search.32_x",new Object[]{acct_guid});
				
				itemMap = new HashMap<String, String>();
				for(Map itemInfo : itemList){
					itemMap.put(itemInfo.get("cIDFieldName").toString(), itemInfo.get("itemTypeName").toString());
				}
				
				// Columns 3 to 16 carry cDeptGUID, cCustGUID, cSupGUID, cEmpGUID and items 1 to
				// 10, in the same sequence as columns 1 to 14 of sheet 1.
				String temp = rs.getCell(3, row).getContents().split("－")[0];
				if(temp.length()>0){
					//说明该区域必填，判断是否有该项目，如果没有，提示：科目信息维护中辅助核算信息未勾选。
					
					
					if(!itemMap.containsKey("cDeptGUID")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cDeptGUID")});
					}
					dept_guid = itemGUIDMap.get("cDeptCode"+temp);
					if(dept_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cDeptGUID")});
					}
					guidForCheckBook = guidForCheckBook + dept_guid;
				}else{
					if(itemMap.containsKey("cDeptGUID")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cDeptGUID")});
					}
				}
				
				temp = rs.getCell(4, row).getContents().split("－")[0];
				if(temp.length()>0){
					if(!itemMap.containsKey("cCustGUID")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cCustGUID")});
					}
					cust_guid = itemGUIDMap.get("cCustCode"+temp);
					if(cust_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cCustGUID")});
					}
					guidForCheckBook = guidForCheckBook + cust_guid;
				}else{
					if(itemMap.containsKey("cCustGUID")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cCustGUID")});
					}
				}
				temp = rs.getCell(5, row).getContents().split("－")[0];
				if(temp.length()>0){
					if(!itemMap.containsKey("cSupGUID")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cSupGUID")});
					}
					sup_guid = itemGUIDMap.get("cSupCode"+temp);
					if(sup_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cSupGUID")});
					}
					guidForCheckBook = guidForCheckBook + sup_guid;
				}else{
					if(itemMap.containsKey("cSupGUID")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cSupGUID")});
					}
				}
				temp = rs.getCell(6, row).getContents().split("－")[0];
				if(temp.length()>0){
					if(!itemMap.containsKey("cEmpGUID")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cEmpGUID")});
					}
					emp_guid = itemGUIDMap.get("cEmpCode"+temp);
					if(emp_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cEmpGUID")});
					}
					guidForCheckBook = guidForCheckBook + emp_guid;
				}else{
					if(itemMap.containsKey("cEmpGUID")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cEmpGUID")});
					}
				}
					
				temp = rs.getCell(7, row).getContents().split("－")[0];
				if(temp.length()>0){
					if(!itemMap.containsKey("cAccItemGUID1")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cAccItemGUID1")});
					}
					item1_guid = itemGUIDMap.get("cAccItemCode1"+temp);
					if(item1_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cAccItemGUID1")});
					}
					guidForCheckBook = guidForCheckBook + item1_guid;
				}else{
					if(itemMap.containsKey("cAccItemGUID1")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cAccItemGUID1")});
					}
				}
				temp = rs.getCell(8, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cAccItemGUID2")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cAccItemGUID2")});
					}
					item2_guid = itemGUIDMap.get("cAccItemCode2"+temp);
					if(item2_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cAccItemGUID2")});
					}
					guidForCheckBook = guidForCheckBook + item2_guid;
				}else{
					if(itemMap.containsKey("cAccItemGUID2")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cAccItemGUID2")});
					}
				}
				temp = rs.getCell(9, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cAccItemGUID3")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cAccItemGUID3")});
					}
					item3_guid = itemGUIDMap.get("cAccItemCode3"+temp);
					if(item3_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cAccItemGUID3")});
					}
					guidForCheckBook = guidForCheckBook + item3_guid;
				}else{
					if(itemMap.containsKey("cAccItemGUID3")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cAccItemGUID3")});
					}
				}
				temp = rs.getCell(10, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cAccItemGUID4")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cAccItemGUID4")});
					}
					item4_guid = itemGUIDMap.get("cAccItemCode4"+temp);
					if(item4_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cAccItemGUID4")});
					}
					guidForCheckBook = guidForCheckBook + item4_guid;
				}else{
					if(itemMap.containsKey("cAccItemGUID4")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cAccItemGUID4")});
					}
				}
				temp = rs.getCell(11, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cAccItemGUID5")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cAccItemGUID5")});
					}
					item5_guid = itemGUIDMap.get("cAccItemCode5"+temp);
					if(item5_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cAccItemGUID5")});
					}
					guidForCheckBook = guidForCheckBook + item5_guid;
				}else{
					if(itemMap.containsKey("cAccItemGUID5")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cAccItemGUID5")});
					}
				}
				temp = rs.getCell(12, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cAccItemGUID6")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cAccItemGUID6")});
					}
					item6_guid = itemGUIDMap.get("cAccItemCode6"+temp);
					if(item6_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cAccItemGUID6")});
					}
					guidForCheckBook = guidForCheckBook + item6_guid;
				}else{
					if(itemMap.containsKey("cAccItemGUID6")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cAccItemGUID6")});
					}
				}
				temp = rs.getCell(13, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cAccItemGUID7")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cAccItemGUID7")});
					}
					item7_guid = itemGUIDMap.get("cAccItemCode7"+temp);
					if(item7_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cAccItemGUID7")});
					}
					guidForCheckBook = guidForCheckBook + item7_guid;
				}else{
					if(itemMap.containsKey("cAccItemGUID7")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cAccItemGUID7")});
					}
				}
				temp = rs.getCell(14, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cAccItemGUID8")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cAccItemGUID8")});
					}
					item8_guid = itemGUIDMap.get("cAccItemCode8"+temp);
					if(item8_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cAccItemGUID8")});
					}
					guidForCheckBook = guidForCheckBook + item8_guid;
				}else{
					if(itemMap.containsKey("cAccItemGUID8")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cAccItemGUID8")});
					}
				}
				temp = rs.getCell(15, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cAccItemGUID9")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cAccItemGUID9")});
					}
					item9_guid = itemGUIDMap.get("cAccItemCode9"+temp);
					if(item9_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cAccItemGUID9")});
					}
					guidForCheckBook = guidForCheckBook + item9_guid;
				}else{
					if(itemMap.containsKey("cAccItemGUID9")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cAccItemGUID9")});
					}
				}
				temp = rs.getCell(16, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cAccItemGUID10")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cAccItemGUID10")});
					}
					item10_guid = itemGUIDMap.get("cAccItemCode10"+temp);
					if(item10_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cAccItemGUID10")});
					}
					guidForCheckBook = guidForCheckBook + item10_guid;
				}else{
					if(itemMap.containsKey("cAccItemGUID10")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cAccItemGUID10")});
					}
				}
				// After the amount and date columns, columns 22 to 26 hold the remaining five
				// dimensions in the same order as columns 26 to 30 of sheet 1.
				temp = rs.getCell(22, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cMateGUID")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cMateGUID")});
					}
					mate_guid = itemGUIDMap.get("cMateCode"+temp);
					if(mate_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cMateGUID")});
					}
					guidForCheckBook = guidForCheckBook + mate_guid;
				}else{
					if(itemMap.containsKey("cMateGUID")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cMateGUID")});
					}
				}
				temp = rs.getCell(23, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("cStorGUID")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("cStorGUID")});
					}
					stor_guid = itemGUIDMap.get("cStorCode"+temp);
					if(stor_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("cStorGUID")});
					}
					guidForCheckBook = guidForCheckBook + stor_guid;
				}else{
					if(itemMap.containsKey("cStorGUID")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("cStorGUID")});
					}
				}
				temp = rs.getCell(24, row).getContents().split("－")[0];
					if(temp.length()>0 ){
					if(!itemMap.containsKey("CRevenueGUID")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("CRevenueGUID")});
					}
					revenueGuid = itemGUIDMap.get("CRevenueCode"+temp);
					if(revenueGuid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("CRevenueGUID")});
					}
					guidForCheckBook = guidForCheckBook + revenueGuid;
				}else{
					if(itemMap.containsKey("CRevenueGUID")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("CRevenueGUID")});
					}
				}
				temp = rs.getCell(25, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("CFuntionOutGUID")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("CFuntionOutGUID")});
					}
					funtionOutGuid = itemGUIDMap.get("CFuntionOutCode"+temp);
					if(funtionOutGuid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("CFuntionOutGUID")});
					}
					guidForCheckBook = guidForCheckBook + funtionOutGuid;
				}else{
					if(itemMap.containsKey("CFuntionOutGUID")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("CFuntionOutGUID")});
					}
				}
				temp = rs.getCell(26, row).getContents().split("－")[0];
				if(temp.length()>0 ){
					if(!itemMap.containsKey("CEcomomicOutGUID")){
						throw new CodeException("finance_gl_fainit_18", new String[] { acctCode, this.itemMap_all.get("CEcomomicOutGUID")});
					}
					sshjjfl_guid = itemGUIDMap.get("CEcomomicOutCode"+temp);
					if(sshjjfl_guid == null){
						throw new CodeException("finance_gl_fainit_15", new String[] { temp,this.itemMap.get("CEcomomicOutGUID")});
					}
					guidForCheckBook = guidForCheckBook + sshjjfl_guid;
				}else{
					if(itemMap.containsKey("CEcomomicOutGUID")){
						throw new CodeException("finance_gl_fainit_19", new String[] { acctCode, this.itemMap.get("CEcomomicOutGUID")});
					}	
				}
				// Only three amounts are read, cleaned like the other sheets: column 17 into
				// qtyLoaneb, 18 into debitQty and 19 into eb.
				qtyLoaneb = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(17, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));
				debitQty = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(18, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));
				eb = new BigDecimal(StringUtils.defaultIfEmpty(rs.getCell(19, row).getContents().toString().replaceAll("\"￥\"", "").replaceAll(",", ""), "0"));
				
				Date dined2;
				// Column 20 is mandatory. A blank cell throws finance_gl_fainit_20 and a
				// non-matching value throws finance_gl_fainit_08, and as with column 2 the raw
				// text is matched and parsed.
				if(rs.getCell(20, row).getContents().trim().length() > 0){
					Matcher m = p.matcher(rs.getCell(20, row).getContents());
					if(!m.matches()){
						throw new CodeException("finance_gl_fainit_08", new String[0]);
					}else{
						dined2 = sdf.parse(rs.getCell(20, row).getContents());
					}
				}else{
					throw new CodeException("finance_gl_fainit_20", new String[0]);
				}
				String note2 = rs.getCell(21, row).getContents();//辅助核算摘要
				if(note2.length() == 0){
					note2 = null;
				}
				// Column 27 is bound exactly as read, including an empty string.
				String job_guid = rs.getCell(27, row).getContents();
				// Rounding differs from the other sheets. qtyLoaneb uses the quantity precision,
				// eb the currency precision, and debitQty the account iPrecision, or the currency
				// precision when that is null; for example, iPrecision 3 turns 2.0005 into 2.001.
				qtyLoaneb = qtyLoaneb.setScale(this.math.getPrecision(Constants.INT_TYPE_QTY), BigDecimal.ROUND_HALF_UP);
				eb = eb.setScale(this.math.getPrecision(Constants.INT_TYPE_CUR), BigDecimal.ROUND_HALF_UP);
				
				if (map.get("iPrecision") == null) {
					debitQty = debitQty.setScale(this.math.getPrecision(Constants.INT_TYPE_CUR), BigDecimal.ROUND_HALF_UP);
				} else {
					int precision = Integer.parseInt(map.get("iPrecision").toString());
					debitQty = debitQty.setScale(precision, BigDecimal.ROUND_HALF_UP);
				}
				
				// The entry GUID is taken from guidMap by this row's key and is null when no
				// iContact-1 sheet 1 row had the same account and dimensions. Repeated keys are
				// not rejected, so several detail rows can point at one entry GUID. The 34 values
				// are matched by sqlTypes.
				Object[] values = { System.nanoTime()+"", SimpleKey.getInstance().genKey(), map.get("cGUID"), map.get("cCurGUID"), 
						this.iYear, this.iMonth,note,dined,note2,dined2,
						dept_guid,cust_guid,sup_guid,emp_guid,mate_guid,stor_guid,revenueGuid,funtionOutGuid,sshjjfl_guid,
						item1_guid,item2_guid,item3_guid,item4_guid,item5_guid,item6_guid,item7_guid,item8_guid,item9_guid,item10_guid,
						qtyLoaneb,debitQty,eb,this.guidMap.get(guidForCheckBook),
						job_guid
					};
				int[] sqlTypes = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.SMALLINT,
						Types.VARCHAR, Types.DATE, Types.VARCHAR,Types.DATE,Types.VARCHAR, Types.VARCHAR,
						Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,Types.VARCHAR, Types.VARCHAR,Types.VARCHAR,
						Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,Types.VARCHAR,
						Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
						Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, 
						Types.VARCHAR,
						Types.VARCHAR
				};
				Eso eo = new Eso(exInsertSql.getRawSql(), values, sqlTypes);
				this.db.execute(eo);
			}
		} catch (Exception e) {
			// As in the other sheets, platform exceptions pass through and any other failure
			// becomes finance_gl_fainit_06, leaving earlier rows in place.
			e.printStackTrace();
			if (e instanceof BusinessException) {
				throw (BusinessException) e;
			} else if (e instanceof CodeException) {
				throw (CodeException) e;
			} else {
				throw new CodeException("finance_gl_fainit_06", new String[0]);
			}
		}
	}
	
}
