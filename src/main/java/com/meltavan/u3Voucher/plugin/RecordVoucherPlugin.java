/*
 * Generates vouchers in a batch from the rows of the bus value grid. doSubmitAction puts each row
 * on the bus, runs the mounted before-actions through valid, and prepares one voucher per row. Any
 * failing row stops the whole batch before merging. The vouchers that remain are merged, sum
 * reorders their entries so debit lines come first, and then they are recorded. Before-actions
 * reach this class only through mountPlugin, so they must be mounted before a submit for
 * validation to apply.
 */
package com.meltavan.u3Voucher.plugin;

import com.meltavan.platform.bill.IBeforeAction;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.busutil.ApUtil;
import com.meltavan.u3Common.busutil.MsgException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 生成凭证处理，应用批量生成凭证
 */
public class RecordVoucherPlugin extends AbstractRecordVoucherPlugin {

	/**
	 * Filled by mountPlugin; it stays null when no IBeforeAction is mounted, and then valid does
	 * nothing.
	 */
	private List<IBeforeAction> beforeaction = null;
	/***
	 * 批量产生凭证，该方法主要由前面界面触发，单据界面的批量记账
	 */
	public void doSubmitAction(AbstractForm view, DataMsgBus in) {
		List values = (List) ApUtil.getValue(in
				.getValue("grid"));
		if (values == null || values.isEmpty())
			throw new CodeException("voucher.no_voucher");
		List<Map> preparedvoucher = new ArrayList<Map>();
		int i = 1;
		int failed = 0;
		StringBuffer errors = new StringBuffer();
		for (Iterator it = values.iterator(); it.hasNext();) {
			Map formData = (Map) it.next();
			// The row goes onto the bus before validation because valid receives only the bus, not
			// the row.
			in.sendout(formData);
			try {
				valid(view, in);
				// A null voucher is skipped and does not count as a failure.
				Map<String, Object> voucher = prepareOneVoucher(formData, i, in);
				if (voucher != null)
					preparedvoucher.add(voucher);
			} catch (CodeException err) {
				// i is the row number and failed counts the failing rows. The first ten failing
				// rows are listed by row number, and an eleventh failure adds "......".
				failed++;
				if (failed <= 10)
					errors.append("第" + i + "号单据：[" + err.getMessage() + "]")
							.append("\n");
				if (failed == 11)
					errors.append("......");
			}

			i++;
		}
		// Any failure aborts the batch, so nothing is merged or recorded, not even the rows that
		// prepared fine.
		if (!"".equals(errors.toString()))
			throw new MsgException("以下单据不能制作凭证：\n" + errors.toString());
		List<Map> mergevoucher = mergeVouchers(preparedvoucher, in);
		sum(mergevoucher);
		recordVouchers(mergevoucher, view, in);

	}
	
	/**
	 * 将借方金额不为零的分录排在前面
	 */
	public void sum(List<Map> voucher){
		List<Map> list =  new ArrayList<Map>();
		List<Map> list2 = new ArrayList<Map>();
		
		
		// A stable split per voucher: entries whose iDebitAMT_F is nonzero go first in their
		// original order, and a missing amount counts as zero. For example, credit, debit 5,
		// credit, debit -2 becomes debit 5, debit -2, credit, credit.
		for(Iterator<Map> i = voucher.iterator();i.hasNext();){
			list = new ArrayList<Map>();
			list2 = new ArrayList<Map>();
			Map map = i.next();
			// Every voucher needs an entries list here; a missing one fails on the iterator call.
			List<Map> entries = (ArrayList<Map>)(map.get("entries"));
			for(Iterator<Map>  j = entries.iterator();j.hasNext();){
				Map map2 = j.next();
				String cDebit = map2.get("iDebitAMT_F") == null ? "0" : map2.get("iDebitAMT_F").toString();
				if(new BigDecimal(cDebit).compareTo(BigDecimal.ZERO) != 0){
					list.add(map2);
				}else{
					list2.add(map2);
				}
			}
			// The same list is refilled in place, so the voucher map keeps its reference to it.
			entries.removeAll(entries);
			entries.addAll(list);
			entries.addAll(list2);
		}
		
		
	}

	/***
	 * 对单据进行验证，如果单据出现BeforeAction,该action的doBeforeAction方法返回false则抛出异常 可以配置在cofig中
	 * 
	 * @param view
	 * @param in
	 */
	protected void valid(AbstractForm view, DataMsgBus in) {
		if (this.beforeaction != null && !this.beforeaction.isEmpty()) {
			StringBuffer errors = new StringBuffer();
			// Every action runs even after one has failed, so the thrown message lists each
			// failure.
			for (IBeforeAction action : this.beforeaction) {
				boolean result = action.doBeforeAction(in);
				if (!result) {
					// The text comes from the bus key msg, which a failing action is expected to
					// have set.
					errors.append(" ● " + in.getString("msg") + ";");
				}
			}
			if (!"".equals(errors.toString()))
				throw new MsgException(errors.toString());
		}
	}

	/**
	 * 识别BeforeAction
	 */
	public void mountPlugin(Object plugin) {
		super.mountPlugin(plugin);
		// Mounted plugins that are not before-actions are only passed to the parent.
		if (plugin instanceof IBeforeAction) {
			if (this.beforeaction == null) {
				this.beforeaction = new ArrayList<IBeforeAction>();
			}
			this.beforeaction.add((IBeforeAction) plugin);
		}
	}
}
