/*
 * Saves the reclassification settings. Plugin attributes arrive through setValue: "consist"
 * becomes a map of fixed column values, and "isshowMsg" controls the success message. consist must
 * therefore be set before any submit. doSubmitAction resolves each counterpart account through SQL
 * 6. It inserts a header and a line (SQL 1, 2) when SQL 0 finds no settings, and updates them (SQL
 * 3, 4) otherwise. It then writes the "checked" flag of each edited list row through SQL 5.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

/**
 * Title: PletSavePlugin
 * Description:保存专汇重分类设置<br/>
 */
@SuppressWarnings("all")
public class PletSavePlugin extends AutoTranSqlPlugin implements SubmitListener {

	/**
	 * The default "true" shows the message unless the attribute turns it off.
	 */
	private String isShowMsg = "true";

	@Override
	public void setValue(String name, String value) {
		super.setValue(name, value);
		if ("consist".equalsIgnoreCase(name)) {
			// consist supplies iTranfType, cRemark, cPeriodRange, iRowNo and cSummary to the
			// insert and update statements.
			consist = CsUtil.buildAttributeMap(value);
		} else if("isshowMsg".equalsIgnoreCase(name)){
			isShowMsg = value;
		}
    }

	private Map<String, String> consist = null;

	@SuppressWarnings("unchecked")
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		String sVouchType = bus.getString("vouchtype");
		// Only one of these is filled. cAcctCode is used outside "010", and sAcctCodes holds
		// "profitCounterpart,lossCounterpart" for "010". The other stays "".
		String cAcctCode = new String();
		String sAcctCodes = new String();
		// 专汇重分类是否核对
		String sCopare = "";
		// 010行业分别取汇兑收益科目和汇兑损失科目的对应科目
		if (!"010".equals(bus.getString("cTradeFinCode"))) {
			String cCode = bus.getString("code");
			Map<?, ?> mAcctCode = this.getDm()
					.queryForMap(this.getSql(6), new String[] { cCode });
			// SQL 6 is keyed by account code and returns the "pletacct" counterpart. An empty
			// counterpart is stored as "".
			cAcctCode = IsNull(((String)mAcctCode.get("pletacct")));
		} else {
			String cCodeIn = bus.getString("profitCode");
			Map<?, ?> profitMap = this.getDm().queryForMap(this.getSql(6), new String[] { cCodeIn });
			String cAcctCodeIn = IsNull(((String) profitMap.get("pletacct")));
			String cCodeOut = bus.getString("lossCode");
			Map<?, ?> lossMap = this.getDm().queryForMap(this.getSql(6), new String[] { cCodeOut });
			String cAcctCodeOut = IsNull(((String) lossMap.get("pletacct")));
			// A missing profit counterpart with a loss counterpart B gives ",B", so the positions
			// stay fixed.
			sAcctCodes = cAcctCodeIn + "," + cAcctCodeOut;
		}
		sCopare = IsNull(bus.getString("check_plet"));
		// Holds the comma-joined ids of the checked rows, with the trailing comma removed.
		StringBuffer detailid = new StringBuffer();
		List<Map<?, ?>> avBook = (List<Map<?, ?>>) bus.getValue("list");
		if (avBook != null) {
			for (Map<?, ?> mBook : avBook) {
				if (mBook.get("checked").equals("1"))
					detailid.append(mBook.get("id")).append(",");
			}
			if (detailid.length() != 0) {
				detailid.deleteCharAt(detailid.length() - 1);
			}
		}
		// 判断结转设置是否存在
		Map<?, ?> mPletSet = this.getDm().queryForMap(this.getSql(0), new Object[] {});
		if (mPletSet.isEmpty()) {
			// 新增结转设置
			String id = SimpleKey.getInstance().genKey();
			// cPlGUID is written to both the header and the line, which links them; id keys the
			// line.
			String cPlGUID = SimpleKey.getInstance().genKey();
			this.getDm().insert(this.getSql(1), new Object[] { cPlGUID,
					consist.get("iTranfType"), consist.get("cRemark"),
					consist.get("cPeriodRange"), consist.get("iRowNo"),
					sVouchType });
			this.getDm().insert(this.getSql(2), new Object[] { id, cPlGUID,
					consist.get("iRowNo"), consist.get("iTranfType"),
					sVouchType, consist.get("cRemark"), cAcctCode,
					consist.get("cSummary"), sCopare, sAcctCodes });
		} else {
			this.getDm().update(
					this.getSql(3),
					new Object[] { consist.get("iTranfType"),
							consist.get("cRemark"),
							consist.get("cPeriodRange"),
							consist.get("iRowNo"), sVouchType });
			this.getDm().update(
					this.getSql(4),
					new Object[] { consist.get("iRowNo"),
							consist.get("iTranfType"), sVouchType,
							consist.get("cRemark"), cAcctCode,
							consist.get("cSummary"), sCopare, sAcctCodes });
		}
		if (avBook != null && avBook.size() > 0) {
			for (Map<?, ?> mBook : avBook) {
				// A missing "updated" becomes the text "null" here, which IsNull maps to "". Such
				// rows are skipped.
				String iUpdateState = IsNull(mBook.get("updated") + "");
				if (iUpdateState.equals("1")) {
					String cAcctGUID = IsNull(((String) mBook.get("id")));
					// The row's own "checked" value is written through SQL 5, so unchecking an
					// edited row is saved too.
					String bSet = IsNull(((String) mBook.get("checked")));
					if (!cAcctGUID.equals("")) {
						this.getDm().update(this.getSql(5),
								new Object[] { bSet, cAcctGUID });
					}
				}
			}
		}
		// The message shows only when the attribute is "true" and the bus value is not "false". A
		// null bus value still shows it.
		if("true".equalsIgnoreCase(isShowMsg) && !"false".equalsIgnoreCase(bus.getString("isShowMsg"))){
			form.sendMessage("保存成功！");
		}
	}

	/**
	 * Unlike the helper in the before-save plugin, this one trims the value, so whitespace-only
	 * input becomes "" and " null " also yields "".
	 */
	private String IsNull(Object sStr) {
		if (null == sStr) {
			return "";
		} else if (sStr.toString().trim().equalsIgnoreCase("null")) {
			return "";
		} else {
			return sStr.toString().trim();
		}
	}
}
