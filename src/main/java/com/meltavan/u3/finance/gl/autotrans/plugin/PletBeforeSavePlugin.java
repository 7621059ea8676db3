/*
 * Validates the exchange gain/loss account or accounts before the reclassification settings are
 * saved, and stops the save by throwing when a rule fails. doSubmitAction reads the account codes
 * from the bus. It checks the single "code" unless cTradeFinCode is "010", in which case it checks
 * both "profitCode" and "lossCode". checkProlossAcct looks each account up, rejects it if it is
 * missing or carries a currency, then checks its "pletacct" counterpart. The counterpart must have
 * no foreign currency, and its auxiliary items must match those of every checked row in "list".
 * Queries come from the inherited getSql(n) by index.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.InfoUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Title: PletBeforeSavePlugin
 * Description: 专汇重分类保存前插件：校验汇兑损益科目不能设置外币，
 * 并校验其对应科目 <br/>
 */
public class PletBeforeSavePlugin extends AutoTranSqlPlugin implements
		SubmitListener {

	@SuppressWarnings("unchecked")
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// Each row is a map with at least "checked" and "id". The list is only read when the
		// counterpart account has auxiliary items.
		List<Map> alAutoTransLine = (List<Map>) bus.getValue("list");
		// 非010行业只校验汇兑损益科目
		if (!"010".equals(bus.getString("cTradeFinCode"))) {
			String cAcctCode = bus.getString("code");
			this.checkProlossAcct(cAcctCode, alAutoTransLine);
		} else {
			// 010行业的汇兑收益科目和汇兑损失科目都要校验
			String cProfitCode = bus.getString("profitCode");
			// The profit account is checked first, so a failure on it throws before the loss
			// account is looked at.
			this.checkProlossAcct(cProfitCode, alAutoTransLine);
			String cLossCode = bus.getString("lossCode");
			this.checkProlossAcct(cLossCode, alAutoTransLine);
		}
	}

	/**
	 * 检查汇兑损益科目存在且未设置外币，并校验其对应科目 <br/>
	 * 
	 * @param cAcctCode
	 *            汇兑损益科目编码 <br/>
	 * @param alAutoTransLine
	 *            专汇重分类数据列表 <br/>
	 */
	private void checkProlossAcct(String cAcctCode, List<Map> alAutoTransLine) {
		// SQL 3 is keyed by account code. An empty or null map means no account has that code.
		Map<?, ?> prolossAcct = this.getDm().queryForMap(this.getSql(3),
				new String[] { cAcctCode });
		if (MapUtils.isEmpty(prolossAcct)) {
			throw new CodeException("finance_gl_autotrans_plet_09", new String[]{});
		}
		// Any non-blank currency GUID rejects the gain/loss account itself. The counterpart is
		// checked separately below.
		String cCurGUID = MapUtils.getString(prolossAcct, "curguid");
		if (StringUtils.isNotBlank(cCurGUID)) {
			throw new CodeException("finance_gl_autotrans_plet_10", new String[]{});
		}
		// IsNull maps null, "null" in any case, and "" to "". An account without a counterpart
		// therefore skips both counterpart checks.
		String cConAcctGUID = IsNull(((String) prolossAcct.get("pletacct")));
		if (!cConAcctGUID.equals("")) {
			// 校验该科目是否设置了外币辅助核算
			this.checkForeignCurrency(cConAcctGUID);
			// 校验对应科目辅助核算一致性
			this.checkAcctItemMatching(cConAcctGUID, alAutoTransLine);
		}
	}

	/**
	 * 判断该科目是否设置了外币辅助核算 <br/>
	 * 
	 * @param cAcctGUID <br/>
	 */
	private void checkForeignCurrency(String cAcctGUID) {
		String cCurrencyGUID = null;
		if (cAcctGUID != null && !cAcctGUID.equalsIgnoreCase("null")
				&& !cAcctGUID.equals("")) {
			// SQL 0 returns the currency GUID set on the account. A null, "NULL" or empty result
			// means none is set, and the check passes.
			cCurrencyGUID = this.getDm().queryForString(this.getSql(0),
					new Object[] { cAcctGUID });
		}
		if (cCurrencyGUID != null && !"NULL".equalsIgnoreCase(cCurrencyGUID)
				&& !"".equalsIgnoreCase(cCurrencyGUID)) {
			throw new CodeException("finance_gl_autotrans_plet_01", new String[]{});
		}
	}

	/**
	 * 判断对应科目与选中科目的辅助核算项目是否一致，不一致则不允许保存 <br/>
	 * 
	 * @param cAcctGUID <br/>
	 * @param alAutoTransLine <br/>
	 */
	private void checkAcctItemMatching(String cAcctGUID,
			List<Map> alAutoTransLine) {
		this.getDm().queryForMap(this.getSql(1), new Object[] { cAcctGUID });
		// SQL 2 lists an account's auxiliary item names. The same query is run for the counterpart
		// and for each line, so both lists come back in the same shape.
		String sqlCAcctName = this.getSql(2);
		// 科目是否设置了辅助核算
		boolean bAcctItem = DbSvr.getDbService(null).isHasResult(
				this.getSql(4), new Object[] { cAcctGUID });
		// 对应科目辅助核算条目
		List<String> vAcctItem = new ArrayList<String>();
		// 若对应科目设置了辅助核算
		if (bAcctItem) {
			// This runs only when SQL 4 finds auxiliary accounting on the counterpart. If it has
			// none, no line is compared at all.
			vAcctItem = this.getDm().queryForList(sqlCAcctName,
					new Object[] { cAcctGUID }, String.class);
			// 对应科目没有辅助核算项目
			if (vAcctItem.isEmpty()) {
				throw new CodeException("finance_gl_autotrans_002", new String[]{});
			}
			// Only rows whose "checked" is "1" are compared, and each row must carry a non-null
			// "checked". List.equals is order-sensitive. A counterpart with items [dept, project]
			// and a line with [dept] throws.
			for (Map<?, ?> auto : alAutoTransLine) {
				if (auto.get("checked").equals("1")) {
					String cAcctGUIDLine = PletBeforeSavePlugin.IsNull((String) auto
							.get("id"));
					List<String> vAcctItemLine = this.getDm()
							.queryForList(sqlCAcctName,
									new Object[] { cAcctGUIDLine }, String.class);
					if (!vAcctItem.equals(vAcctItemLine)) {
						throw new BusinessException("借贷方科目辅助核算项目不匹配，不允许对应结转！");
					}
				}
			}
		}
	}

	/**
	 * 提示用户确认，确认后再次提交保存 <br/>
	 * 
	 * @param form
	 *            <br/>
	 */
	@SuppressWarnings("unused")
	private void checkAcctItemNum(AbstractForm form) {
		String sMsg = InfoUtil.getInfo("finance_gl_autotrans_plet_03");
		StringBuffer sbSrcPackage = new StringBuffer();
		// On confirm, the client resubmits the same action with again=true.
		sbSrcPackage
				.append("var a=window.confirm('")
				.append(sMsg)
				.append("');if(a==true)PT.submit('finance_gl_autotrans_plet','config',null,'again=true');");
		JsCommand jcPromptUser = new JsCommand();
		jcPromptUser.addCommandSentence(sbSrcPackage.toString());
		form.sendCommand(jcPromptUser);
		// Later plugins in the chain are skipped, so the save waits for the resubmit.
		this.skipNextPlugin();
		return;
	}

	/**
	 * 判断字符串是否为空 <br/>
	 * 
	 * @param sStr
	 * @return <br/>
	 */
	public static String IsNull(String sStr) {
		// "null" is matched case-insensitively, so "NULL" also yields "". Whitespace is not
		// trimmed.
		if (null == sStr || sStr.equalsIgnoreCase("null") || sStr.equals("")) {
			return "";
		}
		return sStr;
	}

}
