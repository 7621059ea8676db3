/*
 * Exposes voucher and master-data operations for account sets as web-service methods, most of them
 * returning plain strings, "code#name" arrays or XML text built by hand in gb2312. Most read
 * methods first resolve the account's database with U3C.getAccountDbSvr, turning a SQLException
 * into a BusinessException that names the account ID, and then run one or more queries. Saving,
 * deleting and reversing vouchers instead put the account ID (and user ID for save and reverse) on
 * the caller's HTTP session and pass the work to the PzService and pzManager beans from Context.
 * The class keeps no fields, so each call stands on its own.
 */
package com.meltavan.u3.gl.pz.webservice;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.keygen.BusinessKeyMgr;
import com.meltavan.platform.u3.U3C;
import com.meltavan.platform.util.Context;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.manager.Util;
import com.meltavan.u3.gl.pz.service.PzService;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.codehaus.xfire.transport.http.XFireServletController;

public class PzWS implements IPzWS {

	/**
	 * Stores the IDs on the session taken from XFireServletController, then passes the XML to
	 * saveWbVoucher with today's date as yyyy-MM-dd and returns the map's "xml" entry as text.
	 */
	public String saveVoucher(String acctId, String userId, String xmlFormat) {
		HttpServletRequest request = XFireServletController.getRequest();
		HttpSession session = request.getSession();
		session.setAttribute("accountID", acctId);
		session.setAttribute("userID", userId);
		System.out.println("saveVoucher 请求地址：" + request.getRemoteAddr() + ",会话创建时间：" + session.getCreationTime());

		System.out.println(acctId + "_" + userId + "_" + xmlFormat);
		PzService pzService = (PzService) Context.getBean("PzService");

		Map<String, Object> map = pzService.saveWbVoucher(userId, Util.formatDate(new Date(), "yyyy-MM-dd"), xmlFormat);
		// The map from saveWbVoucher must hold a non-null "xml" entry, or toString throws a
		// NullPointerException.
		String strReturn = map.get("xml").toString();
		System.out.println(strReturn);
		return strReturn;
	}

	/**
	 * Takes voucher GUIDs joined by '#' and returns one vou element per voucher found, carrying
	 * its type name, code, date and a numeric state.
	 */
	public String getVoucherState(String acctId, String guids) {
		String strReturn = null;
		DbSvr dbSvr = null;
		try {
			dbSvr = U3C.getAccountDbSvr(acctId);
		} catch (SQLException e) {
			throw new BusinessException("你选择的帐套ID是" + acctId + "，改帐套不存在");
		}
		// split drops trailing empty pieces, so an input of "#" or "##" yields an empty array and
		// the method returns null, while "" yields one empty GUID that simply matches no voucher.
		String[] voucherGuids = guids.split("#");
		if (voucherGuids.length > 0) {
			String xml = "<?xml version='1.0' encoding='gb2312' ?><root><state>";
			for (int i = 0; i < voucherGuids.length; i++) {
				Map<String, Object> voucher = dbSvr.getOneRecorder("select * from v_gl_voucher where cGUID=?",
						new Object[] { voucherGuids[i] });
				// GUIDs with no matching row are skipped, so the reply can hold fewer vou elements
				// than GUIDs were sent.
				if (voucher == null) {
					continue;
				}

				// The checks run in this order: iStatus "0" gives 3 whatever else is set, then a
				// poster GUID gives 2, then an auditor GUID gives 1, else 0; a row with both
				// poster and auditor set reports 2.
				int state = 0;
				if (voucher.get("iStatus").toString().equals("0"))
					state = 3;
				else if (voucher.get("cPosterGUID") != null)
					state = 2;
				else if (voucher.get("cAuditorGUID") != null)
					state = 1;
				else
					state = 0;
				String typeText = voucher.get("cVouTypeName").toString();

				// A missing code becomes an empty attribute rather than the text "null".
				String number = voucher.get("cCode") == null ? "" : voucher.get("cCode").toString();
				// Keeps the first ten characters of the date's string form, the yyyy-MM-dd part
				// when the value prints in that layout; a shorter string would throw.
				String date = voucher.get("dVouDate").toString().substring(0, 10);
				xml += "<vou guid='" + voucherGuids[i] + "' voutype='" + typeText + "' code='" + number + "' date='" + date + "'>" + state
						+ "</vou>";
			}
			strReturn = xml + "</state></root>";
		}
		return strReturn;
	}

