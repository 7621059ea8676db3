/*
 * Builds general-ledger cost carry-over vouchers that move sale-price or plan-price differences
 * from a store account into cost and difference accounts. getVoucher and getVoucherDetail both
 * call getVoucherMap, which first validates the configured accounts, then expands each into its
 * leaf account GUIDs and checks the user's data rights, then builds a header map and calls
 * getPlplanVoucherLine for the line list. That method walks the leaf accounts in parallel. It
 * hands each position to genVouLine for accounts without auxiliary accounting, or to
 * genVouLineAssist once per auxiliary balance row. The radio1, radio2, radio3 and radio4 entries
 * of the shared params map choose the price basis, transfer kind and difference-rate method
 * throughout. getVoucherMap stores "placctMap" in params, and the line builders read it back
 * later.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.u3.finance.gl.autotrans.model.Voucher;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * Plan/sale-price variant of the map-based voucher generator. Callers set account keys through
 * setValue and then call getVoucher or getVoucherDetail with a params map that also carries the
 * radio choices and the year/month range.
 */
public class PlplanGenVoucher extends  MapTypeGenVoucher implements GenVoucher {
	
	
	/**
	 * These four hold the names set through setValue for "storeAcct", "profitAcct", "costAcct" and
	 * "diffAcct". getVoucherMap uses each one as a key into params, and copies the value found
	 * there onto the voucher header. If a field was never set, the lookup key is null.
	 */
	private String storeAcct;
	private String profitAcct;
	private String costAcct;
	private String diffAcct;
	
	/**
	 * 生成凭证的类型
	 */
	public static final String PLPLAN_SALE = "sale"; // 销售价
	/**
	 * getGenType returns one of these two price bases. The sale basis works with four accounts
	 * (store, profit, cost, difference), and the plan basis checks only three for structure.
	 */
	public static final String PLPLAN_PLAN = "plan"; // 计划价
	
	/**
	 * 结转类型
	 */
	public static final String PLPLAN_MONTHADJUST = "monthAdjust"; // 月末调整
	/**
	 * getTransType returns one of these two. A month transfer moves the whole balance into cost,
	 * split into a remainder and a difference. A month adjustment posts only the difference
	 * against the difference account.
	 */
	public static final String PLPLAN_MONTHTRANSFER = "monthTransfer"; // 月末结转
	
	/**
	 * 差异类型
	 */
	public static final String PLPLAN_DIFFCOMP = "diffComp";
	/**
	 * getDiffType returns one of these two. They decide whether the difference rate comes from
	 * AcctUtil.getDiffIndexComp or from the getDiffIndexSepr family.
	 */
	public static final String PLPLAN_DIFFSEPR = "diffSepr";
	
	/**
	 * The first four entries map the type constants to the Chinese labels that getRemark joins
	 * into the line summary. The rest map logical keys to the field names used in the voucher and
	 * line maps.
	 */
	public PlplanGenVoucher() {
		// 实体业务数据转换成凭证字典
		defaultMapping.put("sale", "销售价");		
		defaultMapping.put("plan", "计划价");
		defaultMapping.put("monthAdjust", "月末调整");		
		defaultMapping.put("monthTransfer", "月末结转");
		
		// Every voucher and line map in this class is keyed through getMapping on these logical
		// names, so renaming a value here changes the keys that vouMap2Voucher and callers read.
		defaultMapping.put("vouType", "cVouTypeGUID");
		defaultMapping.put("vouLine", "vouLine");
		defaultMapping.put("vouLine_acct", "cAcctGUID");
		defaultMapping.put("vouLine_summary", "cSummary");
		defaultMapping.put("vouLine_price", "cAveragePrice");
		defaultMapping.put("vouLine_amt", "vouLine_amt");
		defaultMapping.put("vouLine_qty", "vouLine_qty");
		defaultMapping.put("storeacct", "storeacct");
		defaultMapping.put("profitacct", "profitacct");
		defaultMapping.put("costacct", "costacct");
		defaultMapping.put("diffacct", "diffacct");
		
		
		// Only the first line of each group, the one on the cost account, gets these report keys.
		// getVoucherDetail uses the presence of cCostCode to keep just those lines.
		defaultMapping.put("cCostCode", "cCostCode");
		defaultMapping.put("cCostName", "cCostName");
		defaultMapping.put("cUnitName", "cUnitName");
		defaultMapping.put("cSaleNum", "cSaleNum");		
		defaultMapping.put("cDiffRate", "cDiffRate");
		defaultMapping.put("cProfitAmt", "cProfitAmt");
		defaultMapping.put("cDiffAmt", "cDiffAmt");
		defaultMapping.put("cCostAmt", "cCostAmt");
	}
	
	
	
