package com.meltavan.u3.gl.pz.service;

import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.u3.U3GeneralLedge;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.manager.Util;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpSession;

/**
 * Ledger service that computes subject balances for the voucher entry grid, returns a voucher's
 * current code, and stages vouchers imported as XML as temporary vouchers.
 */
public class PzService implements U3GeneralLedge {

	private PzManager PzManager;

	/**
	 * 获取科目的余额
	 * @param map
	 * 		   cGUID：科目GUID
	 *  	   dVouDate：查询日期
	 * @return
	 */
	public Map getKmYe(Map map){

		// The old-style values are only passed through unchanged under the *_old keys of the
		// result.
		Map oldMap = getKmYe_old(map);
		String balDir_old = oldMap.get("balDir_old").toString();
		String balance_old = oldMap.get("balance_old").toString();
		String balance_F_old = oldMap.get("balance_F_old").toString();
		String balanceQTY_old = oldMap.get("balanceQTY_old").toString();
		String balancePrice_old = oldMap.get("balancePrice_old").toString();

		// Both parameters must parse as integers, or NumberFormatException is thrown.
		int qtyDecLen = Integer.parseInt(this.getCS("GL_Param_QtyDecLen"));//数量小数位数
		int priceDecLen = Integer.parseInt(this.getCS("GL_Param_PriceDecLen"));//单价小数位数

		String cGUID = map.get("cGUID").toString();
		List fzhsList = (List)map.get("fzhsList");
		String dVouDate = map.get("dVouDate").toString();
		String bhwjzpz = map.get("bhwjzpz").toString();
		// pzGUID may be null. It is passed as is to both unposted-amount queries.
		String pzGUID = map.get("pzGUID") == null?null:map.get("pzGUID").toString();
		// Only the exact string "true" includes unposted vouchers.
		boolean ifIncludeWJZ = bhwjzpz.equals("true")?true:false;

		Map nkjMap = this.getPeriod();
		String nYear = (String)nkjMap.get("iYear");
		String nTerm = (String)nkjMap.get("iMonth");

		Map dVouDateMap = this.getPeriod(dVouDate);
		String dVouDateN = dVouDateMap.get("iYear").toString();
		String dVouDateY = dVouDateMap.get("iMonth").toString();

		boolean isOldYear = false;
		// True when the query date's period is later than the current accounting period, e.g.
		// month 7 against current month 5 of the same year, or any month of a later year.
		// Current-period debit and credit from the stored balance are then skipped, and the
		// opening balance is worked back from the closing one further down.
		if(Integer.parseInt(dVouDateN)>Integer.parseInt(nYear)||
				(Integer.parseInt(dVouDateN)==Integer.parseInt(nYear)&&
				Integer.parseInt(dVouDateY)>Integer.parseInt(nTerm))){
			isOldYear = true;
		}

		Map kmMap = PzManager.getKmByGUID_Map(cGUID);
		// balDir stays 0 when the subject is not found. That zeroes the unposted change to the
		// balance and the balance term of the back-calculation.
		int balDir=0;
		if(kmMap!=null){
			balDir = Integer.parseInt(kmMap.get("iBalanceDir").toString());
		}
		Map kmye = new HashMap();
		// When assist items are given, their balance is used instead of the subject balance.
		// Either way the figures are for the current period, not the query date's period.
		if(fzhsList!=null&&fzhsList.size()>0){
			kmye = PzManager.getAssistYe(cGUID,fzhsList,nYear,nTerm);
		}else{
			kmye = PzManager.getKmYe(cGUID,nYear,nTerm);
		}
		//科目期初余额合计
		BigDecimal iInitAMT = new BigDecimal("0.0");
		BigDecimal iInitAMT_NF = new BigDecimal("0.0");
		BigDecimal initQTY = new BigDecimal("0.0");
		BigDecimal iDebitAMT = new BigDecimal("0.0");
		BigDecimal iDebitAMT_NF = new BigDecimal("0.0");
		BigDecimal iDebitQTY = new BigDecimal("0.0");
		BigDecimal iCreditAMT = new BigDecimal("0.0");
		BigDecimal iCreditAMT_NF = new BigDecimal("0.0");
		BigDecimal iCreditQTY = new BigDecimal("0.0");
		//科目本年累计借方发生合计
		BigDecimal iYearDebitAMT = new BigDecimal("0.0");
		BigDecimal iYearDebitAMT_NF = new BigDecimal("0.0");
		BigDecimal iYearDebitQTY = new BigDecimal("0.0");
		//科目本年累计贷方发生合计
		BigDecimal iYearCreditAMT = new BigDecimal("0.0");
		BigDecimal iYearCreditAMT_NF = new BigDecimal("0.0");
		BigDecimal iYearCreditQTY = new BigDecimal("0.0");
		BigDecimal balance = new BigDecimal("0.0");
		BigDecimal balanceNF = new BigDecimal("0.0");
		BigDecimal balanceQTY = new BigDecimal("0.0");

		BigDecimal wjz_debitAMT_all = new BigDecimal("0.0");
		BigDecimal wjz_debitAMT_all_NF = new BigDecimal("0.0");
		BigDecimal wjz_debitQTY_all = new BigDecimal("0.0");
		BigDecimal wjz_creditAMT_all = new BigDecimal("0.0");
		BigDecimal wjz_creditAMT_all_NF = new BigDecimal("0.0");
		BigDecimal wjz_creditQTY_all = new BigDecimal("0.0");

		BigDecimal wjz_debitAMT = new BigDecimal("0.0");
		BigDecimal wjz_debitAMT_NF = new BigDecimal("0.0");
		BigDecimal wjz_debitQTY = new BigDecimal("0.0");
		BigDecimal wjz_creditAMT = new BigDecimal("0.0");
		BigDecimal wjz_creditAMT_NF = new BigDecimal("0.0");
		BigDecimal wjz_creditQTY = new BigDecimal("0.0");

		String initDir = "平";
		String balDir_new = "平";

		if(kmye!=null){
			initDir = kmye.get("initDir").toString();
			balDir_new = kmye.get("balDir").toString();
			iInitAMT = iInitAMT.add((new BigDecimal(kmye.get("iInitAMT").toString())));//期初余额
			iInitAMT_NF = iInitAMT_NF.add((new BigDecimal(kmye.get("iInitAMT_NF").toString())));//期初余额原币
			initQTY = initQTY.add((new BigDecimal(kmye.get("iInitQTY").toString())));//期初数量
			if(!isOldYear){
				iDebitAMT = iDebitAMT.add((new BigDecimal(kmye.get("iDebitAMT").toString())));//借方发生额
				iDebitAMT_NF = iDebitAMT_NF.add((new BigDecimal(kmye.get("iDebitAMT_NF").toString())));//借方发生额原币
				iDebitQTY = iDebitQTY.add((new BigDecimal(kmye.get("iDebitQTY").toString())));//借方数量
				iCreditAMT = iCreditAMT.add((new BigDecimal(kmye.get("iCreditAMT").toString())));//贷方发生额
				iCreditAMT_NF = iCreditAMT_NF.add((new BigDecimal(kmye.get("iCreditAMT_NF").toString())));//贷方发生额原币
				iCreditQTY = iCreditQTY.add((new BigDecimal(kmye.get("iCreditQTY").toString())));//贷方数量
			}

			iYearDebitAMT = iYearDebitAMT.add((new BigDecimal(kmye.get("iYearDebitAMT").toString())));//本年累计借方发生额
			iYearDebitAMT_NF = iYearDebitAMT_NF.add((new BigDecimal(kmye.get("iYearDebitAMT_NF").toString())));//本年累计借方发生额原币
			iYearDebitQTY = iYearDebitQTY.add((new BigDecimal(kmye.get("iYearDebitQTY").toString())));//本年累计借方数量
			iYearCreditAMT = iYearCreditAMT.add((new BigDecimal(kmye.get("iYearCreditAMT").toString())));//本年累计贷方发生额
			iYearCreditAMT_NF = iYearCreditAMT_NF.add((new BigDecimal(kmye.get("iYearCreditAMT_NF").toString())));//本年累计贷方发生额原币
			iYearCreditQTY = iYearCreditQTY.add((new BigDecimal(kmye.get("iYearCreditQTY").toString())));//本年累计贷方数量
			boolean ifToZero = false;
			//获取本期余额
			if(kmye.get("balance")!=null&&kmye.get("balance").toString().length()>0){
				balance = balance.add((new BigDecimal(kmye.get("balance").toString())));//余额
				double d = balance.doubleValue();
				if(d<0){
					ifToZero = true;
				}
			}else{
				balance = null;
			}
			if(kmye.get("balance_NF")!=null&&kmye.get("balance_NF").toString().length()>0){
				balanceNF = balanceNF.add((new BigDecimal(kmye.get("balance_NF").toString())));//余额原币
			}
			if(kmye.get("balanceQTY")!=null&&kmye.get("balanceQTY").toString().length()>0){
				balanceQTY = balanceQTY.add((new BigDecimal(kmye.get("balanceQTY").toString())));//余额数量
				if(ifToZero){
					balanceQTY = (new BigDecimal("0.0")).subtract(balanceQTY);
				}
			}else{
				balanceQTY = null;
			}
		}

		// Current-period totals add unposted amounts before the voucher date plus the amounts
		// still on the entry page. Year totals and the balance add all unposted amounts from the
		// second query instead.
		if(ifIncludeWJZ){//包含未记账凭证
			Map wjz_je_map = PzManager.getWjzJeBfVouDate(cGUID,fzhsList,dVouDate,pzGUID);
			Map wjz_je_map_all = PzManager.getAllWjzJeBfVouDate(cGUID,fzhsList,dVouDate,pzGUID);
			BigDecimal i_debitAMT = new BigDecimal(map.get("iDebitAMTOnPage").toString());//凭证录入界面待保存的借金额
			BigDecimal i_creditAMT = new BigDecimal(map.get("iCreditAMTOnPage").toString());//凭证录入界面待保存的贷金额
			BigDecimal i_debitAMT_NF = new BigDecimal(map.get("iDebitAMT_FOnPage").toString());//凭证录入界面待保存的借原币
			BigDecimal i_creditAMT_NF = new BigDecimal(map.get("iCreditAMT_FOnPage").toString());//凭证录入界面待保存的贷原币
			BigDecimal i_debitQTY = new BigDecimal(map.get("iDebitQTYOnPage").toString());//凭证录入界面待保存的借数量
			BigDecimal i_creditQTY = new BigDecimal(map.get("iCreditQTYOnPage").toString());//凭证录入界面待保存的贷数量
			if(wjz_je_map!=null){
				if(wjz_je_map.get("iDebitAMT")!=null){wjz_debitAMT = new BigDecimal(wjz_je_map.get("iDebitAMT").toString());}
				if(wjz_je_map.get("iDebitAMT_F")!=null){wjz_debitAMT_NF = new BigDecimal(wjz_je_map.get("iDebitAMT_F").toString());}
				if(wjz_je_map.get("iDebitQTY")!=null){wjz_debitQTY = new BigDecimal(wjz_je_map.get("iDebitQTY").toString());}
				if(wjz_je_map.get("iCreditAMT")!=null){wjz_creditAMT = new BigDecimal(wjz_je_map.get("iCreditAMT").toString());}
				if(wjz_je_map.get("iCreditAMT_F")!=null){wjz_creditAMT_NF = new BigDecimal(wjz_je_map.get("iCreditAMT_F").toString());}
				if(wjz_je_map.get("iCreditQTY")!=null){wjz_creditQTY = new BigDecimal(wjz_je_map.get("iCreditQTY").toString());}
			}
			if(wjz_je_map_all!=null){
				if(wjz_je_map_all.get("iDebitAMT")!=null){wjz_debitAMT_all = new BigDecimal(wjz_je_map_all.get("iDebitAMT").toString());}
				if(wjz_je_map_all.get("iDebitAMT_F")!=null){wjz_debitAMT_all_NF = new BigDecimal(wjz_je_map_all.get("iDebitAMT_F").toString());}
				if(wjz_je_map_all.get("iDebitQTY")!=null){wjz_debitQTY_all = new BigDecimal(wjz_je_map_all.get("iDebitQTY").toString());}
				if(wjz_je_map_all.get("iCreditAMT")!=null){wjz_creditAMT_all = new BigDecimal(wjz_je_map_all.get("iCreditAMT").toString());}
				if(wjz_je_map_all.get("iCreditAMT_F")!=null){wjz_creditAMT_all_NF = new BigDecimal(wjz_je_map_all.get("iCreditAMT_F").toString());}
				if(wjz_je_map_all.get("iCreditQTY")!=null){wjz_creditQTY_all = new BigDecimal(wjz_je_map_all.get("iCreditQTY").toString());}
			}

			iDebitAMT = iDebitAMT.add(wjz_debitAMT).add(i_debitAMT);//借方发生额
			iDebitAMT_NF = iDebitAMT_NF.add(wjz_debitAMT_NF).add(i_debitAMT_NF);//借方发生额原币
			iDebitQTY = iDebitQTY.add(wjz_debitQTY).add(i_debitQTY);//借方数量
			iCreditAMT = iCreditAMT.add(wjz_creditAMT).add(i_creditAMT);//贷方发生额
			iCreditAMT_NF = iCreditAMT_NF.add(wjz_creditAMT_NF).add(i_creditAMT_NF);//贷方发生额原币
			iCreditQTY = iCreditQTY.add(wjz_creditQTY).add(i_creditQTY);//贷方数量

			iYearDebitAMT = iYearDebitAMT.add(wjz_debitAMT_all).add(i_debitAMT);//本年累计借方发生额
			iYearDebitAMT_NF = iYearDebitAMT_NF.add(wjz_debitAMT_all_NF).add(i_debitAMT_NF);//本年累计借方发生额原币
			iYearDebitQTY = iYearDebitQTY.add(wjz_debitQTY_all).add(i_debitQTY);//本年累计借方数量
			iYearCreditAMT = iYearCreditAMT.add(wjz_creditAMT_all).add(i_creditAMT);//本年累计贷方发生额
			iYearCreditAMT_NF = iYearCreditAMT_NF.add(wjz_creditAMT_all_NF).add(i_creditAMT_NF);//本年累计贷方发生额原币
			iYearCreditQTY = iYearCreditQTY.add(wjz_creditQTY_all).add(i_creditQTY);//本年累计贷方数量

			BigDecimal bz = new BigDecimal(balDir);
			// The balance is kept in the subject's own direction, so the debit-minus-credit change
			// is multiplied by balDir. Example: balance 100, unposted debit 30 and credit 10,
			// on-page debit 5 gives 100 + 1*(20+5) = 125 for balDir 1, and 100 - 25 = 75 for
			// balDir -1.
			balance = balance.add(bz.multiply((wjz_debitAMT_all.subtract(wjz_creditAMT_all)).add(i_debitAMT).subtract(i_creditAMT)));
			balanceNF = balanceNF.add(bz.multiply((wjz_debitAMT_all_NF.subtract(wjz_creditAMT_all_NF)).add(i_debitAMT_NF).subtract(i_creditAMT_NF)));
			// Only the foreign-currency balance is made non-negative here, so its sign is already
			// lost when the opening foreign amount is worked back.
			if(balanceNF.compareTo(new BigDecimal("0.0"))<0){
				balanceNF = balanceNF.multiply(new BigDecimal("-1"));
			}
			balanceQTY = balanceQTY.add(bz.multiply((wjz_debitQTY_all.subtract(wjz_creditQTY_all)).add(i_debitQTY).subtract(i_creditQTY)));
		}
		//计算期末余额方向
		String endDir;
		// Multiplying by balDir turns the balance into a debit-positive figure. For example,
		// balDir -1 with balance 50 gives -50 and shows 贷. If balDir stayed 0 because the subject
		// was not found, the result is always 平.
		if(balance.doubleValue()*balDir>0){
			endDir = "借";
		}else if(balance.doubleValue()*balDir<0){
			endDir = "贷";
		}else{
			endDir = "平";
		}
		// The signed values are kept because the back-calculation below needs the direction that
		// abs() removes.
		BigDecimal balance_new = balance;//取绝对值前的余额
		BigDecimal balanceNF_new = balanceNF;//取绝对值前的余额原币
		BigDecimal balanceQTY_new = balanceQTY;//取绝对值前的余额数量

		balance = balance.abs();
		balanceNF = balanceNF.abs();
		if(balanceQTY!=null){
			balanceQTY = balanceQTY.abs();
		}

		if(isOldYear){//查询日期在当前期间之后，由期末余额倒推期初余额
			// Opening = signed closing * balDir - debit + credit, giving a debit-positive figure.
			// Example: balDir 1, balance 125, debit 40, credit 15 gives 100, so the direction is
			// 借.
			iInitAMT = balance_new.multiply(new BigDecimal(balDir)).subtract(iDebitAMT).add(iCreditAMT);//期初余额
			iInitAMT_NF = balanceNF_new.subtract(iDebitAMT_NF).add(iCreditAMT_NF);//期初余额外币
			initQTY = balanceQTY_new.subtract(iDebitQTY).add(iCreditQTY);//期初数量

			if(iInitAMT.doubleValue()>0){
				initDir = "借";
			}else if(iInitAMT.doubleValue()<0){
				initDir = "贷";
			}else{
				initDir = "平";
			}
		}

		// A negative opening amount swaps 借 and 贷 before the absolute value is taken. 平 is left
		// unchanged.
		if(iInitAMT.doubleValue()<0){
			if("借".equals(initDir)){
				initDir = "贷";
			}else if("贷".equals(initDir)){
				initDir = "借";
			}
		}

		iInitAMT = iInitAMT.abs();
		iInitAMT_NF = iInitAMT_NF.abs();
		initQTY = initQTY.abs();

		// The grid has six rows. Each row holds a label, a direction (blank for rows 2-5), the
		// amount and the foreign amount at 2 decimals, the quantity at qtyDecLen, and a unit
		// price. The price is the foreign amount, or the local amount when the foreign one is
		// zero, divided by quantity at scale 15 half-even and passed on with priceDecLen. Zero
		// quantity gives 0 and avoids a division error. Example: amount 100, foreign 0, quantity 3
		// gives 33.333333333333333 before formatting.
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
		.append("<rows>".replaceAll("\n", ""));
		sb.append("<row id=\"1\">".replaceAll("\n", ""));
		sb.append("<cell>期初余额</cell>").append(Util.getXML("cell", initDir))
		.append(Util.getNumXML("cell", iInitAMT, 2))
		.append(Util.getNumXML("cell", iInitAMT_NF, 2))
		.append(Util.getNumXML("cell", initQTY, qtyDecLen))
		.append(Util.getNumXML("cell", initQTY.compareTo(BigDecimal.ZERO)==0?0:
			((iInitAMT_NF.compareTo(BigDecimal.ZERO)==0?iInitAMT:iInitAMT_NF).divide(initQTY,15,BigDecimal.ROUND_HALF_EVEN)),priceDecLen))
		.append("</row>".replaceAll("\n", ""));
		sb.append("<row id=\"2\">".replaceAll("\n", ""));
		sb.append("<cell>本期借方发生</cell><cell></cell>".replaceAll("\n", ""))
		.append(Util.getNumXML("cell", iDebitAMT, 2))
		.append(Util.getNumXML("cell", iDebitAMT_NF, 2))
		.append(Util.getNumXML("cell", iDebitQTY, qtyDecLen))
		.append(Util.getNumXML("cell", iDebitQTY.compareTo(BigDecimal.ZERO)==0?0:
			((iDebitAMT_NF.compareTo(BigDecimal.ZERO)==0?iDebitAMT:iDebitAMT_NF).divide(iDebitQTY,15,BigDecimal.ROUND_HALF_EVEN)),priceDecLen))
		.append("</row>".replaceAll("\n", ""));
		sb.append("<row id=\"3\">".replaceAll("\n", ""));
		sb.append("<cell>本期贷方发生</cell><cell></cell>".replaceAll("\n", ""))
		.append(Util.getNumXML("cell", iCreditAMT, 2))
		.append(Util.getNumXML("cell", iCreditAMT_NF, 2))
		.append(Util.getNumXML("cell", iCreditQTY, qtyDecLen))
		.append(Util.getNumXML("cell", iCreditQTY.compareTo(BigDecimal.ZERO)==0?0:
			((iCreditAMT_NF.compareTo(BigDecimal.ZERO)==0?iCreditAMT:iCreditAMT_NF).divide(iCreditQTY,15,BigDecimal.ROUND_HALF_EVEN)),priceDecLen))
		.append("</row>".replaceAll("\n", ""));
		sb.append("<row id=\"4\">".replaceAll("\n", ""));
		sb.append("<cell>借方累计</cell><cell></cell>".replaceAll("\n", ""))
		.append(Util.getNumXML("cell", iYearDebitAMT, 2))
		.append(Util.getNumXML("cell", iYearDebitAMT_NF, 2))
		.append(Util.getNumXML("cell", iYearDebitQTY, qtyDecLen))
		.append(Util.getNumXML("cell", iYearDebitQTY.compareTo(BigDecimal.ZERO)==0?0:
			((iYearDebitAMT_NF.compareTo(BigDecimal.ZERO)==0?iYearDebitAMT:iYearDebitAMT_NF).divide(iYearDebitQTY,15,BigDecimal.ROUND_HALF_EVEN)),priceDecLen))
		.append("</row>".replaceAll("\n", ""));
		sb.append("<row id=\"5\">".replaceAll("\n", ""));
		sb.append("<cell>贷方累计</cell><cell></cell>".replaceAll("\n", ""))
		.append(Util.getNumXML("cell", iYearCreditAMT, 2))
		.append(Util.getNumXML("cell", iYearCreditAMT_NF, 2))
		.append(Util.getNumXML("cell", iYearCreditQTY, qtyDecLen))
		.append(Util.getNumXML("cell", iYearCreditQTY.compareTo(BigDecimal.ZERO)==0?0:
			((iYearCreditAMT_NF.compareTo(BigDecimal.ZERO)==0?iYearCreditAMT:iYearCreditAMT_NF).divide(iYearCreditQTY,15,BigDecimal.ROUND_HALF_EVEN)),priceDecLen))
		.append("</row>".replaceAll("\n", ""));
		sb.append("<row id=\"6\">".replaceAll("\n", ""));
		sb.append("<cell>期末余额</cell>".replaceAll("\n", "")).append(Util.getXML("cell", endDir))
		.append(Util.getNumXML("cell", balance, 2))
		.append(Util.getNumXML("cell", balanceNF, 2))
		.append(Util.getNumXML("cell", balanceQTY, qtyDecLen))
		.append(Util.getNumXML("cell", balanceQTY.compareTo(BigDecimal.ZERO)==0?0:
			((balanceNF.compareTo(BigDecimal.ZERO)==0?balance:balanceNF).divide(balanceQTY,15,BigDecimal.ROUND_HALF_EVEN)),priceDecLen))
		.append("</row>".replaceAll("\n", ""));
		sb.append("</rows>".replaceAll("\n", ""));
		Map result = new HashMap();
		result.put("xml",sb.toString());
		result.put("iYear",nYear);
		result.put("iMonth",nTerm);
		result.put("balDir_old", balDir_old);
		result.put("balance_old", balance_old);
		result.put("balance_F_old", balance_F_old);
		result.put("balanceQTY_old", balanceQTY_old);
		result.put("balancePrice_old", balancePrice_old);
		return result;
	}