	/**
	 * Lists the active voucher types sorted by cCode, each as "cGUID#cName".
	 */
	public String[] getVoucherType(String acctId) {
		DbSvr dbSvr = null;
		try {
			dbSvr = U3C.getAccountDbSvr(acctId);
		} catch (SQLException e) {
			throw new BusinessException("你选择的帐套ID是" + acctId + "，改帐套不存在");
		}
		List<Map<String, Object>> result = dbSvr.getListResult("select * from gl_vouchertype where iStatus=1 order by cCode", new Object[] {});
		// A null result from getListResult is passed on as null; an empty list gives an empty
		// array.
		if (result == null) {
			return null;
		}
		String[] voucherTypes = new String[result.size()];
		for (int i = 0; i < result.size(); i++) {
			Map<String, Object> r = result.get(i);
			String s = r.get("cGUID").toString() + "#" + r.get("cName").toString();
			voucherTypes[i] = s;
		}

		return voucherTypes;
	}

	/**
	 * Loads the voucher first because its iTranType is needed for the delete, then asks
	 * deleteVoucherPre, marked with "WS", whether deletion may go ahead; a non-empty message means
	 * it may not.
	 */
	public String deleteVoucher(String acctId, String userId, String voucherGuid) {
		HttpServletRequest request = XFireServletController.getRequest();
		HttpSession session = request.getSession();
		session.setAttribute("accountID", acctId);
		System.out.println("deleteVoucher 请求地址：" + request.getRemoteAddr() + ",会话创建时间：" + session.getCreationTime());

		System.out.println(acctId + "_" + userId + "_" + voucherGuid);
		PzService pzService = (PzService) Context.getBean("PzService");
		PzManager pzManager = (PzManager) Context.getBean("pzManager");

		Map<String, Object> voucher = pzManager.getVoucherByGUID(voucherGuid);
		String delRst = pzService.deleteVoucherPre(acctId, userId, voucherGuid, "WS");
		if (delRst != null && delRst.length() > 0) {
			// A message containing the "already deleted" text gets the prefix err001_, any other
			// refusal err000_, so callers can tell the cases apart by prefix.
			if (delRst.indexOf("凭证已经被删除") >= 0) {
				return "err001_" + delRst;
			} else {
				return "err000_" + delRst;
			}
		} else {
			// Relies on the record loaded earlier being non-null with a numeric iTranType; on
			// success the caller receives the GUID it sent.
			pzManager.deleteVoucher(voucherGuid, null, Integer.parseInt(voucher.get("iTranType").toString()));
			return voucherGuid; // 返回被删除的凭证GUID
		}
	}

	/**
	 * Reverses the voucher through PzService; only BusinessException is mapped to a reply, and
	 * other exceptions reach the caller.
	 */
	public String redVoucher(String acctId, String userId, String voucherGuid) {
		HttpServletRequest request = XFireServletController.getRequest();
		HttpSession session = request.getSession();
		session.setAttribute("accountID", acctId);
		session.setAttribute("userID", userId);
		System.out.println("redVoucher 请求地址：" + request.getRemoteAddr() + ",会话创建时间：" + session.getCreationTime());

		System.out.println(acctId + "_" + userId + "_" + voucherGuid);
		PzService pzService = (PzService) Context.getBean("PzService");
		String strReturn = "";
		try {
			String red = pzService.redVoucher(acctId, userId, voucherGuid);
			System.out.println("冲销凭证成功" + red);
		} catch (BusinessException be) {
			String err = be.getMessage();
			// Prefixes: err001_ when the message says the voucher was already deleted, err002_
			// when already reversed, err000_ for anything else.
			if (err.indexOf("凭证已经被删除") >= 0) {
				return "err001_" + err;
			} else if (err.indexOf("凭证已经被冲销") >= 0) {
				return "err002_" + err;
			} else {
				return "err000_" + err;
			}
		}

		return voucherGuid; // 返回被冲销凭证GUID
	}