	/**
	 * Builds the map form and rejects it when no lines were produced. This covers a null list,
	 * which getPlplanVoucherLine returns when the difference account has no leaves, and an empty
	 * list, which means every amount was zero. Only then does it convert the map through
	 * vouMap2Voucher.
	 */
	public Voucher getVoucher(Map params) {
		Map voucherMap = getVoucherMap(params);
		List voucherLine = (List) voucherMap.get(getMapping("vouLine"));
		if (voucherLine == null || voucherLine.size() == 0)
			throw new BusinessException("结转金额为0，不需要结转成本！");
		return vouMap2Voucher(voucherMap, params);
	}

	
	/**
	 * The order of steps matters. The structure check must pass before the leaf arrays are trusted
	 * to line up. The data-right check may throw before any balances are read. "placctMap" must be
	 * in params before getPlplanVoucherLine runs, because the line builders look up codes and unit
	 * names in it.
	 */
	protected Map getVoucherMap(Map params) {
		 
		
		DbSvr dbs = DbSvr.getDbService(null);
		
		// A missing account code becomes "" rather than null, so getAcctStructure and getFullCode
		// receive a string in every case.
		String storeacctcode = MapUtils.getString(params, "storeacct", "");
		String profitacctcode = MapUtils.getString(params, "profitacct", "");
		String costacctcode = MapUtils.getString(params, "costacct", "");
		String diffacctcode = MapUtils.getString(params, "diffacct", "");
		// As PlplanSavePlugin requires, the accounts of the rule must have the same structure.
		String structure = AcctUtil.getAcctStructure(dbs, storeacctcode);
		// Every account used by the rule is compared with the store account's structure; the
		// profit account is compared only on the sale basis. On a mismatch the CodeException
		// message key ends with the gen type, for example "...acctCheckStructure.sale", and the
		// account codes are passed as arguments.
		String[] accts = getGenType(params).equals(PLPLAN_SALE) ? new String[] { storeacctcode, profitacctcode, costacctcode, diffacctcode }
				: new String[] { storeacctcode, costacctcode, diffacctcode };
		for (String acct : accts)
			if (!structure.equals(AcctUtil.getAcctStructure(dbs, acct)))
				throw new CodeException("finance_gl_autotrans_plplan.acctCheckStructure." + getGenType(params), accts);
		// Each code is expanded to its full form and then to its array of leaf account GUIDs.
		// Equal structures let the four arrays be indexed in parallel by position in
		// getPlplanVoucherLine.
		storeacctcode=AcctUtil.getFullCode(storeacctcode); 
		profitacctcode=AcctUtil.getFullCode(profitacctcode);
		costacctcode=AcctUtil.getFullCode(costacctcode);
		diffacctcode=AcctUtil.getFullCode(diffacctcode);
		
		String[] storeacctcodes = AcctUtil.getAcctGUIDLeafArray(dbs,
				storeacctcode);
		String[] profitacctcodes = AcctUtil.getAcctGUIDLeafArray(dbs,
				profitacctcode);
		String[] costacctcodes = AcctUtil.getAcctGUIDLeafArray(dbs,
				costacctcode);
		String[] diffacctcodes = AcctUtil.getAcctGUIDLeafArray(dbs,
				diffacctcode);
		
        // getYearMonth gives the start period at index 0 and the end period at index 1. Both are
        // reused for the rights check here and for every balance query below.
        String[] yearmonth = getYearMonth(params);
		
		// 合法性检查
		checkDataRight(dbs, storeacctcodes, profitacctcodes, diffacctcodes, yearmonth[0], yearmonth[1]);
		
		// 凭证
		Map voucher = initVoucher(MapUtils.getString(params, "vouchtype"));
		// The values are read from params under the names held in the fields, so the header
		// carries whatever the caller put there for the configured account keys.
		voucher.put(getMapping("storeacct"), MapUtils.getString(params, storeAcct));
		voucher.put(getMapping("profitacct"), MapUtils.getString(params, profitAcct));
		voucher.put(getMapping("costacct"), MapUtils.getString(params, costAcct));
		voucher.put(getMapping("diffacct"), MapUtils.getString(params, diffAcct));
		voucher.put(getMapping("yearmonth"), params.get("yearmonth"));
		voucher.put(getMapping("check_plmonth"), params.get("check_plmonth"));
		// The map returned by AcctUtil.getPlSaleAccount is indexed by leaf account GUID, and each
		// entry holds "ccode", "cname" and "cUnitName". The line builders index it with the cost
		// and store GUIDs, so every leaf they receive is expected to have an entry.
		Map placctMap = AcctUtil.getPlSaleAccount(dbs, storeacctcode,
				profitacctcode, costacctcode, diffacctcode);
		
		
		params.put("placctMap", placctMap);
		
		voucher.put(getMapping("vouLine"), getPlplanVoucherLine(dbs, storeacctcodes,  profitacctcodes, costacctcodes,  diffacctcodes, params));

	    return voucher;
	}
	
