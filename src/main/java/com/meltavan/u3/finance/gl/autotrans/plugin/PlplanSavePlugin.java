/*
 * Validates and saves the period-end goods transfer rule submitted from a form. The submit handler
 * reads fifteen fields from the message bus, turns null or "null" into empty strings, and passes
 * them all to plplanSave. plplanSave runs every account check first, so any CodeException stops
 * the save before anything is written. It then replaces the code-50 transfer voucher and its
 * single line, storing the option fields as text in that line. Last, it clears the special flags 2
 * to 5 in gl_account and sets them again on the four accounts just chosen.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;
import com.meltavan.u3.finance.gl.autotrans.util.Constants;

/**
 * 保存
 */
public class PlplanSavePlugin extends SqlPlugin implements SubmitListener {

	public void setValue(java.lang.String key, java.lang.String value) {
	}

	/**
	 * Each field passes through IsNull, which never returns null, so the equals calls in
	 * plplanSave never meet a null. An exception thrown by plplanSave propagates out of this
	 * method, so the success message is sent only after a full save, and only when isShowMsg is
	 * present and true, since it defaults to false.
	 */
	@Override
	public void doSubmitAction(AbstractForm abstractForm, DataMsgBus msgBus) {
		DbSvr svr = DbSvr.getDbService(null);
		String vouchType = IsNull(msgBus.getString("vouchtype"));
		String storeAcct = IsNull(msgBus.getString("storeacct"));
		String profitAcct = IsNull(msgBus.getString("profitacct"));
		String costAcct = IsNull(msgBus.getString("costacct"));
		String diffAcct = IsNull(msgBus.getString("diffacct"));
		String radio1 = IsNull(msgBus.getString("radio1"));
		String radio2 = IsNull(msgBus.getString("radio2"));
		String radio3 = IsNull(msgBus.getString("radio3"));
		String radio4 = IsNull(msgBus.getString("radio4"));
		String diff1 = IsNull(msgBus.getString("diff1"));
		String diff2 = IsNull(msgBus.getString("diff2"));
		String store1 = IsNull(msgBus.getString("store1"));
		String store2 = IsNull(msgBus.getString("store2"));
		String plus1 = IsNull(msgBus.getString("plus1"));
		String plus2 = IsNull(msgBus.getString("plus2"));
		plplanSave(svr, vouchType, storeAcct, profitAcct, costAcct, diffAcct,
				radio1, radio2, radio3, radio4, diff1, diff2, store1, store2,
				plus1, plus2);
		if (msgBus.getBoolean("isShowMsg", false)) {
			abstractForm.sendMessage("保存成功！");
		}
	}

	/**
	 * 期末结转规则保存
	 * 
	 * @param svr
	 * @param vouchType
	 *            结转凭证类型
	 * @param storeAcct
	 *            期末商品库存科目
	 * @param profitAcct
	 *            期末商品结转本年利润科目
	 * @param costAcct
	 *            期末结转商品销售成本科目
	 * @param diffAcct
	 *            商品进销差价科目
	 * @param radio1
	 *            1.是否计入售价
	 * @param radio2
	 *            2.是否计入运费
	 * @param radio3
	 *            3.是否用售价或进价
	 * @param radio4
	 *            4.差价科目
	 * @param diff1
	 *            不存在差价科目
	 * @param diff2
	 *            存在差价科目
	 * @param store1
	 *            不存在售价科目
	 * @param store2
	 *            存在售价科目
	 * @param plus1
	 *            不计算
	 * @param plus2
	 *            计算
	 */
	public static void plplanSave(DbSvr svr, String vouchType,
			String storeAcct, String profitAcct, String costAcct,
			String diffAcct, String radio1, String radio2, String radio3,
			String radio4, String diff1, String diff2, String store1,
			String store2, String plus1, String plus2) {
		String storeAcctUnit = ""; // 期末商品库存科目的单位
		String profitAcctUnit = ""; // 期末商品结转本年利润科目的单位
		// Only the exact value "sale" picks the four-account rule; any other value, including an
		// empty radio1, takes the three-account plan branch below.
		if (radio1.equals("sale")) { // 售价金额结转规则
			// 校验各科目之间是否会存在相同科目
			if (storeAcct.equals(profitAcct)) // 库存科目和本年利润科目相同
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkStoreAndProfit");
			if (storeAcct.equals(costAcct)) // 库存科目和销售成本科目相同
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkStoreAndCost");
			if (storeAcct.equals(diffAcct)) // 库存科目和差价科目相同
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkStoreAndDiff");
			if (profitAcct.equals(costAcct)) // 本年利润科目和销售成本科目相同
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkProfitAndCost");
			if (profitAcct.equals(diffAcct)) // 本年利润科目和差价科目相同
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkProfitAndDiff");
			if (costAcct.equals(diffAcct)) // 销售成本科目和差价科目相同
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkCostAndDiff");

			// 校验科目结构是否相同
			String storeStruct = AcctUtil.getAcctStructure(svr, storeAcct);
			String profitStruct = AcctUtil.getAcctStructure(svr, profitAcct);
			String costStruct = AcctUtil.getAcctStructure(svr, costAcct);
			String diffStruct = AcctUtil.getAcctStructure(svr, diffAcct);
			// All four structures must be equal. For example, if store, profit and cost match but
			// diff differs, the fourth comparison fails and the message receives all four account
			// codes.
			if (!storeStruct.equals(profitStruct)
					|| !storeStruct.equals(costStruct)
					|| !profitStruct.equals(costStruct)
					|| !storeStruct.equals(diffStruct)
					|| !profitStruct.equals(diffStruct)
					|| !costStruct.equals(diffStruct)) {
				throw new CodeException(
						"finance_gl_autotrans_plplan.acctCheckStructure.sale",
						new String[] { storeAcct, profitAcct, costAcct,
								diffAcct });
			}

			// 校验科目计量单位
			storeAcctUnit = AcctUtil.getAcctLeafUnit(svr, storeAcct);
			profitAcctUnit = AcctUtil.getAcctLeafUnit(svr, profitAcct);
			// Only the stock and profit accounts are checked for a unit in this branch; the cost
			// and diff units are not looked up.
			if (!storeAcctUnit.equals("")) { // 期末商品库存科目的的计量单位不为空
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkStoreUnit",
						new String[] { storeAcctUnit });
			}
			if (!profitAcctUnit.equals("")) { // 期末商品结转本年利润科目的计量单位不为空
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkProfitUnit",
						new String[] { profitAcctUnit });
			}