	/**
	 * Reads every row of accinfo through the "xtdbsvr" service rather than an account database,
	 * returning "ACCID#ACCNAME" pairs.
	 */
	public String[] getAccount() {
		System.out.println("税务端配置链接，获取帐套信息");
		DbSvr dbSvr = DbSvr.getDbService("xtdbsvr");
		List<Map<String, Object>> result = dbSvr.getListResult("select * from accinfo", new Object[] {});
		if (result == null) {
			return null;
		}
		String[] accounts = new String[result.size()];
		for (int i = 0; i < result.size(); i++) {
			Map<String, Object> r = result.get(i);
			// String concatenation turns a null column into the text "null", e.g. a row with no
			// name becomes "ID#null".
			String s = r.get("ACCID") + "#" + r.get("ACCNAME");
			accounts[i] = s;
		}

		System.out.println(result);
		return accounts;
	}

	/**
	 * Returns "cPKID#cDESCP" for each user whose cENABLE is 'Y' in the chosen account set.
	 */
	public String[] getUser(String acctId) {
		System.out.println("税务端配置帐套，获取用户信息，链接帐套：" + acctId);
		DbSvr dbSvr = null;
		try {
			dbSvr = U3C.getAccountDbSvr(acctId);
		} catch (SQLException e) {
			throw new BusinessException("你选择的帐套ID是" + acctId + "，改帐套不存在");
		}
		List<Map<String, Object>> result = dbSvr.getListResult("select * from pl_user where cENABLE='Y'", new Object[] {});
		if (result == null) {
			return null;
		}
		String[] users = new String[result.size()];
		for (int i = 0; i < result.size(); i++) {
			Map<String, Object> r = result.get(i);
			String s = r.get("cPKID") + "#" + r.get("cDESCP");
			users[i] = s;
		}
		return users;
	}

	/**
	 * Builds one SyncInfo document with three sections in a fixed order: DistrictClass from all
	 * area rows, then SupplierClass and Supplier from rows with iStatus=1; each column becomes an
	 * element through Util.getNoCdXML.
	 */
	public String syncRzInfo(String acctId) {
		StringBuffer strReturn = new StringBuffer();
		DbSvr dbSvr = null;
		try {
			dbSvr = U3C.getAccountDbSvr(acctId);
		} catch (SQLException e) {
			throw new BusinessException("你选择的帐套ID是" + acctId + "，改帐套不存在");
		}
		// 同步供应商类型，供应商，地区表
		List<Map<String, Object>> districts = dbSvr.getListResult("select * from CM_AreaClass", new Object[] {});
		List<Map<String, Object>> supClass = dbSvr.getListResult("select * from CM_SupplierClass where iStatus=1", new Object[] {});
		List<Map<String, Object>> supplier = dbSvr.getListResult("select * from CM_Supplier where iStatus=1", new Object[] {});

		strReturn.append("<?xml version='1.0' encoding='gb2312' ?><SyncInfo>");
		strReturn.append("<DistrictClass>");
		// The for-each loops need non-null lists; a null from getListResult would throw here.
		for (Map<String, Object> dis : districts) {
			strReturn.append("<Record>").append(Util.getNoCdXML("cGUID", dis.get("cGUID"))).append(Util.getNoCdXML("cCode", dis.get("cCode")))
					.append(Util.getNoCdXML("cName", dis.get("cName"))).append(Util.getNoCdXML("cParentID", dis.get("cParentID")))
					.append(Util.getNoCdXML("iLeaf", dis.get("iLeaf"))).append("</Record>");
		}
		strReturn.append("</DistrictClass>");
		strReturn.append("<SupplierClass>");
		for (Map<String, Object> sup : supClass) {
			strReturn.append("<Record>").append(Util.getNoCdXML("cGUID", sup.get("cGUID"))).append(Util.getNoCdXML("cCode", sup.get("cCode")))
					.append(Util.getNoCdXML("cName", sup.get("cName"))).append(Util.getNoCdXML("cParentID", sup.get("cParentID")))
					.append(Util.getNoCdXML("iLeaf", sup.get("iLeaf"))).append("</Record>");
		}
		strReturn.append("</SupplierClass>");
		strReturn.append("<Supplier>");
		for (Map<String, Object> sup : supplier) {
			strReturn.append("<Record>").append(Util.getNoCdXML("cGUID", sup.get("cGUID"))).append(Util.getNoCdXML("cCode", sup.get("cCode")))
					.append(Util.getNoCdXML("cName", sup.get("cName"))).append(Util.getNoCdXML("cClassGUID", sup.get("cClassGUID")))
					.append(Util.getNoCdXML("cAreaGUID", sup.get("cAreaGUID"))).append(Util.getNoCdXML("cRegCode", sup.get("cRegCode")))
					.append("</Record>");
		}
		strReturn.append("</Supplier>");
		strReturn.append("</SyncInfo>");
		return strReturn.toString();
	}