	 /**
	  * Walks the leaf accounts by position and gathers voucher lines. For a leaf with no auxiliary
	  * accounting it computes one rate and calls genVouLine. For one with auxiliary accounting it
	  * reads balances per auxiliary combination and calls genVouLineAssist once per row. Each call
	  * contributes zero or more lines to one flat list.
	  */
	 private List<Map> getPlplanVoucherLine(DbSvr dbs,  String[] storeacctcodes,
	    		 String[] profitacctcodes, String[] costacctcodes,	String[] diffacctcodes, Map params) {
		 // A null result, as opposed to an empty list, makes getVoucher and getVoucherDetail throw
		 // the "amount is 0" BusinessException.
		 if (diffacctcodes == null || diffacctcodes.length <= 0)
			 return null;
		 String plus1 = MapUtils.getString(params, "plus1", "");
		 String plus2 = MapUtils.getString(params, "plus2", "");
		 String diff1 = MapUtils.getString(params, "diff1", "");
		 String diff2 = MapUtils.getString(params, "diff2", "");
		 String store1 = MapUtils.getString(params, "store1", "");
		 String store2 = MapUtils.getString(params, "store2", "");
		 String[] yearmonth = getYearMonth(params);
		 String startyearmonth = yearmonth[0];
			String endyearmonth = yearmonth[1];
		 // Boolean.valueOf yields true only for "true" in any case. A missing key therefore means
		 // true, and any other text means false.
		 boolean checkPlMonth =Boolean.valueOf( MapUtils.getString(params, "check_plmonth", "true"));
		 List<Map> voucherList = new ArrayList<Map>();
		 // The four GUID arrays are indexed in parallel by i. The accounts of the rule (at sale
		 // price all four, at plan price store, cost and difference) have the same structure
		 // (checked in getVoucherMap), so their arrays are equally long and position i pairs the
		 // leaf accounts in code order.
		 for (int i = 0; i < diffacctcodes.length; i++) {
			// The "fuzhu" value of the difference leaf decides the branch. "n" selects the plain
			// path. Anything else, including a missing map, selects the auxiliary path.
			Map codeNameFuzhu = AcctUtil.getCodeNameFuzhu(dbs,
					diffacctcodes[i]); 
			//存货的差异率（状态为无辅助核算）
			String cfuzhu = MapUtils.getString(codeNameFuzhu,"fuzhu","");
			// If codeNameFuzhu is null, cfuzhu is "" and the null check fails, so a missing record
			// falls into the auxiliary branch rather than the plain one.
			if (codeNameFuzhu != null && cfuzhu.equals("n")) {
				BigDecimal indexCompFree = BigDecimal.ZERO;
				// indexCompFree stays zero when neither difference type matches. genVouLine then
				// returns an empty list for a month adjustment; for a transfer it posts no
				// difference line and moves the whole balance to cost.
				if (getDiffType(params).equals(PLPLAN_DIFFCOMP)) {
					indexCompFree = AcctUtil.getDiffIndexComp(dbs,
							diffacctcodes[i], storeacctcodes[i], diff1, plus1,
							diff2, store1, plus2, store2, startyearmonth,
							endyearmonth, checkPlMonth);
				} else if (getDiffType(params).equals(PLPLAN_DIFFSEPR)) {
					indexCompFree = AcctUtil.getDiffIndexSepr(dbs,
							diffacctcodes[i], storeacctcodes[i], diff1, plus1,
							diff2, store1, plus2, store2, startyearmonth,
							endyearmonth, checkPlMonth);
				}

					voucherList.addAll(genVouLine(params,
							costacctcodes[i], storeacctcodes[i], diffacctcodes[i], profitacctcodes[i],
							indexCompFree,dbs));
				
			} else {
				//有辅助核算的差异率
					if (getDiffType(params).equals(PLPLAN_DIFFCOMP)  ) {
						// With the composite method one rate applies to every auxiliary row of
						// this leaf position. Under the sale basis the rows come from the profit
						// account, and under the plan basis from the cost account.
						BigDecimal indexComp = AcctUtil.getDiffIndexComp(dbs,
								diffacctcodes[i], storeacctcodes[i], diff1,
								plus1, diff2, store1, plus2, store2,
								startyearmonth, endyearmonth, checkPlMonth);
						// A plan-basis month transfer gets no line in either auxiliary branch,
						// because the plan branches only act on PLPLAN_MONTHADJUST.
						if (getGenType(params).equals(PLPLAN_SALE)) {

							List list = AcctUtil.getQmNumAmtAssist(dbs,
									profitacctcodes[i], startyearmonth,
									endyearmonth, checkPlMonth);
							if (list != null && list.size() > 0) {
								for (Iterator iterator = list.iterator(); iterator
										.hasNext();) {
									Map aux = (Map) iterator.next();
									voucherList.addAll(genVouLineAssist(params, costacctcodes[i],
											storeacctcodes[i], diffacctcodes[i], indexComp, aux));
								}
							}

						} else if (getGenType(params).equals(PLPLAN_PLAN)) {
							// Only a month adjustment reads the cost-account auxiliary balances.
							// For a plan month transfer this leaf position adds nothing.
							if (getTransType(params).equals(PLPLAN_MONTHADJUST)) {
								List list = AcctUtil.getQmNumAmtAssist(dbs,
										costacctcodes[i], startyearmonth,
										endyearmonth, checkPlMonth);
								if (list != null && list.size() > 0) {
									for (Iterator iterator = list.iterator(); iterator
											.hasNext();) {
										Map aux = (Map) iterator.next();
										voucherList.addAll(genVouLineAssist(params, costacctcodes[i],
												storeacctcodes[i], diffacctcodes[i], indexComp, aux));
									}
								}

							}
						}
					} else if (getDiffType(params).equals(PLPLAN_DIFFSEPR)) {
						// The separate method returns one rate per auxiliary combination, each as
						// a map with "index" and the same auxiliary_ keys as the balance rows. The
						// rows below look up their rate in this list.
						List diffsertpList = AcctUtil.getDiffIndexSeprAssist(dbs,
								diffacctcodes[i], storeacctcodes[i], diff1, plus1,
								diff2, store1, plus2, store2, startyearmonth,
								endyearmonth, checkPlMonth);

						if (getGenType(params).equals(PLPLAN_SALE)  ) {


							List list = AcctUtil.getQmNumAmtAssist(dbs,
									profitacctcodes[i], startyearmonth,
									endyearmonth, checkPlMonth);
							if (list != null && list.size() > 0) {
								for (Iterator iterator = list.iterator(); iterator
										.hasNext();) {
									Map aux = (Map) iterator.next();

									 
									// With no separate rates at all, each balance row is still
									// passed on at a zero rate. genVouLineAssist then yields the
									// full-remainder transfer lines, or nothing for an adjustment.
									if (diffsertpList == null || diffsertpList.size() == 0) {
										voucherList.addAll(genVouLineAssist(params, costacctcodes[i],
												storeacctcodes[i], diffacctcodes[i], BigDecimal.ZERO, aux));
							
									} else {

										for (Iterator diffSeprIterator = diffsertpList.iterator(); diffSeprIterator
												.hasNext();) {
											Map diffSeprMap = (Map) diffSeprIterator.next();
											 
											// A rate applies to a balance row only if all nineteen
											// auxiliary keys agree, and a key missing on both
											// sides counts as equal because both read as "". If no
											// rate matches, the row gets no line. If several
											// match, one group of lines is added per match.
											if((MapUtils.getString(aux, "auxiliary_cCustGUID", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cCustGUID", "")))&&
													(MapUtils.getString(aux, "auxiliary_cDeptGUID", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cDeptGUID", "")))&&
													(MapUtils.getString(aux, "auxiliary_cEmpGUID", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cEmpGUID", "")))&&
													(MapUtils.getString(aux, "auxiliary_cSupGUID", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cSupGUID", "")))&&
													(MapUtils.getString(aux, "auxiliary_cAccItemGUID1", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cAccItemGUID1", "")))&&
													(MapUtils.getString(aux, "auxiliary_cAccItemGUID2", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cAccItemGUID2", "")))&&
													(MapUtils.getString(aux, "auxiliary_cAccItemGUID3", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cAccItemGUID3", "")))&&
													(MapUtils.getString(aux, "auxiliary_cAccItemGUID4", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cAccItemGUID4", "")))&&
													(MapUtils.getString(aux, "auxiliary_cAccItemGUID5", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cAccItemGUID5", "")))&&
													(MapUtils.getString(aux, "auxiliary_cAccItemGUID6", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cAccItemGUID6", "")))&&
													(MapUtils.getString(aux, "auxiliary_cAccItemGUID7", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cAccItemGUID7", "")))&&
													(MapUtils.getString(aux, "auxiliary_cAccItemGUID8", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cAccItemGUID8", "")))&&
													(MapUtils.getString(aux, "auxiliary_cAccItemGUID9", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cAccItemGUID9", "")))&&
													(MapUtils.getString(aux, "auxiliary_cAccItemGUID10", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cAccItemGUID10", "")))&&
													(MapUtils.getString(aux, "auxiliary_cMateGUID", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cMateGUID", "")))&&
													(MapUtils.getString(aux, "auxiliary_cStorGUID", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cStorGUID", "")))&&
													(MapUtils.getString(aux, "auxiliary_CRevenueGUID", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_CRevenueGUID", "")))&&
													(MapUtils.getString(aux, "auxiliary_CFuntionOutGUID", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_CFuntionOutGUID", "")))&&
													(MapUtils.getString(aux, "auxiliary_CEcomomicOutGUID", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_CEcomomicOutGUID", "")))){
												// The rate is parsed from its string form, with "0"
												// for a missing entry. Non-numeric text makes the
												// BigDecimal constructor throw
												// NumberFormatException.
												BigDecimal index =  new BigDecimal(MapUtils.getString(diffSeprMap, "index", "0"));  
												voucherList.addAll(genVouLineAssist(params, costacctcodes[i],
														storeacctcodes[i], diffacctcodes[i], index, aux));
												
											}
										}
									}
								}
							}

									
						} else if (getGenType(params).equals(PLPLAN_PLAN) ) {
							// On the plan basis the balances come from the cost account. The list
							// is fetched before the transfer type is checked, and it is used only
							// for a month adjustment.
							List list = AcctUtil.getQmNumAmtAssist(dbs,
									costacctcodes[i], startyearmonth,
									endyearmonth, checkPlMonth);
							if (getTransType(params).equals( PLPLAN_MONTHADJUST)) {
								if (list != null && list.size() > 0) {
									for (Iterator iterator = list.iterator(); iterator
											.hasNext();) {
										Map aux = (Map) iterator.next();

										// 比较辅助核算情况，取出差异率对应
										if (diffsertpList == null || diffsertpList.size() == 0) {
											voucherList.addAll(genVouLineAssist(params, costacctcodes[i],
													storeacctcodes[i], diffacctcodes[i], BigDecimal.ZERO, aux));
								
										} else {

											for (Iterator diffSeprIterator = diffsertpList
													.iterator(); diffSeprIterator.hasNext();) {
												Map diffSeprMap = (Map) diffSeprIterator.next();

												if((MapUtils.getString(aux, "auxiliary_cCustGUID", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cCustGUID", "")))&&
														(MapUtils.getString(aux, "auxiliary_cDeptGUID", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cDeptGUID", "")))&&
														(MapUtils.getString(aux, "auxiliary_cEmpGUID", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cEmpGUID", "")))&&
														(MapUtils.getString(aux, "auxiliary_cSupGUID", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cSupGUID", "")))&&
														(MapUtils.getString(aux, "auxiliary_cAccItemGUID1", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cAccItemGUID1", "")))&&
														(MapUtils.getString(aux, "auxiliary_cAccItemGUID2", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cAccItemGUID2", "")))&&
														(MapUtils.getString(aux, "auxiliary_cAccItemGUID3", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cAccItemGUID3", "")))&&
														(MapUtils.getString(aux, "auxiliary_cAccItemGUID4", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cAccItemGUID4", "")))&&
														(MapUtils.getString(aux, "auxiliary_cAccItemGUID5", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cAccItemGUID5", "")))&&
														(MapUtils.getString(aux, "auxiliary_cAccItemGUID6", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cAccItemGUID6", "")))&&
														(MapUtils.getString(aux, "auxiliary_cAccItemGUID7", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cAccItemGUID7", "")))&&
														(MapUtils.getString(aux, "auxiliary_cAccItemGUID8", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cAccItemGUID8", "")))&&
														(MapUtils.getString(aux, "auxiliary_cAccItemGUID9", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cAccItemGUID9", "")))&&
														(MapUtils.getString(aux, "auxiliary_cAccItemGUID10", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cAccItemGUID10", "")))&&
														(MapUtils.getString(aux, "auxiliary_cMateGUID", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cMateGUID", "")))&&
														(MapUtils.getString(aux, "auxiliary_cStorGUID", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_cStorGUID", "")))&&
														(MapUtils.getString(aux, "auxiliary_CRevenueGUID", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_CRevenueGUID", "")))&&
														(MapUtils.getString(aux, "auxiliary_CFuntionOutGUID", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_CFuntionOutGUID", "")))&&
														(MapUtils.getString(aux, "auxiliary_CEcomomicOutGUID", "").equals(MapUtils.getString(diffSeprMap, "auxiliary_CEcomomicOutGUID", "")))){
													BigDecimal index =  new BigDecimal(MapUtils.getString(diffSeprMap, "index", "0"));  
													voucherList.addAll(genVouLineAssist(params, costacctcodes[i],
															storeacctcodes[i], diffacctcodes[i], index, aux));
													
												}
											}
										}

									}
								}
							}
						}
					}

				 
			}
			 
		 }
		
		return voucherList;
	 }

	/**
	 * Auxiliary counterpart of genVouLine. Amounts come from one balance row ("QmAMT", "QmNum")
	 * instead of an account-level query, and each line carries the row under "acctItem" so the
	 * auxiliary dimensions travel with it. A zero row amount, or any plan-basis month transfer,
	 * yields an empty list.
	 */
	private List<Map> genVouLineAssist(Map params,
			String costacctcodes, String storeacctcodes, String diffacctcodes,
			BigDecimal indexCompFree, Map aux) {
		BigDecimal diffPrice = BigDecimal.ZERO;
		BigDecimal diffAmt = BigDecimal.ZERO;
		BigDecimal diffQty = BigDecimal.ZERO;
		BigDecimal planAmt = BigDecimal.ZERO;
		BigDecimal planQty = BigDecimal.ZERO;
		BigDecimal remainAmt = BigDecimal.ZERO;
		BigDecimal remainPrice = BigDecimal.ZERO;
		BigDecimal tmpDiffPrice = BigDecimal.ZERO;
		Map profitqmMap = new HashMap();

		String remark = getRemark(params);

		Map placctMap = (Map) params.get("placctMap");
		int curDecLen = 0;
		int qtyDecLen = 0;
		int priceDecLen = 0;

		// Decimal places for amount, quantity and price come from preferences and default to 2
		// when unset. A value that is not an integer makes Integer.parseInt throw.
		String tmpCurLen=Prefer.get("GL_Param_CurrDecLen");
		String tmpQtyLen=Prefer.get("GL_Param_QtyDecLen");
		String tmpPriceLen=Prefer.get("GL_Param_PriceDecLen");
		curDecLen = Integer.parseInt(tmpCurLen != null ? tmpCurLen : "2");
		qtyDecLen = Integer.parseInt(tmpQtyLen!= null ? tmpQtyLen : "2");
		priceDecLen = Integer.parseInt(tmpPriceLen!= null ? tmpPriceLen : "2");
		
		// Missing balances read as "0", so such a row falls through the non-zero checks below and
		// produces no lines.
		BigDecimal planTotals = new BigDecimal(MapUtils.getString(aux, "QmAMT", "0"));
		BigDecimal planNums =  new BigDecimal(MapUtils.getString(aux, "QmNum", "0"));
			 
		List vouLineList = new ArrayList();
		if (getGenType(params).equals(PLPLAN_SALE)) {
			if (planTotals.compareTo(BigDecimal.ZERO) != 0) {
				// The difference is the amount times the rate, rounded half-up to the currency
				// scale. For example, 1000 × 0.123456 = 123.456 becomes 123.46 at scale 2.
				diffAmt = planTotals.multiply(indexCompFree).setScale(
						curDecLen, BigDecimal.ROUND_HALF_UP);
				diffQty = planNums.setScale(qtyDecLen, BigDecimal.ROUND_HALF_UP);
				// The price is left at zero when the rounded quantity is zero, which avoids
				// dividing by zero for rows that carry only an amount.
				if (diffQty.compareTo(BigDecimal.ZERO) != 0) {
					tmpDiffPrice = diffAmt.divide(diffQty, priceDecLen,
							BigDecimal.ROUND_HALF_UP);
					diffPrice = tmpDiffPrice;
				}
				//月末结转
				if (getTransType(params).equals(PLPLAN_MONTHTRANSFER)) {
					// The remainder is the unrounded row amount minus the rounded difference. The
					// cost line and the difference line then add up to the store line, for example
					// 750.00 + 250.00 = 1000.00.
					remainAmt = planTotals.subtract(diffAmt);
					BigDecimal remainQty = planNums;
					if (remainQty.compareTo(BigDecimal.ZERO) != 0)
						remainPrice = remainAmt.divide(remainQty, priceDecLen,
								BigDecimal.ROUND_HALF_UP);
					
					//生成结转的分录 结转金额
					Map line = getVoucherLine(1, costacctcodes, remainAmt + "",
							remainQty + "", remainPrice + "", remark,aux); 
					
					// These lookups expect placctMap to hold entries for both the cost and the
					// store leaf GUIDs. A missing entry causes a NullPointerException here.
					line.put(getMapping("cCostCode"), ((Map) placctMap
							.get(costacctcodes)).get("ccode"));
					line.put(getMapping("cCostName"), ((Map) placctMap
							.get(costacctcodes)).get("cname"));
					line.put(getMapping("cUnitName"), ((Map) placctMap
									.get(storeacctcodes)).get("cUnitName"));
					line.put(getMapping("cSaleNum"), planNums.setScale(qtyDecLen,
							BigDecimal.ROUND_HALF_UP));
					line.put(getMapping("cDiffRate"), indexCompFree
								.toPlainString());
					line.put(getMapping("cProfitAmt"), planTotals.setScale(
								curDecLen, BigDecimal.ROUND_HALF_UP));
					line.put(getMapping("cDiffAmt"), diffAmt.setScale(
								curDecLen, BigDecimal.ROUND_HALF_UP)
								.toPlainString());
					line.put(getMapping("cCostAmt"), remainAmt.setScale(
								curDecLen, BigDecimal.ROUND_HALF_UP));
					vouLineList.add(line);
					// 结转差异指数金额
					if (indexCompFree.compareTo(BigDecimal.ZERO) != 0) {
						vouLineList.add(getVoucherLine(1, diffacctcodes, diffAmt
								+ "", diffQty + "", diffPrice + "", remark, aux));
					}
					BigDecimal profitPrice = BigDecimal.ZERO;
					 
						if (planNums.compareTo(BigDecimal.ZERO) != 0)
							profitPrice = planTotals.divide(planNums,
									priceDecLen, BigDecimal.ROUND_HALF_UP);
						// The store line has direction -1 and the full row amount, and it balances
						// the two direction-1 lines above it. Its price is amount over quantity,
						// or zero when the quantity is zero.
						vouLineList.add(getVoucherLine(-1, storeacctcodes,
								planTotals + "", planNums + "", profitPrice + "", remark, aux));
					
				} else if (getTransType(params).equals(PLPLAN_MONTHADJUST)) {// 月末调整
					// An adjustment with a zero rate has nothing to post, so the row contributes
					// no lines.
					if (indexCompFree.compareTo(BigDecimal.ZERO) == 0)
						return vouLineList;
					diffAmt = planTotals.multiply(indexCompFree).setScale(
							curDecLen, BigDecimal.ROUND_HALF_UP);
					diffQty = planNums.setScale(qtyDecLen, BigDecimal.ROUND_HALF_UP);
					if (diffQty.compareTo(BigDecimal.ZERO) != 0) {
						tmpDiffPrice = diffAmt.divide(diffQty, priceDecLen,
								BigDecimal.ROUND_HALF_UP);
						diffPrice = tmpDiffPrice;
					}

					//生成结转的分录 结转金额
					Map line = getVoucherLine(1, costacctcodes, diffAmt
								+ "", diffQty + "", diffPrice + "", remark,aux);
						
					line.put(getMapping("cCostCode"), ((Map) placctMap
								.get(costacctcodes)).get("ccode"));
					line.put(getMapping("cCostName"), ((Map) placctMap
								.get(costacctcodes)).get("cname"));
					line.put(getMapping("cUnitName"), ((Map) placctMap
									.get(storeacctcodes)).get("cUnitName"));
					line.put(getMapping("cSaleNum"), planNums.setScale(qtyDecLen,
								BigDecimal.ROUND_HALF_UP));
					line.put(getMapping("cDiffRate"), indexCompFree
									.toPlainString());
					line.put(getMapping("cProfitAmt"), planTotals.setScale(
									curDecLen, BigDecimal.ROUND_HALF_UP));
					line.put(getMapping("cDiffAmt"), diffAmt.setScale(
									curDecLen, BigDecimal.ROUND_HALF_UP)
									.toPlainString());
					line.put(getMapping("cCostAmt"), remainAmt.setScale(
									curDecLen, BigDecimal.ROUND_HALF_UP));
					vouLineList.add(line);

					// The adjustment is a two-line pair: the cost account at direction 1 and the
					// difference account at direction -1, for the same difference amount.
					vouLineList.add(getVoucherLine(-1, diffacctcodes, diffAmt
								+ "", diffQty + "", diffPrice + "", remark, aux));
				}
			}
		} else if (getGenType(params).equals(PLPLAN_PLAN)) {
			 
			// Under the plan basis only a month adjustment with a non-zero amount and a non-zero
			// rate yields lines. It gives the same two-line cost/difference pair as the sale
			// adjustment.
			if (getTransType(params).equals(PLPLAN_MONTHADJUST)) {
				if (planTotals.compareTo(BigDecimal.ZERO) != 0) {
					if (indexCompFree.compareTo(BigDecimal.ZERO) != 0) {

						diffAmt = planTotals.multiply(indexCompFree).setScale(
								curDecLen, BigDecimal.ROUND_HALF_UP);
						diffQty = planNums.setScale(qtyDecLen,
								BigDecimal.ROUND_HALF_UP);
						if (diffQty.compareTo(BigDecimal.ZERO) != 0) {
							tmpDiffPrice = diffAmt.divide(diffQty, priceDecLen,
									BigDecimal.ROUND_HALF_UP);
							diffPrice = tmpDiffPrice;
						}
						//生成结转的分录 结转金额
						Map line = getVoucherLine(1, costacctcodes, diffAmt
									+ "", diffQty + "", diffPrice + "", remark, aux);
							
						
						line.put(getMapping("cCostCode"), ((Map) placctMap
									.get(costacctcodes)).get("ccode"));
						line.put(getMapping("cCostName"), ((Map) placctMap
									.get(costacctcodes)).get("cname"));
						line.put(getMapping("cUnitName"), ((Map) placctMap
										.get(storeacctcodes)).get("cUnitName"));
						line.put(getMapping("cSaleNum"), planNums.setScale(
										qtyDecLen, BigDecimal.ROUND_HALF_UP));
						line.put(getMapping("cDiffRate"), indexCompFree
										.toPlainString());
						line.put(getMapping("cProfitAmt"), planTotals.setScale(
										curDecLen, BigDecimal.ROUND_HALF_UP));
						line.put(getMapping("cDiffAmt"), diffAmt.setScale(
										curDecLen, BigDecimal.ROUND_HALF_UP)
										.toPlainString());
						line.put(getMapping("cCostAmt"), remainAmt.setScale(
										curDecLen, BigDecimal.ROUND_HALF_UP));
						vouLineList.add(line);

						vouLineList.add(getVoucherLine(-1, diffacctcodes, diffAmt
									+ "", diffQty + "", diffPrice + "", remark, aux));
					}
				}
				
			}
		}
		return vouLineList;
	}
	
	/**
	 * A missing "radio4" gives the composite method. Otherwise the same stored value is checked
	 * against "diffSepr" ignoring case, and any other text falls back to composite. The second
	 * default is never used, because a missing key already returned in the first test.
	 */
	private String getDiffType(Map params){
		if(MapUtils.getString(params, "radio4", "diffComp").equalsIgnoreCase(PLPLAN_DIFFCOMP)){
			return PLPLAN_DIFFCOMP;
		}else if(MapUtils.getString(params, "radio4", "diffSepr").equalsIgnoreCase(PLPLAN_DIFFSEPR)){
			return PLPLAN_DIFFSEPR;
		}
		return PLPLAN_DIFFCOMP;
	}
	/**
	 * "radio2" is checked first, so when it says monthTransfer that wins over radio3. A month
	 * adjustment is chosen only when radio3 says so. With neither set, the transfer is the
	 * default.
	 */
	private String getTransType(Map params){
		if(MapUtils.getString(params, "radio2", "").equalsIgnoreCase(PLPLAN_MONTHTRANSFER)){
			return PLPLAN_MONTHTRANSFER;
		}else if(MapUtils.getString(params, "radio3", "").equalsIgnoreCase(PLPLAN_MONTHADJUST)){
			return PLPLAN_MONTHADJUST;
		}
		return PLPLAN_MONTHTRANSFER;
	}
	/**
	 * A missing "radio1" or any value other than "plan" (case ignored) means the sale basis.
	 */
	private String getGenType(Map params){
	if(MapUtils.getString(params, "radio1", "sale").equalsIgnoreCase(PLPLAN_SALE)){
			return PLPLAN_SALE;
	}else if(MapUtils.getString(params, "radio1", "plan").equalsIgnoreCase(PLPLAN_PLAN)){
			return PLPLAN_PLAN;
	}
	return PLPLAN_SALE;
	}
	
	/**
	 * 凭证头
	 */
	private Map initVoucher(String voutype) {
		// The header starts with only the voucher type. getVoucherMap then adds the account,
		// period and line entries.
		Map voucher = new HashMap();

		voucher.put(getMapping("vouType"), voutype);

		return voucher;
	}
	
	/**
	 * 检查当前用户对各科目凭证的数据权限，无权限时抛出异常
	 */
	private void checkDataRight(DbSvr dbs, String[] storeacctcodes,
			String[] profitacctcodes, String[] diffacctcodes,
			String startyearmonth, String endyearmonth) {
		// 科目凭证分别进行判断
		String storerightstr = "";

		// Each call returns the names of the accounts the current user may not access, as a
		// comma-separated fragment. An empty fragment means no refusal.
		storerightstr = AcctUtil.checkAcctVoucherDataRight(dbs,
				SecurityService.getId(), storeacctcodes, startyearmonth, endyearmonth);

		String profitrightstr = "";
		profitrightstr = AcctUtil.checkAcctVoucherDataRight(dbs,
				SecurityService.getId(), profitacctcodes, startyearmonth, endyearmonth);

		String diffrightstr = "";
		diffrightstr = AcctUtil.checkAcctVoucherDataRight(dbs,
				SecurityService.getId(), diffacctcodes, startyearmonth, endyearmonth);

		// The three fragments are joined without a separator, so the stray commas are tidied
		// before the message is built.
		StringBuffer allstr = new StringBuffer(storerightstr);
		allstr = allstr.append(profitrightstr);
		allstr = allstr.append(diffrightstr);

		String rightstr = allstr.toString();

		if (StringUtil.isBlank(rightstr))
			return;

		// Only one leading and one trailing comma are removed. For example, ",A," + ",B" gives
		// ",A,,B", then "A,,B", and the replace below turns it into "A,B".
		if (rightstr.startsWith(","))
			rightstr = rightstr.substring(1);
		if (rightstr.endsWith(","))
			rightstr = rightstr.substring(0, rightstr.length() - 1);

		// Runs of two or more commas, left where fragments meet, collapse to a single comma.
		rightstr = rightstr.replaceAll(",{2,}", ",");

		// Any refusal stops the carry-over before any lines are computed.
		throw new BusinessException("您没有凭证" + rightstr + "的权限，不允许对应结转");
	}
	
	public List<Voucher> getVouchers(Map params) {
		return null;
	}


	
	/**
	 * Builds the same voucher map as getVoucher and then removes from its line list, in place,
	 * every line without cCostCode. What remains are the cost-account lines that hold the report
	 * fields. The list is checked for emptiness both before and after the filter.
	 */
	public  Map getVoucherDetail(Map map) {
		Map voucherMap = getVoucherMap(map);
		List list = (List) voucherMap.get(getMapping("vouLine"));
		if (list == null || list.size() == 0)
			throw new BusinessException("结转金额为0，不需要结转成本！");
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			// Only lines built for the cost account have cCostCode set, from placctMap's "ccode".
			// Difference and store lines are dropped, as is any cost line whose code entry is
			// null.
			Map vo = (Map) iter.next();
			if(vo.get(getMapping("cCostCode")) == null)
				iter.remove();
		}

		// This second check covers a list that had lines but none on the cost account.
		if (list == null || list.size() == 0)
			throw new BusinessException("结转金额为0，不需要结转成本！");
		
		return voucherMap;
	}

	/**
	 * The base class gets the key and value first. A case-insensitive match on one of the four
	 * account keys also stores the value in the matching field, and any other key only reaches the
	 * base class.
	 */
	public void setValue(String key, String value) {
		super.setValue(key, value);
		if("storeAcct".equalsIgnoreCase(key))
			storeAcct = value;
		else if("profitAcct".equalsIgnoreCase(key))
			profitAcct = value;
		else if("costAcct".equalsIgnoreCase(key))
			costAcct = value;
		else if("diffAcct".equalsIgnoreCase(key))
			diffAcct = value;
		
	}
	
	/**
	 * Builds the lines for one leaf position without auxiliary accounting, using period balances
	 * read through AcctUtil.getQm. Example for a sale-basis transfer: profit balance 1000.00 for
	 * quantity 40 at rate 0.25 gives difference 250.00 at price 6.25. The remainder is 750.00 at
	 * 18.75, posted to cost at direction 1. The difference line is 250.00 at direction 1, and the
	 * store line is 1000.00 at price 25.00 with direction -1.
	 */
	private List<Map> genVouLine(Map params, 
			String costacctcodes, String storeacctcodes, String diffacctcodes,
			String profitacctcodes, BigDecimal indexCompFree, DbSvr dbs) {
		BigDecimal diffPrice = BigDecimal.ZERO;
		BigDecimal diffAmt = BigDecimal.ZERO;
		BigDecimal diffQty = BigDecimal.ZERO;
		BigDecimal planAmt = BigDecimal.ZERO;
		BigDecimal planQty = BigDecimal.ZERO;
		BigDecimal remainAmt = BigDecimal.ZERO;
		BigDecimal remainPrice = BigDecimal.ZERO;
		BigDecimal tmpDiffPrice = BigDecimal.ZERO;
		BigDecimal profitTotals = BigDecimal.ZERO;
		BigDecimal profitNums = BigDecimal.ZERO;

		String remark = getRemark(params);

		String[] yearmonth = getYearMonth(params);

		String startyearmonth = yearmonth[0];
		String endyearmonth = yearmonth[1];
		// Each call parses the flag again from params, with the same "true" default as
		// getPlplanVoucherLine, so the two places agree.
		boolean check_plmonth = Boolean.valueOf(MapUtils.getString(params, "check_plmonth", "true"));

		Map placctMap = (Map) params.get("placctMap");
		int curDecLen = 0;
		int qtyDecLen = 0;
		int priceDecLen = 0;

		String tmpCurLen=Prefer.get("GL_Param_CurrDecLen");
		String tmpQtyLen=Prefer.get("GL_Param_QtyDecLen");
		String tmpPriceLen=Prefer.get("GL_Param_PriceDecLen");
		curDecLen = Integer.parseInt(tmpCurLen != null ? tmpCurLen : "2");
		qtyDecLen = Integer.parseInt(tmpQtyLen!= null ? tmpQtyLen : "2");
		priceDecLen = Integer.parseInt(tmpPriceLen!= null ? tmpPriceLen : "2");

		List vouLineList = new ArrayList();

		if (getGenType(params).equals(PLPLAN_SALE)) {
			// On the sale basis the amount and quantity to split are the profit leaf's balances
			// under "tempAMT" and "tempQTY". A null or empty result leaves both at zero.
			Map profitqmMap = 
					AcctUtil.getQm(dbs, profitacctcodes,startyearmonth,endyearmonth,check_plmonth);
	
			if (profitqmMap != null && !profitqmMap.isEmpty()) {
				profitTotals = new BigDecimal(MapUtils.getString(profitqmMap, "tempAMT",
						"0"));
				profitNums = new BigDecimal(MapUtils.getString(profitqmMap, "tempQTY",
						"0"));
			}
			// A zero profit balance ends the call with no lines for either transfer type.
			if (profitTotals.compareTo(BigDecimal.ZERO) == 0)
				return new ArrayList();
			if (getTransType(params).equals(PLPLAN_MONTHTRANSFER)) {
				// With a zero rate the difference stays zero, so the remainder equals the whole
				// balance and the cost line takes all of it.
				if (indexCompFree.compareTo(BigDecimal.ZERO) != 0) {
					diffAmt = profitTotals.multiply(indexCompFree).setScale(
							curDecLen, BigDecimal.ROUND_HALF_UP);
					diffQty = profitNums;
					if (diffQty.compareTo(BigDecimal.ZERO) != 0) {
						tmpDiffPrice = diffAmt.divide(diffQty,
								priceDecLen, BigDecimal.ROUND_HALF_UP);
						diffPrice = tmpDiffPrice;
					}
				}
				// diffAmt is already rounded and profitTotals is not, so any rounding left over
				// stays in the remainder. The quantity is carried in full without rounding.
				remainAmt = profitTotals.subtract(diffAmt);
				BigDecimal remainQty = profitNums;
				if (remainQty.compareTo(BigDecimal.ZERO) != 0)
					remainPrice = remainAmt.divide(remainQty,
							priceDecLen, BigDecimal.ROUND_HALF_UP);
				// 结转金额
				Map line = getVoucherLine(1, costacctcodes, remainAmt + "",
						remainQty + "", remainPrice + "", remark);
				
				// Like the auxiliary path, these lookups expect placctMap entries for the cost and
				// store GUIDs of this position.
				line.put(getMapping("cCostCode"), ((Map) placctMap.get(costacctcodes))
					.get("ccode"));
				line.put(getMapping("cCostName"), ((Map) placctMap.get(costacctcodes))
					.get("cname"));
				line.put(getMapping("cUnitName"), ((Map) placctMap.get(storeacctcodes))
					.get("cUnitName"));
				line.put(getMapping("cSaleNum"), new BigDecimal(profitNums
					+ "").setScale(qtyDecLen, BigDecimal.ROUND_HALF_UP));
				line.put(getMapping("cDiffRate"), indexCompFree.toPlainString());
				line.put(getMapping("cProfitAmt"), new BigDecimal(profitTotals
						+ "").setScale(curDecLen, BigDecimal.ROUND_HALF_UP));
				line.put(getMapping("cDiffAmt"), new BigDecimal(diffAmt
					+ "").setScale(curDecLen, BigDecimal.ROUND_HALF_UP));
				line.put(getMapping("cCostAmt"), new BigDecimal(remainAmt
					+ "").setScale(curDecLen, BigDecimal.ROUND_HALF_UP));
				vouLineList.add(line);
				// 结转差异指数金额
				if (indexCompFree.compareTo(BigDecimal.ZERO) != 0) {
					vouLineList.add(getVoucherLine(1, diffacctcodes,
							diffAmt + "", diffQty + "", diffPrice + "",
							remark));
				}

				BigDecimal profitPrice = BigDecimal.ZERO;
				if (profitNums.compareTo(BigDecimal.ZERO) != 0) {
					profitPrice = profitTotals.divide(profitNums,
							priceDecLen, BigDecimal.ROUND_HALF_UP);
				}
				// The store line has direction -1 and carries the unrounded balance and quantity.
				// It offsets the cost line plus the optional difference line.
				vouLineList.add(getVoucherLine(-1, storeacctcodes,
						profitTotals + "", profitNums + "", profitPrice + "", remark));
				
			} else if (getTransType(params).equals(PLPLAN_MONTHADJUST)) {// 月末调整
				// An adjustment with a zero rate returns no lines.
				if (indexCompFree.compareTo(BigDecimal.ZERO) == 0)
					return new ArrayList();

				// In the adjustment the cost line and the difference line both carry diffAmt. On
				// the cost line's report fields, cCostAmt also shows diffAmt.
				diffAmt = profitTotals.multiply(indexCompFree).setScale(
						curDecLen, BigDecimal.ROUND_HALF_UP);
				diffQty = profitNums.setScale(qtyDecLen, BigDecimal.ROUND_HALF_UP);
				if (diffQty.compareTo(BigDecimal.ZERO) != 0) {
					tmpDiffPrice = diffAmt.divide(diffQty, priceDecLen,
							BigDecimal.ROUND_HALF_UP);
					diffPrice = tmpDiffPrice;
				}
				//生成结转的分录
				Map line = getVoucherLine(1, costacctcodes, diffAmt + "",
						diffQty + "", diffPrice + "", remark);
				line.put(getMapping("cCostCode"), ((Map) placctMap.get(costacctcodes))
					.get("ccode"));
				line.put(getMapping("cCostName"), ((Map) placctMap.get(costacctcodes))
					.get("cname"));
				line.put(getMapping("cUnitName"), ((Map) placctMap.get(storeacctcodes))
					.get("cUnitName"));
				line.put(getMapping("cSaleNum"), new BigDecimal(profitNums
					+ "").setScale(qtyDecLen, BigDecimal.ROUND_HALF_UP));
				line.put(getMapping("cDiffRate"), indexCompFree.toPlainString());
				line.put(getMapping("cProfitAmt"), new BigDecimal(profitTotals
					+ "").setScale(curDecLen, BigDecimal.ROUND_HALF_UP));
				line.put(getMapping("cDiffAmt"), new BigDecimal(diffAmt + "").setScale(
					curDecLen, BigDecimal.ROUND_HALF_UP));
				line.put(getMapping("cCostAmt"), new BigDecimal(diffAmt + "").setScale(
					curDecLen, BigDecimal.ROUND_HALF_UP));

				vouLineList.add(line);

				Map linefree = new HashMap();

				vouLineList.add(getVoucherLine(-1, diffacctcodes, diffAmt + "",
						diffQty + "", diffPrice + "", remark));
			}
		} else if (getGenType(params).equals(PLPLAN_PLAN)
				&& getTransType(params).equals(PLPLAN_MONTHADJUST)) {
			// On the plan basis the split starts from the cost leaf's own balance rather than the
			// profit leaf's. Lines are produced only when both that balance and the rate are
			// non-zero.
			Map planQmMap = 
				AcctUtil.getQm(dbs, costacctcodes,startyearmonth,endyearmonth,check_plmonth);
			
			if (planQmMap != null && !planQmMap.isEmpty()) {
				planAmt = new BigDecimal(MapUtils.getString(planQmMap, "tempAMT",
						"0"));
				planQty = new BigDecimal(MapUtils.getString(planQmMap, "tempQTY",
						"0"));
			}
			
			if (planAmt.compareTo(BigDecimal.ZERO) != 0
					&& indexCompFree.compareTo(BigDecimal.ZERO) != 0) {
				// For example, a plan balance of 500.00 at rate 0.02 gives difference 10.00. It is
				// posted to cost at direction 1 and to the difference account at direction -1, and
				// cCostAmt on the cost line shows 500.00.
				diffAmt = planAmt.multiply(indexCompFree).setScale(
						curDecLen, BigDecimal.ROUND_HALF_UP);
				diffQty = planQty.setScale(qtyDecLen,
						BigDecimal.ROUND_HALF_UP);
				if (diffQty.compareTo(BigDecimal.ZERO) != 0) {
					tmpDiffPrice = diffAmt.divide(diffQty,
							priceDecLen, BigDecimal.ROUND_HALF_UP);
					diffPrice = tmpDiffPrice;
				}
				
				//生成结转的分录 结转金额
				Map line = getVoucherLine(1, costacctcodes, diffAmt + "",
						diffQty + "", diffPrice + "", remark);
				line.put(getMapping("cCostCode"), ((Map) placctMap.get(costacctcodes))
					.get("ccode"));
				line.put(getMapping("cCostName"), ((Map) placctMap.get(costacctcodes))
					.get("cname"));
				line.put(getMapping("cUnitName"), ((Map) placctMap.get(storeacctcodes))
					.get("cUnitName"));
				line.put(getMapping("cSaleNum"), new BigDecimal(planQty
					+ "").setScale(qtyDecLen, BigDecimal.ROUND_HALF_UP));
				line.put(getMapping("cDiffRate"), indexCompFree.toPlainString());
				line.put(getMapping("cProfitAmt"), new BigDecimal(planAmt
					+ "").setScale(curDecLen, BigDecimal.ROUND_HALF_UP));
				line.put(getMapping("cDiffAmt"), new BigDecimal(diffAmt + "").setScale(
								curDecLen, BigDecimal.ROUND_HALF_UP));
				line.put(getMapping("cCostAmt"), new BigDecimal(planAmt + "").setScale(
								curDecLen, BigDecimal.ROUND_HALF_UP));

				vouLineList.add(line);
				vouLineList.add(getVoucherLine(-1, diffacctcodes, diffAmt
								+ "", diffQty + "", diffPrice + "", remark));
			}

		}
		return vouLineList;
	}
	/**
	 * The summary is the price-basis label, then the fixed carry-over text, then the transfer
	 * label in parentheses. With the default mappings, sale plus month transfer gives
	 * "销售价销售成本结转(月末结转)".
	 */
	protected String getRemark(Map params) {
		StringBuffer remark = new StringBuffer(getMapping(getGenType(params)));
		remark.append("销售成本结转(").append(getMapping(getTransType(params))).append(")");
		return remark.toString();
	}
	
	/**
	 * Short form for lines without auxiliary data. It delegates with a null auxiliary map, so no
	 * "acctItem" entry is added.
	 */
	private Map getVoucherLine(int idr, String cAcctGuid, String cAmt,
			String cQty, String cPrice, String remark){
		return getVoucherLine(idr,cAcctGuid,cAmt,cQty,cPrice,remark,null);
	}
	/**
	 * The amount, quantity and price arrive as strings from BigDecimal concatenation and are
	 * stored unchanged under the mapped line keys. idr is the posting direction: 1 for the cost
	 * and debited lines in this class, -1 for the offsetting store or difference line.
	 */
	private Map getVoucherLine(int idr, String cAcctGuid, String cAmt,
			String cQty, String cPrice, String remark,Map acct) {

		Map line = new HashMap();

		line.put(getMapping("vouLine_acct"), cAcctGuid);
		line.put(getMapping("vouLine_summary"), remark);
		line.put(getMapping("vouLine_qty"), cQty);
		line.put(getMapping("vouLine_price"), cPrice);
		line.put(getMapping("vouLine_amt"), cAmt);
		// The direction is stored under the literal key "iDir" instead of a mapped name, so
		// whoever reads it must use that exact key.
		line.put("iDir", idr);
		//辅助核算信息
		if(acct != null)
			line.put("acctItem", acct);

		return line;
	}

	/**
	 * This no-argument override answers the base class and returns a fixed code. It is separate
	 * from the private getTransType(Map), which chooses between transfer and adjustment.
	 */
	@Override
	protected String getTransType() {
		return "106";
	}
}
