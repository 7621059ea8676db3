/*
 * Builds XML for reference dialogs from a Refer definition that DictUtil loads from the web
 * application's root path. getTreeGridRefer and getTreeXml start from DictManager's root rows and
 * recurse into children by node id, producing tree-grid rows or tree items. getTreeAndGridDetail
 * lists flat grid rows for one class GUID. The two tree methods also return comma-joined column
 * headers, types, alignments, widths and sort settings, plus the total width taken from the
 * Refer's field list. Row values pass through escapeXml before they are written.
 */
package com.meltavan.platform.base.service;

import com.meltavan.platform.base.mapping.Refer;
import com.meltavan.platform.base.mapping.ReferField;
import com.meltavan.platform.base.util.DictUtil;
import com.meltavan.platform.util.SessUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 共通的参照业务处理类
 * 
 * 
 */
public class CommonReferService {
	// 注入字典Manager
	private DictManager DictManager;

	/**
	 * Injects the DictManager used for every root, child and detail query in this class.
	 */
	public void setManager(DictManager DictManager) {
		this.DictManager = DictManager;
	}

	/**
	 * 树型参照列表
	 * 
	 * @param value
	 */
	public Map getTreeGridRefer(Map value) throws Exception {
		String dictName = value.get("dict").toString();
		// Needs a live session; the real path of "/" is the base from which DictUtil reads the
		// dict definition.
		String path = SessUtil.getSession().getServletContext().getRealPath(
				"/");
		// 文件方式获取
		Refer refer = DictUtil.getRefer(path, dictName);

		StringBuffer sb = new StringBuffer();

		// 1. 处理树型Grid
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<rows>");
		// Only the "XML" part of the recursion result is used here; its allFlag is ignored at the
		// top level.
		Map treeMap = getTreeGridXml(refer, DictManager.getTreeGridRootList(refer));
		sb.append(treeMap.get("XML"));
		sb.append("</rows>");

		HashMap rtnValue = new HashMap();
		rtnValue.put("xml", sb.toString());

		// 2. 处理Grid栏位
		StringBuffer headstr = new StringBuffer();
		StringBuffer typestr = new StringBuffer();
		StringBuffer alignstr = new StringBuffer();
		StringBuffer widthstr = new StringBuffer();
		StringBuffer sortstr = new StringBuffer();
		int widthS = 0;

		// Each list is comma-joined with no leading comma, and every width must parse as an
		// integer or parseInt throws. For example, widths 100 and 80 give widthStr "100,80" and
		// width 180.
		for (int i = 0; i < refer.getReferfield().size(); i++) {
			ReferField referField = refer.getReferfield().get(i);

			if (i == 0) {
				headstr.append(referField.getCnname());
				typestr.append(referField.getType());
				alignstr.append(referField.getAlign());
				widthstr.append(referField.getWidth());
				sortstr.append(referField.getSort());
			} else {
				headstr.append(",").append(referField.getCnname());
				typestr.append(",").append(referField.getType());
				alignstr.append(",").append(referField.getAlign());
				widthstr.append(",").append(referField.getWidth());
				sortstr.append(",").append(referField.getSort());
			}
			widthS += Integer.parseInt(referField.getWidth());
		}

		rtnValue.put("headStr", headstr.toString());
		rtnValue.put("typeStr", typestr.toString());
		rtnValue.put("alignStr", alignstr.toString());
		rtnValue.put("widthStr", widthstr.toString());
		rtnValue.put("sortStr", sortstr.toString());
		rtnValue.put("width", widthS);
		rtnValue.put("refer", refer);

		return rtnValue;
	}