	/**
	 * Replies with a msg element when the account code is unknown or its iStatus is not "1";
	 * otherwise lists iContact, the unit name when present, and the auxiliary fields set on the
	 * account.
	 */
	public String getAcctProperties(String acctId, String acctCode) {
		DbSvr dbSvr = null;
		try {
			dbSvr = U3C.getAccountDbSvr(acctId);
		} catch (SQLException e) {
			throw new BusinessException("你选择的帐套ID是" + acctId + "，改帐套不存在");
		}
		StringBuffer strReturn = new StringBuffer("<?xml version='1.0' encoding='gb2312' ?><root>");
		List<Map<String, Object>> keys = null;
		Map<String, Object> account = dbSvr.getOneRecorder("select * from V_GL_Account where cCode=?", new Object[] { acctCode });
		if (account == null) {
			return strReturn.append("<msg>科目" + acctCode + "不存在，请重新选择</msg></root>").toString();
		} else if (!account.get("iStatus").toString().equals("1")) {
			return strReturn.append("<msg>科目" + acctCode + "被禁用，请重新选择</msg></root>").toString();
		} else {
			strReturn.append("<iContact>").append(account.get("iContact").toString()).append("</iContact>");
			if (account.get("Uom_cName") != null && account.get("Uom_cName").toString().length() > 0) {
				strReturn.append("<uomName>").append(account.get("Uom_cName").toString()).append("</uomName>");
			}

			keys = dbSvr.getListResult("select * from V_GL_AccountLine where cAcctGUID=?",
					new Object[] { account.get("cGUID").toString() });
			if (keys != null && keys.size() > 0) {
				strReturn.append("<acctItem>");
				// Each line of V_GL_AccountLine adds an empty element named after its
				// cIDFieldName, e.g. a value X yields <X/>.
				for (Map<String, Object> m : keys) {
					strReturn.append("<").append(m.get("cIDFieldName")).append("/>");
				}
				strReturn.append("</acctItem>");
			}
			strReturn.append("</root>");
			return strReturn.toString();
		}
	}

	/**
	 * Only active leaf accounts match; no match returns null.
	 */
	public String getAcctGUID(String acctId, String acctCode) {
		DbSvr dbSvr = null;
		try {
			dbSvr = U3C.getAccountDbSvr(acctId);
		} catch (SQLException e) {
			throw new BusinessException("你选择的帐套ID是" + acctId + "，改帐套不存在");
		}

		String acctGuid = dbSvr.getStringResult("select cGUID from gl_account where iStatus=1 and iLeaf=1 and cCode=?",
				new Object[] { acctCode });
		if (acctGuid == null) {
			return null;
		}
		return acctGuid;
	}

	public String getCustomerGUID(String acctId, String cusCode) {
		DbSvr dbSvr = null;
		try {
			dbSvr = U3C.getAccountDbSvr(acctId);
		} catch (SQLException e) {
			throw new BusinessException("你选择的帐套ID是" + acctId + "，改帐套不存在");
		}

		// Same pattern as the account lookup: active leaf customers by code, null when none.
		String strCusGuid = dbSvr.getStringResult("select cGUID from cm_customer where iStatus=1 and iLeaf=1 and cCode=?",
				new Object[] { cusCode });
		if (strCusGuid == null) {
			return null;
		}
		return strCusGuid;
	}

	public String getDeptGUID(String acctId, String deptCode) {
		DbSvr dbSvr = null;
		try {
			dbSvr = U3C.getAccountDbSvr(acctId);
		} catch (SQLException e) {
			throw new BusinessException("你选择的帐套ID是" + acctId + "，改帐套不存在");
		}

		// Active leaf departments by code, null when none.
		String strDeptGuid = dbSvr.getStringResult(
				"select cGUID from cm_department where iStatus=1 and iLeaf=1 and cCode=?", new Object[] { deptCode });
		if (strDeptGuid == null) {
			return null;
		}
		return strDeptGuid;
	}

