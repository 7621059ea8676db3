/*
 * Handles a voucher attachment request in one of two modes. On the deleterow action it removes the
 * stored file and its database row, then asks PzService for the voucher's attachment count and
 * saves it. On any other action it finds the file on disk and sends it for download. File lookup
 * and deletion go through VouFileLoadPlugin's static helpers, which build paths under the current
 * account's upload folder.
 */
package com.meltavan.u3.gl.pz.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.gl.pz.service.PzService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述:凭证附件下载
 */
public class VouDispatchFileDownloadPlugin extends SqlPlugin implements SubmitListener
{

	public void setValue(String key, String value)
	{

	}

	public void doSubmitAction(AbstractForm form, DataMsgBus msgBus)
	{

		DbSvr db = this.getDbService();

		String cVouGUID = msgBus.getString("cVouGUID");
		String fileName = msgBus.getString("cAffixName");
		if (msgBus.isAction("deleterow"))
		{
			// The file is removed before the affix row, and deleteFlie does nothing when the file
			// is not found, so the row is still deleted.
			VouFileLoadPlugin.deleteFlie(cVouGUID, fileName);
			db.execute("finance_gl_voucher_affix.deleteAffix", new Object[] { msgBus.getString("cGUID") });
			form.sendMessage("附件删除成功！");
			PzService pzService = (PzService)Context.getBean("PzService");
			Map reqMap = new HashMap();
			Map resultMap = new HashMap();
			reqMap.put("cVouGUID", cVouGUID);
			resultMap = pzService.getVouAffixRealNum(reqMap);
			// affixNum is written only when the service returns a non-null affixRealNum, which is
			// cast to Long; otherwise the stored count is left as it is.
			long affixCount = 0l;
			if (resultMap != null && resultMap.get("affixRealNum") != null
					&& !"".equals(((Long)resultMap.get("affixRealNum")).toString().trim()))
			{
				long d = Long.parseLong(((Long)resultMap.get("affixRealNum")).toString().trim());
				reqMap.put("affixNum", d + "");
				pzService.updateVouAffixNum(reqMap);
			}
		}
		else
		{
			File file = VouFileLoadPlugin.getFile(cVouGUID, fileName);
			// A missing file raises a CodeException with the file name as its message argument.
			if (file == null)
				throw new CodeException("finance_gl_voucher.caffix.nohere", new String[] { fileName });
			// Two keys are sent on the bus: fileName carries the attachment name and downloadFile
			// carries the File itself.
			msgBus.send("fileName", msgBus.getString("cAffixName"));
			msgBus.send("downloadFile", file);
		}
	}

}
