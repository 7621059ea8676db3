/*
 * Turns a finance report's detail rows into printable pages. storeTempData keeps the rows in the
 * raw-data map or, once they reach a threshold, moves them to a temporary table. getPages and
 * getStartEndNum decide which rows each page holds, getTempData reads a page's rows together with
 * every earlier row, and getDetailPreview adds the brought-forward (承前页) and carried-forward (过次页)
 * rows. Subclasses build the raw-data map in orgData, and detailsign, turnposition and pagination
 * must be set before a non-last page is previewed. printRemove drops the session copy and its
 * temporary table.
 */
package com.meltavan.u3.finance.print.plugin;

import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.print.util.TempDBTableUtil;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Subclasses supply orgData and doSubmitAction; paging, temporary storage and session cleanup are
 * shared here.
 */
public abstract class AbstractFinancePrintPlugin extends SqlPlugin implements SubmitListener {

	protected String tplcode = "";
	//明细数据
	protected final String DETAIL = "DETAIL";
	/**
	 * Raw-data key for the name of the temporary table holding the rows; rows are read from that
	 * table only while DETAIL is null.
	 */
	protected final String DETAIL_TempDB = DETAIL+"_TempDB";
	/**
	 * Raw-data key for the row count; getDetailPreview and getTempData unbox it, so it must be
	 * present, and each branch of storeTempData sets it.
	 */
	protected final String DETAILSIZE = DETAIL+"SIZE";
	/**
	 * Fallback row count for moving rows to a temporary table, used when the product setting
	 * cannot be read as an integer.
	 */
	protected final int print_tempdb_threshold = 1000;
	//表头数据
	protected final String HEAD = "HEAD";
	//公式数据数据载入位置，如：名称/金额
	protected String detailsign;
	protected Map<String, String> accuracy;
	protected Map<String, String> format;
	/**
	 * Maps a column to sum or balance: sum columns are added up for the brought-forward and
	 * carried-forward rows, balance columns take the last row's value, and other values are
	 * ignored.
	 */
	protected Map<String, String> pagination;
	//公式中过次页承前页在哪显示
	protected String turnposition;
	
	protected final String PREPAGE = "承前页";
	protected final String NEXTPAGE = "过次页";
	
	
	protected final String SessConfig = "config";
	
	protected final int PAGESIZE = 30;
	//动态条件参数  传递打印SQL参数
	protected Map<String, String> param;
	
	protected final String BALANCE = "balance";
	protected final String SUM = "sum";
	protected final String PREPAGEKEY = "prepage";
	
	public final String Print_Date = "Print_Date";
	public final String Print_Company = "Print_Company";
	public final String Print_User = "Print_User";
	public final String Print_AcctCode = "Print_AcctCode";
	public final String Print_AcctName = "Print_AcctName";
	
	//定义转换数据的接口方法，返回HEAD-表头信息；DETAIL-明细信息；DETAILSIZE-明细条数; config-配置数据; tplcode-模板代码; 需根据报表对应的接口返回对应的数据
	public abstract Map<String, Object> orgData(AbstractForm form, DataMsgBus bus);
	
	public abstract void doSubmitAction(AbstractForm form, DataMsgBus bus);
	
	//给表头设置页码
	protected Map<String, Object> getHead(Map head, int totalPage, int currentPage){
		//表头数据，需要设置本打印的页码信息
		head.put("PrintPageInfo", currentPage+"-"+totalPage);
		// Writes into the caller's map and returns that same map; page 2 of 5 gives PrintPageInfo
		// "2-5".
		return head;
	}
	