	/**
	 * 取得凭证编号
	 * @param map
	 * @return cCode：凭证编号;msg：提示，msg不为空表示失败
	 */
	public Map getPzNowCode(Map map){
		// A non-empty msg means the voucher no longer exists. Otherwise cCode is returned.
		Map m = new HashMap();
		String cGUID = map.get("cGUID").toString();
		Map voumap = PzManager.getVoucherByGUID(cGUID);
		if(voumap==null){
			m.put("msg", "当前凭证已经被删除");
		}else{
			m.put("cCode", voumap.get("cCode"));
		}

		return m;
	}
	/**
	 * 导入其他系统生成的凭证
	 * @param map
	 * @return
	 */
	public Map getImportXML(Map map){
		Map m = new HashMap();
		HttpSession session = SessUtil.getSession();
		Object obj = session.getAttribute("importPZXML");
		if(obj==null){
			m.put("msg", "生成凭证出错！");
			return m;
		}
		String xml = obj.toString();
		System.out.println("导入凭证XML："+xml);
		// The XML is removed from the session once read, so a second call for the same import
		// returns the error message.
		session.removeAttribute("importPZXML");
		String userId = map.get("userId").toString();
		String userName = map.get("userName").toString();
		String dBusiDate = map.get("loginDate").toString();
		// Every & is replaced by its numeric reference before parsing.
		List pzList = importXML(xml.replaceAll("&", "&#38;"),userId,userName,dBusiDate,1);
		if(pzList.size()==1){
			Map voumap = (Map)pzList.get(0);
			// A single voucher of type 102 or 103 is returned directly with qimoFlag true and is
			// not stored as a temporary voucher.
			if(voumap.get("iTranType").toString().equals("102")||voumap.get("iTranType").toString().equals("103")){//此两类凭证直接返回，不存临时凭证
				m.put("voucher", voumap);
				m.put("qimoFlag", true);
				return m;
			}
		}
		// Vouchers are checked one by one, and the first error is returned before anything is
		// saved, since saving happens after the loop.
		String[] browseArr = new String[pzList.size()];
		for(int i=0;i<pzList.size();i++){
			Map voumap = (Map)pzList.get(i);
			voumap.put("iStatus", 0);
			voumap.put("saveWhat", "tempSave");
			String err = this.checkVoucher(voumap);
			if(err!=null&&err.length()>0){
				m.put("msg", err);
				return m;
			}
			// Each voucher gets a fresh GUID and an empty code. Its lines get their own GUIDs and
			// point back to the voucher through cVouGUID.
			String cGUID = SimpleKey.getInstance().genKey();
			voumap.put("cGUID", cGUID);
			voumap.put("cCode", "");
			voumap.put("DbAct", "insert");
			//分录
			List lineList = (List)voumap.get("voucherLine");
			for(Map linemap:(List<Map>)lineList){
				linemap.put("iStatus", 0);
				linemap.put("DbAct", "insert");
				linemap.put("cGUID", SimpleKey.getInstance().genKey());
				linemap.put("cVouGUID", cGUID);
			}
			browseArr[i]=cGUID;
		}
		Map importPZ;
		HashMap params = new HashMap();
		PzManager.saveTempPz(pzList);
		// Only the first voucher is loaded for display. The rest are reached through browseArr.
		importPZ = this.importTempPZ(browseArr[0]);
		int[] fromFlagArr = getFromFlagArr(browseArr,0);//每张凭证的来源标识均为0
		fillVouMap(browseArr[0],importPZ);
		m.put("voucher", importPZ);
		m.put("browseArr", browseArr);
		m.put("fromFlagArr", fromFlagArr);
		m.put("qimoFlag", false);
		return m;
	}

	/**
	 * Returns an array as long as browseArr2 with every element set to i.
	 */
	private int[] getFromFlagArr(String[] browseArr2, int i) {
		int[] reArr = new int[browseArr2.length];
		for(int j=0;j<browseArr2.length;j++){
			reArr[j]=i;
		}
		return reArr;
	}
}