	public String getSupGUID(String acctId, String supCode) {
		DbSvr dbSvr = null;
		try {
			dbSvr = U3C.getAccountDbSvr(acctId);
		} catch (SQLException e) {
			throw new BusinessException("你选择的帐套ID是" + acctId + "，改帐套不存在");
		}

		// Active leaf suppliers by code, null when none.
		String strSupGuid = dbSvr.getStringResult("select cGUID from cm_supplier where iStatus=1 and iLeaf=1 and cCode=?",
				new Object[] { supCode });
		if (strSupGuid == null) {
			return null;
		}
		return strSupGuid;
	}

	public String getEmpGUID(String acctId, String empCode) {
		DbSvr dbSvr = null;
		try {
			dbSvr = U3C.getAccountDbSvr(acctId);
		} catch (SQLException e) {
			throw new BusinessException("你选择的帐套ID是" + acctId + "，改帐套不存在");
		}

		// Active leaf employees by code, null when none.
		String strEmpGuid = dbSvr.getStringResult("select cGUID from cm_employee where iStatus=1 and iLeaf=1 and cCode=?",
				new Object[] { empCode });
		if (strEmpGuid == null) {
			return null;
		}
		return strEmpGuid;
	}

	public String getMatGUID(String acctId, String matCode) {
		DbSvr dbSvr = null;
		try {
			dbSvr = U3C.getAccountDbSvr(acctId);
		} catch (SQLException e) {
			throw new BusinessException("你选择的帐套ID是" + acctId + "，改帐套不存在");
		}

		// Materials filter on iValid=1 in place of iLeaf=1, unlike the other lookups.
		String strMatGuid = dbSvr.getStringResult("select cGUID from cm_material where iStatus=1 and iValid=1 and cCode=?",
				new Object[] { matCode });
		if (strMatGuid == null) {
			return null;
		}
		return strMatGuid;
	}

	public String getStorGUID(String acctId, String storCode) {
		DbSvr dbSvr = null;
		try {
			dbSvr = U3C.getAccountDbSvr(acctId);
		} catch (SQLException e) {
			throw new BusinessException("你选择的帐套ID是" + acctId + "，改帐套不存在");
		}

		// Active leaf storehouses by code, null when none.
		String strStorGuid = dbSvr.getStringResult(
				"select cGUID from cm_storehouse where iStatus=1 and iLeaf=1 and cCode=?", new Object[] { storCode });
		if (strStorGuid == null) {
			return null;
		}
		return strStorGuid;
	}

	/**
	 * The account set is resolved before the index is checked, so an unknown acctId throws even
	 * when itemIndex would be refused.
	 */
	public String getAcctItemGUID(String acctId, String itemCode, String itemIndex) {
		DbSvr dbSvr = null;
		try {
			dbSvr = U3C.getAccountDbSvr(acctId);
		} catch (SQLException e) {
			throw new BusinessException("你选择的帐套ID是" + acctId + "，改帐套不存在");
		}

		// The table name cannot be a bound parameter, so itemIndex is limited to letters, digits
		// and underscores before it is appended; null or any other character returns null.
		if (itemIndex == null || !itemIndex.matches("[A-Za-z0-9_]+")) {
			return null;
		}
		String tableFix = "gl_acctiitemtype";
		// For example, itemIndex "3" gives the table gl_acctiitemtype3.
		String tableName = tableFix + itemIndex;

		String strItemGuid = null;
		try {
			strItemGuid = dbSvr.getStringResult("select cGUID from " + tableName + " where iStatus=1 and iLeaf=1 and cCode=?",
					new Object[] { itemCode });
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (strItemGuid == null) {
			return null;
		}
		return strItemGuid;
	}

	/**
	 * Generates a code from a key of length 9 on the account's database, prints the next serial
	 * number and returns null; a SQLException is only printed, and the key manager then goes on
	 * without a database.
	 */
	public String test(String acctId) {
		BusinessKeyMgr bkm = new BusinessKeyMgr();
		try {
			bkm.setDbsvr(U3C.getAccountDbSvr(acctId));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		String keyStr = "pzcode_974497326061831419_20084";
		BusinessKey bk = new BusinessKey(bkm.createSimpleKey(keyStr, 9));
		String fullCode = bk.genKey(null);

		// 取末尾9位流水号并加一
		String serial = fullCode.substring(fullCode.length() - 9, fullCode.length());
		// parseInt drops leading zeros, so a code ending in "000000041" prints 42; a code shorter
		// than nine characters would throw.
		serial = String.valueOf(Integer.parseInt(serial) + 1);
		System.out.println(serial);
		return null;
	}

}