	//根据明细获得预览数据，包括汇总（承前页、过次页）,判断是否需要分页: 1、如果需要再一起；2、判断在输出
	protected List<Map> getDetailPreview(Map<String, Object> rawdata, int currentpage, int pageSize, int totalpage) {
		// An empty report yields an empty list before getTempData is called.
		List<Map> detailPreview = new ArrayList<Map>();
		if( 0 == (Integer)rawdata.get(DETAILSIZE)){
			return detailPreview;
		}
		List<Map> detailList = null;
		
		Map preSum = null;
		Map rst = getTempData(rawdata, currentpage, totalpage, pageSize);
		detailList = (List<Map>)rst.get("detailList");
		
		//最后一页直接输出
		if(currentpage == totalpage){
			// The last page gets only a brought-forward row, and only when earlier pages exist.
			if(currentpage > 1){
				preSum = (Map)rst.get("preSum");
				detailPreview.add(preSum);
			}
			for(int i = 0; i < detailList.size(); i++){
				detailPreview.add(detailList.get(i));
			}
			return detailPreview;
		}
		//不是最后页，加上承前和过次，汇总最后一个没有detailsign的项之后的项
		int balanceIndex = 0;
		// balanceIndex ends one past the last row without a detailsign value, so only rows after
		// the last total row are summed; if row 3 of 10 lacks it, rows 4 to 9 count.
		for(int i = 0; i < detailList.size(); i++){
			Map item = detailList.get(i);
			if(null == item.get(detailsign)){
				balanceIndex = i + 1;
			}
			detailPreview.add(item);
		}
		Map nextpageSum = new HashMap();
		nextpageSum.put(turnposition, NEXTPAGE);
		
		// If the page ends with a total row, nothing is summed and the carried-forward row holds
		// only its label.
		if(balanceIndex < detailList.size()){
			Set<String> sumItems = pagination.keySet();
			for(String item : sumItems){
				String type = pagination.get(item);
				if(SUM.equals(type)){
					BigDecimal sum = new BigDecimal(0);
					// detailPreview still holds only this page's rows here, because preSum is
					// inserted at index 0 afterwards, so its indices match detailList.
					for(int i = balanceIndex; i < detailPreview.size(); i++){
						Object obj = detailPreview.get(i).get(item);
						if(null != obj){
							sum = sum.add(new BigDecimal(obj.toString()));
						}
					}
					// With no total row on this page the carried-forward sum goes on from the brought-forward row.
					Object pre = currentpage > 1 && balanceIndex == 0 ? ((Map)rst.get("preSum")).get(item) : null;
					// Page 2 with no total row, amounts 10 and 20, and 100 brought forward carries
					// 130.
					if(null != pre){
						sum = sum.add(new BigDecimal(pre.toString()));
					}
					//记录过次页汇总
					if(sum.compareTo(BigDecimal.ZERO) != 0){
						// A zero sum is left out, so that column stays empty in the row.
						nextpageSum.put(item, sum);
					}
				} else if(BALANCE.equals(type)){
					//记录过次页数据取最后一次
					nextpageSum.put(item, detailPreview.get(detailPreview.size() - 1).get(item));
				}
			}
		}
		// The brought-forward row goes first and the carried-forward row last, so a middle page
		// prints its rows plus two.
		if(currentpage > 1){
			detailPreview.add(0, (Map)rst.get("preSum"));
		}
		detailPreview.add(nextpageSum);
		return detailPreview;
	}
	
	/**
	 * Builds the brought-forward row from every row before the current page, summing as
	 * getDetailPreview does but adding no earlier total, since these rows already reach back to
	 * the first page.
	 */
	private Map getPreSum(List<Map> detailList, int currentpage, int totalpage, int pageSize) {
		Map preSum = new HashMap();

		List<Map> detailPreview = new ArrayList<Map>();
		int balanceIndex = 0;
		for(int i = 0; i < detailList.size(); i++){
			Map item = detailList.get(i);
			if(null == item.get(detailsign)){
				balanceIndex = i + 1;
			}
			detailPreview.add(item);
		}
		preSum.put(turnposition, PREPAGE);
		if(balanceIndex < detailList.size()){
			Set<String> sumItems = pagination.keySet();
			for(String item : sumItems){
				String type = pagination.get(item);
				if(SUM.equals(type)){
					BigDecimal sum = new BigDecimal(0);
					for(int i = balanceIndex; i < detailPreview.size(); i++){
						Object obj = detailPreview.get(i).get(item);
						if(null != obj){
							sum = sum.add(new BigDecimal(obj.toString()));
						}
					}
					//记录承前页汇总
					if(sum.compareTo(BigDecimal.ZERO) != 0){
						preSum.put(item, sum);
					}
				} else if(BALANCE.equals(type)){
					//记录承前页数据取最后一次
					preSum.put(item, detailPreview.get(detailPreview.size() - 1).get(item));
				}
			}
		}
		return preSum;
	}