			// 校验科目往来单位
			String storeAcctContact = AcctUtil.getAcctLeafContact(svr,
					storeAcct);
			String profitAcctContact = AcctUtil.getAcctLeafContact(svr,
					profitAcct);
			String costAcctContact = AcctUtil
					.getAcctLeafContact(svr, costAcct);
			String diffAcctContact = AcctUtil
					.getAcctLeafContact(svr, diffAcct);
			// All four contact lookups run before any test. The first non-empty one, taken in the
			// order stock, profit, cost, diff, decides which message is thrown.
			if (!storeAcctContact.equals("")) { // 期末商品库存科目的往来单位不为空
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkStoreContact",
						new String[] { storeAcctContact });
			}
			if (!profitAcctContact.equals("")) { // 期末商品结转本年利润科目的往来单位不为空
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkProfitContact",
						new String[] { profitAcctContact });
			}
			if (!costAcctContact.equals("")) { // 销售成本科目的往来单位不为空
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkCostContact",
						new String[] { costAcctContact });
			}
			if (!diffAcctContact.equals("")) { // 差价科目的往来单位不为空
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkDiffContact",
						new String[] { diffAcctContact });
			}

			// 校验科目币种
			String storeAcctCur = AcctUtil.getAcctLeafCur(svr, storeAcct);
			String profitAcctCur = AcctUtil.getAcctLeafCur(svr, profitAcct);
			String costAcctCur = AcctUtil.getAcctLeafCur(svr, costAcct);
			String diffAcctCur = AcctUtil.getAcctLeafCur(svr, diffAcct);
			// Same pattern as the contact checks: each leaf currency must be empty, and the first
			// non-empty one in stock, profit, cost, diff order is reported.
			if (!storeAcctCur.equals("")) { // 期末商品库存科目的币种不为空
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkStoreCur",
						new String[] { storeAcctCur });
			}
			if (!profitAcctCur.equals("")) { // 期末商品结转本年利润科目的币种不为空
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkProfitCur",
						new String[] { profitAcctCur });
			}
			if (!costAcctCur.equals("")) { // 销售成本科目的币种不为空
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkCostCur",
						new String[] { costAcctCur });
			}
			if (!diffAcctCur.equals("")) { // 差价科目的币种不为空
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkDiffCur",
						new String[] { diffAcctCur });
			}

			// 校验科目辅助核算项目
			String storeAcctFuzhu = AcctUtil.getAcctLeafFuzhu(svr, storeAcct);
			String profitAcctFuzhu = AcctUtil
					.getAcctLeafFuzhu(svr, profitAcct);
			String costAcctFuzhu = AcctUtil.getAcctLeafFuzhu(svr, costAcct);
			String diffAcctFuzhu = AcctUtil.getAcctLeafFuzhu(svr, diffAcct);
			// Unlike unit, contact and currency, the auxiliary item values need not be empty, only
			// identical. Four empty strings pass, while "" against any non-empty value fails.
			if (!storeAcctFuzhu.equals(profitAcctFuzhu)
					|| !storeAcctFuzhu.equals(costAcctFuzhu)
					|| !profitAcctFuzhu.equals(costAcctFuzhu)
					|| !storeAcctFuzhu.equals(diffAcctFuzhu)
					|| !profitAcctFuzhu.equals(diffAcctFuzhu)
					|| !costAcctFuzhu.equals(diffAcctFuzhu)) {
				throw new CodeException(
						"finance_gl_autotrans_plplan.acctCheckFuzhu.sale",
						new String[] { storeAcct, profitAcct, costAcct,
								diffAcct });
			}
		} else { // 计划金额结转规则
			// 校验3个科目二或者三者之间是否会存在相同科目
			if (storeAcct.equals(costAcct)) // 库存科目和销售成本科目相同
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkStoreAndCost");
			// In this branch profitAcct takes part in no comparison or lookup, yet it is still
			// flagged 3 at the end of the method.
			if (storeAcct.equals(diffAcct)) // 库存科目和差价科目相同
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkStoreAndDiff");
			if (costAcct.equals(diffAcct)) // 销售成本科目和差价科目相同
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkCostAndDiff");

			// 校验科目结构是否相同
			String storeStruct = AcctUtil.getAcctStructure(svr, storeAcct);
			String costStruct = AcctUtil.getAcctStructure(svr, costAcct);
			String diffStruct = AcctUtil.getAcctStructure(svr, diffAcct);
			// Three-way equality of the stock, cost and diff structures; the message receives only
			// these three codes.
			if (!storeStruct.equals(costStruct)
					|| !storeStruct.equals(diffStruct)
					|| !costStruct.equals(diffStruct)) {
				throw new CodeException(
						"finance_gl_autotrans_plplan.acctCheckStructure.plan",
						new String[] { storeAcct, costAcct, diffAcct });
			}

			// 校验科目计量单位
			storeAcctUnit = AcctUtil.getAcctLeafUnit(svr, storeAcct);
			// Only the stock account's unit is checked in the plan branch.
			if (!storeAcctUnit.equals("")) { // 期末商品库存科目的的计量单位不为空
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkStoreUnit",
						new String[] { storeAcctUnit });
			}

			// 校验科目往来单位
			String storeAcctContact = AcctUtil.getAcctLeafContact(svr,
					storeAcct);
			String costAcctContact = AcctUtil
					.getAcctLeafContact(svr, costAcct);
			String diffAcctContact = AcctUtil
					.getAcctLeafContact(svr, diffAcct);
			// Contacts of stock, cost and diff must be empty; the first non-empty one, in that
			// order, decides the message.
			if (!storeAcctContact.equals("")) { // 期末商品库存科目的往来单位不为空
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkStoreContact",
						new String[] { storeAcctContact });
			}
			if (!costAcctContact.equals("")) { // 销售成本科目的往来单位不为空
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkCostContact",
						new String[] { costAcctContact });
			}
			if (!diffAcctContact.equals("")) { // 差价科目的往来单位不为空
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkDiffContact",
						new String[] { diffAcctContact });
			}

			// 校验科目币种
			String storeAcctCur = AcctUtil.getAcctLeafCur(svr, storeAcct);
			String costAcctCur = AcctUtil.getAcctLeafCur(svr, costAcct);
			String diffAcctCur = AcctUtil.getAcctLeafCur(svr, diffAcct);
			// Each of the three leaf currencies must be empty, and the first non-empty one in
			// stock, cost, diff order is reported.
			if (!storeAcctCur.equals("")) { // 期末商品库存科目的币种不为空
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkStoreCur",
						new String[] { storeAcctCur });
			}
			if (!costAcctCur.equals("")) { // 销售成本科目的币种不为空
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkCostCur",
						new String[] { costAcctCur });
			}
			if (!diffAcctCur.equals("")) { // 差价科目的币种不为空
				throw new CodeException(
						"finance_gl_autotrans_plmonth.checkDiffCur",
						new String[] { diffAcctCur });
			}

			// 校验科目辅助核算项目
			String storeAcctFuzhu = AcctUtil.getAcctLeafFuzhu(svr, storeAcct);
			String costAcctFuzhu = AcctUtil.getAcctLeafFuzhu(svr, costAcct);
			String diffAcctFuzhu = AcctUtil.getAcctLeafFuzhu(svr, diffAcct);
			// The three auxiliary item strings must be equal, so all-empty passes.
			if (!storeAcctFuzhu.equals(costAcctFuzhu)
					|| !storeAcctFuzhu.equals(diffAcctFuzhu)
					|| !costAcctFuzhu.equals(diffAcctFuzhu)) {
				throw new CodeException(
						"finance_gl_autotrans_plplan.acctCheckFuzhu.plan",
						new String[] { storeAcct, costAcct, diffAcct });
			}
		}

		// 先构造一个结转凭证出来
		String voucherCode = "50"; // 凭证类型为结转损益
		// Name, period and business type are fixed, so whichever branch ran, the voucher header
		// differs only in vouchType.
		String voucherName = Constants.STR_TRANDFER_VOUCHER_PLAN;
		String voucherPeriord = "1-12";
		String busiType = "5000"; // 产品销售
		String busiChild = Constants.STR_TRANDFER_VOUCHER_PLAN;
		// 先把50对应的结转凭证以及明细都删掉
		svr.update(
				DbSvr.getPureSQL("finance_gl_autotrans_plmonth.deleteTransferVoucher"),
				new Object[] { voucherCode });
		// A new key is generated on every save, so the voucher id changes each time the rule is
		// saved.
		String voucherId = SimpleKey.getInstance().genKey();
		AcctUtil.insertTranferVoucher(svr, voucherId, voucherCode, voucherName,
				voucherPeriord, busiType, vouchType);
		// The old lines for code 50 are removed before the single new line below is inserted under
		// the new voucher id.
		svr.update(
				DbSvr.getPureSQL("finance_gl_autotrans_plmonth.deleteTransferVoucherLine"),
				new Object[] { voucherCode });
		StringBuffer buffer;
		String blankCon = "";
		String detailId = SimpleKey.getInstance().genKey();
		buffer = new StringBuffer();
		// The options are stored as comma-separated key=value text. For example, radio1="sale",
		// radio2="", radio3="in", radio4="y" and the rest a through f give
		// "radio1=sale,radio3=in,radio4=y,diff1=a,diff2=b,store1=c,store2=d,plus1=e,plus2=f".
		// radio2 and radio3 are left out when empty; the others always appear, even as "radio4=,".
		buffer.append("radio1=").append(radio1).append(","); // 1.是否计入售价
		if (!radio2.equals("")) // 2.是否计入运费
			buffer.append("radio2=").append(radio2).append(",");
		if (!radio3.equals("")) // 3.是否用售价或进价
			buffer.append("radio3=").append(radio3).append(",");
		buffer.append("radio4=").append(radio4).append(","); // 4.差价科目
		buffer.append("diff1=").append(diff1).append(",diff2=").append(diff2)
				.append(","); // 不/存在差价科目
		buffer.append("store1=").append(store1).append(",store2=")
				.append(store2).append(","); // 不/存在售价科目
		buffer.append("plus1=").append(plus1).append(",plus2=").append(plus2); // 不/计算
		AcctUtil.insertTranferVoucherLine(svr, detailId, voucherId, busiType,
				voucherCode, vouchType, voucherName, blankCon, busiChild,
				buffer.toString());

		// 维护科目与期末结转的对应关系
		String specFlag2 = "2"; // 期末结转-商品库存
		String specFlag3 = "3"; // 期末结转-商品结转本年利润
		String specFlag4 = "4"; // 期末结转-商品销售成本
		String specFlag5 = "5"; // 商品进销差价科目
		// 先把 iSpecFlag等于 2，3，4，5 的对应的主表的iSpecFlag字段更新为null
		StringBuffer updateBuffer;
		updateBuffer = new StringBuffer();
		updateBuffer
				.append("update gl_account set iSpecFlag=null where iSpecFlag in ('")
				.append(specFlag2).append("','").append(specFlag3)
				.append("','").append(specFlag4).append("','")
				.append(specFlag5).append("')");
		// The statement has no parameters because the four flag values are literals. Clearing them
		// before the updateAcct calls means flags 2 to 5 are first removed from every account,
		// whichever accounts held them before.
		svr.update(updateBuffer.toString(), new Object[0]);
		// 更新期末结转商品库存科目的iSpecFlag为2
		AcctUtil.updateAcct(svr, specFlag2, storeAcct);
		// 更新期末结转商品结转本年利润科目的iSpecFlag为3
		AcctUtil.updateAcct(svr, specFlag3, profitAcct);
		// 更新期末结转商品销售成本科目的iSpecFlag为4
		AcctUtil.updateAcct(svr, specFlag4, costAcct);
		// 更新商品进销差价科目的iSpecFlag为5
		AcctUtil.updateAcct(svr, specFlag5, diffAcct);
	}

	/**
	 * 将空或是字符串"null"转换成空串
	 */
	public static String IsNull(Object obj) {
		// Trims before comparing, so " NULL " becomes "" and " abc " becomes "abc".
		if (obj == null)
			return "";
		else if (obj.toString().trim().equalsIgnoreCase("null"))
			return "";
		else
			return obj.toString().trim();
	}
}