	/**
	 * Parse Tree Grid to XML
	 * 
	 * @param refer
	 * @param datas
	 * @return
	 */
	private Map getTreeGridXml(Refer refer, List<Map> datas) {
		StringBuffer sb = new StringBuffer();

		// Becomes true once this level or any level below it has emitted a row; the caller uses it
		// to decide whether to keep a branch.
		boolean b = false;
		// 递归查询
		for (Map value : datas) {
			String nodeid = value.get(refer.getGuidfield()).toString();
			String isleaf = value.get(refer.getLeaffield()).toString();

			String[] rtnlist = refer.getRtnfield().split(",");

			// Only the exact string "1" marks a leaf, and a leaf row is always emitted.
			if (isleaf.equals("1")) {
				b = true;

				// XML生成
				sb.append("<row id=\"").append(nodeid).append("\">");

				// 输出不确定的字段。
				for (String rtn : rtnlist) {
					sb.append("<userdata name='").append(rtn).append("'>")
							.append(escapeXml(value.get(rtn))).append("</userdata>");
				}

				// 输出确定的字段
				for (ReferField referField : refer.getReferfield()) {
					String val = "";
					if (value.get(referField.getName()) != null)
						val = value.get(referField.getName()).toString();
					sb.append("<cell>").append(escapeXml(val)).append("</cell>");
				}

				sb.append("</row>");
			} else {
				// A non-leaf node fetches its children and recurses. Its row is emitted only if
				// its subtree contains at least one leaf, so a folder A holding only an empty
				// folder B produces no rows at all.
				List list = DictManager.getTreeGridList(refer, nodeid);

				Map temp = getTreeGridXml(refer, list);
				if (((Boolean) temp.get("allFlag")).booleanValue()) {
					b = true;

					// XML生成
					sb.append("<row id=\"").append(nodeid).append("\">");

					// 输出不确定的字段。
					for (String rtn : rtnlist) {
						sb.append("<userdata name='").append(rtn).append("'>")
								.append(escapeXml(value.get(rtn))).append("</userdata>");
					}

					// 输出确定的字段
					for (ReferField referField : refer.getReferfield()) {
						String val = "";
						if (value.get(referField.getName()) != null)
							val = value.get(referField.getName()).toString();
						sb.append("<cell>").append(escapeXml(val)).append("</cell>");
					}

					// The children's rows are placed inside this row after its cells, which gives
					// the tree grid its nesting.
					sb.append(temp.get("XML"));

					sb.append("</row>");
				}
			}
		}

		Map rtnValue = new HashMap();
		rtnValue.put("allFlag", b);
		rtnValue.put("XML", sb.toString());

		return rtnValue;
	}

	/**
	 * 树型下拉选择
	 * 
	 * @param value
	 * @throws Exception
	 */
	public Map getTreeXml(Map value) throws Exception {
		String dictName = value.get("dict").toString();
		String path = SessUtil.getSession().getServletContext().getRealPath(
				"/");
		// 文件方式获取
		Refer refer = DictUtil.getRefer(path, dictName);

		StringBuffer sb = new StringBuffer();

		// 1.处理树型Grid
		List list = DictManager.getTreeGridRootList(refer);

		sb.append("<?xml version='1.0' encoding='UTF-8'?>");
		sb.append("<tree id=\"0\">");
		sb.append(getTreeXmlNest(refer, list));
		// The root element uses id 0, and the items built below become its children.
		sb.append("</tree> ");

		HashMap rtnValue = new HashMap();
		rtnValue.put("xml", sb.toString());

		// 2.处理Grid栏位
		StringBuffer headstr = new StringBuffer();
		StringBuffer typestr = new StringBuffer();
		StringBuffer alignstr = new StringBuffer();
		StringBuffer widthstr = new StringBuffer();
		StringBuffer sortstr = new StringBuffer();
		int widthS = 0;

		for (int i = 0; i < refer.getReferfield().size(); i++) {
			ReferField referField = refer.getReferfield().get(i);

			if (i == 0) {
				headstr.append(referField.getCnname());
				typestr.append(referField.getType());
				alignstr.append(referField.getAlign());
				widthstr.append(referField.getWidth());
				sortstr.append(referField.getSort());
			} else {
				headstr.append(",").append(referField.getCnname());
				typestr.append(",").append(referField.getType());
				alignstr.append(",").append(referField.getAlign());
				widthstr.append(",").append(referField.getWidth());
				sortstr.append(",").append(referField.getSort());
			}
			// Works the same as in getTreeGridRefer: each width must be an integer string.
			widthS += Integer.parseInt(referField.getWidth());
		}

		rtnValue.put("headStr", headstr.toString());
		rtnValue.put("typeStr", typestr.toString());
		rtnValue.put("alignStr", alignstr.toString());
		rtnValue.put("widthStr", widthstr.toString());
		rtnValue.put("sortStr", sortstr.toString());
		rtnValue.put("width", widthS);
		rtnValue.put("refer", refer);

		return rtnValue;
	}