	/**
	 * Sends each search parameter to the bus under its own key; a null or empty map sends nothing.
	 */
	protected void prepareSearchParam(DataMsgBus bus,
			Map<String, Object> searchParam) {
		if(null == searchParam || searchParam.isEmpty()){
			return;
		}
		Set<String> params = searchParam.keySet();
		for(String key: params){
			bus.send(key, searchParam.get(key));
		}
	}

	/**
	 * Returns the inclusive first and last row index of a page. Page one holds pageSize-1 rows to
	 * leave room for the carried-forward row, middle pages hold pageSize-2 rows and the last page
	 * holds the rest; with pageSize 30, page 1 is 0–28, page 2 is 29–56 and page 3 starts at 57.
	 */
	private List<Integer> getStartEndNum(int detailSize, int currentpage,
			int pageSize, int totalpage) {
		List<Integer> numbers = new ArrayList<Integer>();
		int startIndex = 0;
		int endIndex = 0;
		if(currentpage == 1){
			startIndex = 0;
			if(detailSize <= pageSize){
				endIndex = detailSize - 1;
			} else{
				endIndex = pageSize - 2;
			}
		} else if(currentpage < totalpage){
			startIndex = pageSize - 1 + (currentpage - 2) * (pageSize - 2);
			endIndex = currentpage * (pageSize - 2);
		} else{
			startIndex = pageSize - 1 + (currentpage - 2) * (pageSize - 2);
			endIndex = detailSize - 1;
		}
		numbers.add(startIndex);
		numbers.add(endIndex);
		
		return numbers;
	}

	/**
	 * Copies only company, date and user from the bus; the account code and name keys are not
	 * filled here.
	 */
	protected Map addHeadItem(Map head, DataMsgBus bus) {
		head.put(Print_Company, bus.getValue(Print_Company));
		head.put(Print_Date, bus.getValue(Print_Date));
		head.put(Print_User, bus.getValue(Print_User));
		return head;
	}

	/**
	 * Counts pages under the same layout as getStartEndNum: with pageSize 30, 30 rows fit one
	 * page, 58 rows need two (29 each) and 59 rows need ceil(57/28) = 3. A page size under 3
	 * leaves no room for rows and gives 0.
	 */
	protected int getPages(int detailsize, int pageSize) {
		//不满足条件
		if(pageSize < 3){
			return 0;
		}
		if(detailsize <= pageSize){
			return 1;
		}
		if(2 * (pageSize - 1) >= detailsize){
			return 2;
		}
		
		return new Double(Math.ceil((detailsize - (double)2)/(pageSize - (double)2))).intValue();
	}
	
	//删除session-module中的数据
	protected void printRemove(AbstractForm form, DataMsgBus bus) {
		// The bus names the session attribute holding the raw-data map; its temporary table, if
		// any, is cleared before the attribute is removed.
		String printsess = bus.getString("pt_control_printsess");
		if(printsess != null){
			Map<String, Object> rawdate = (Map<String, Object>)SessUtil.getAttribute(printsess);
			String tempdb = null == rawdate ? null : (String)rawdate.get(DETAIL_TempDB);
			if(null != tempdb){
				TempDBTableUtil tempdbUtil = new TempDBTableUtil();
				tempdbUtil.clearTempTable(tempdb);
			}
			SessUtil.removeAttribute(printsess);
		}
	}

	//明细临时落表
	protected void storeTempData(List<Map> rsdata,
			Map rawdate) {
		// Any failure to read or parse the product setting keeps the default.
		int threshold_tmep = print_tempdb_threshold;
		try{
			//读取失败时使用默认阈值
			threshold_tmep = Integer.parseInt(ProductInfo.getString("print_tempdb_threshold"));
		} catch(Exception e){
			
		}
		// A null result is stored as zero rows, so previews come out empty.
		if(null == rsdata){
			rawdate.put(DETAIL, rsdata);
			rawdate.put(DETAILSIZE, 0);
		} else if(rsdata.size() < threshold_tmep){
			rawdate.put(DETAIL, rsdata);
			rawdate.put(DETAILSIZE, rsdata.size());
		} else{
			//保存临时表，清空session数据
			TempDBTableUtil tempdb = new TempDBTableUtil();
			String tempdbName = (String)rawdate.get(DETAIL_TempDB);
			
			// A table left by an earlier store into this map is cleared before a new one is
			// created under a freshly generated key.
			if(null != tempdbName){
				//数据已经存临时表了，将之前的做一下清理
				tempdb = new TempDBTableUtil();
				tempdb.clearTempTable(tempdbName);
			}
			
			//清空session
			rawdate.put(DETAIL, null);
			
			tempdbName = SimpleKey.getInstance().genKey();
			tempdb.persistRsdata(rsdata, null, tempdbName, true);
			// getTempData takes the table path only while DETAIL is null, which the put above
			// ensures.
			rawdate.put(DETAIL_TempDB, tempdbName);
			rawdate.put(DETAILSIZE, rsdata.size());
		}
		
	}
	//获取临时表或者session产生预览数据
	protected Map getTempData(Map rawdate, int currentpage, int totalpage, int pageSize) {
		// Returns detailList with the current page's rows, and preSum with the brought-forward
		// row, which is null on page one.
		Map returnData = new HashMap();
		
		List<Map> detailList = null;
		
		Map preSum = null;
		int detailSize = (Integer)rawdate.get(DETAILSIZE);
		List<Integer> startEndIndex = getStartEndNum(detailSize, currentpage,pageSize, totalpage);
		
		// Reading always starts at row 0 because the brought-forward sums need every earlier row;
		// endIndex is the current page's last row.
		int startIndex = 0;
		int endIndex = startEndIndex.get(1);
		
		// The rows of every earlier page are read with this page's rows so the brought-forward row
		// sums all rows after the last total row, not only those of the previous page.
		if(currentpage > 1){
			startEndIndex = getStartEndNum(detailSize, currentpage - 1,pageSize, totalpage);
			int prepageIndex = startEndIndex.get(1);
			List<Map> detaildata = null;
			
			if(null != rawdate.get(DETAIL)){
				detaildata = (List<Map>)rawdate.get(DETAIL);
				// subList's end is exclusive, hence endIndex + 1; the result is a view of the
				// stored list.
				detaildata = detaildata.subList(startIndex, endIndex + 1);
			} else{
				//从临时表中取数
				String tempdb = (String)rawdate.get(DETAIL_TempDB);
				TempDBTableUtil tempDB = new TempDBTableUtil();
				detaildata = tempDB.queryTempData(tempdb, null, startIndex, endIndex);
			}
			
			// Rows up to prepageIndex belong to the earlier pages, so they are split off by their
			// offset from startIndex.
			preSum = getPreSum(detaildata.subList(0, prepageIndex - startIndex + 1), currentpage - 1,pageSize, totalpage);
			
			// On page 3 of 4 with pageSize 30, rows 0–84 are read and prepageIndex is 56, so rows
			// 0–56 feed preSum and rows 57–84 form this page.
			detailList = detaildata.subList(prepageIndex - startIndex + 1, detaildata.size());
		} else{
			if(null != rawdate.get(DETAIL)){
				detailList = (List<Map>)rawdate.get(DETAIL);
				// Page one needs no brought-forward row, so only its own rows are read.
				detailList = detailList.subList(0, endIndex + 1);
			} else{
				//从临时表中取数
				String tempdb = (String)rawdate.get(DETAIL_TempDB);
				TempDBTableUtil tempDB = new TempDBTableUtil();
				detailList = tempDB.queryTempData(tempdb, null, 0, endIndex);
			}
		}
		returnData.put("detailList", detailList);
		returnData.put("preSum", preSum);
		return returnData;
	}

	/**
	 * Ignores blank values and unknown names; names match without regard to case and the value is
	 * trimmed first. detailsign, pagination and turnposition are not set here.
	 */
	public void setValue(String name, String value) {
		if(StringUtils.isBlank(value)){
			return;
		}
		value = value.trim();
		if("accuracy".equalsIgnoreCase(name)){
			accuracy = CsUtil.buildAttributeMap(value);
		} else if("format".equalsIgnoreCase(name)){
			format = CsUtil.buildAttributeMap(value);
		} else if("tplcode".equalsIgnoreCase(name)){
			tplcode = value;
		} else if("param".equalsIgnoreCase(name)){
			param = CsUtil.buildAttributeMap(value);
		}
	}
}