	/***
	 * 递归显示树型节点
	 * 
	 * @param refer
	 * @param datas
	 * @return
	 */
	private String getTreeXmlNest(Refer refer, List<Map> datas) {
		// The display text joins the listed fields with no separator, so the fields "code,name"
		// with values 01 and Cash give 01Cash.
		String[] treefilelds = refer.getTreefield().split(",");
		
		StringBuffer sb = new StringBuffer();

		// 递归查询
		for (Map value : datas) {
			String nodeid = value.get(refer.getGuidfield()).toString();
			String isleaf = value.get(refer.getLeaffield()).toString();

			String nodeName = "";
			for (String treefileld : treefilelds) {
				// A null value in any listed tree field throws here, because toString is called
				// without a null check.
				nodeName += value.get(treefileld).toString();
			}

			sb.append("<item id='").append(nodeid).append("' text='").append(
					escapeXml(nodeName)).append("'>");

			// Here only "0" triggers recursion and any other flag is treated as a leaf. Unlike
			// getTreeGridXml, every node is emitted, including branches with no children.
			if (isleaf.equals("0")) {
				List<Map> list = DictManager.getTreeGridList(refer, nodeid);

				sb.append(getTreeXmlNest(refer, list));
			}

			sb.append("</item>");
		}

		return sb.toString();
	}

	/**
	 * 树、列表联动参照
	 * 
	 * @param value
	 * @return
	 * @throws Exception
	 */
	public Map getTreeAndGridDetail(Map value) throws Exception {
		String dictName = value.get("dict").toString();
		// classGUID must be present in the request, or toString throws.
		String classGUID = value.get("classGUID").toString();

		String path = SessUtil.getSession().getServletContext().getRealPath(
				"/");
		// 文件方式获取
		Refer refer = DictUtil.getRefer(path, dictName);

		String[] rtnlist = refer.getRtnfield().split(",");

		StringBuffer sb = new StringBuffer();

		// 1.处理Grid Detail结果集
		List<Map> list = DictManager.getTreeAndGridDetail(refer, classGUID);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<rows>");

		for (Map map : list) {
			// Row ids come from gridguidfield, not from the guidfield used by the tree methods.
			String nodeid = map.get(refer.getGridguidfield()).toString();

			sb.append("<row id=\"").append(nodeid).append("\">");

			// 输出不确定的字段。
			for (String rtn : rtnlist) {
				sb.append("<userdata name='").append(rtn).append("'>").append(
						escapeXml(map.get(rtn))).append("</userdata>");
			}

			// 输出确定的字段
			for (ReferField referField : refer.getReferfield()) {
				String val = "";
				if (map.get(referField.getName()) != null)
					val = map.get(referField.getName()).toString();

				sb.append("<cell>").append(escapeXml(val)).append("</cell>");
			}
			sb.append("</row>");
		}

		sb.append("</rows>");

		HashMap rtnValue = new HashMap();
		rtnValue.put("xml", sb.toString());
		return rtnValue;
	}

	/**
	 * Ampersand is replaced first so the entities made by later replacements are not escaped
	 * twice. Null gives an empty string, and a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;.
	 */
	private static String escapeXml(Object o) {
		if (o == null)
			return "";
		return o.toString().replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
