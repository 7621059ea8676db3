/*
 * Builds multi-column prints in request phases chosen by control flags on the bus. A preview or
 * prepare call runs the subclass's orgData, lets setParam pick a template from the selected column
 * count, builds a MulColPrintModel, and stores head, detail rows, page count and model in the
 * session under a generated key. Later page requests read that entry back by its key and return
 * one page as XML, and a remove request drops it. setParam records the sheets per printed page in
 * the static pageNum, which both prepare branches copy into the session entry so page labels use
 * the value chosen at preparation.
 */
package com.meltavan.u3.finance.print.plugin;

import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.acctbook.print.PrintModelMapUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 自定义列打印
 * */
public abstract class AbstractMulcolPrintPlugin extends AbstractFinancePrintPlugin{
	/**
	 * Returned as printtype in every preview and prepare reply.
	 */
	private String printtype="simple";
	@Override
	public abstract Map<String,Object> orgData(AbstractForm form,DataMsgBus bus);
	/**
	 * Used both as the bus flag name and as the session entry key; the page branch expects its
	 * value to be "true" or "false".
	 */
	protected final String NotFull = "notFull";
	protected final String MULTICOL = "MULTICOL";
	protected final static String PRINTPAGEINFO2 = "PrintPageInfo2";
	//单张打印最大6列
	public int maincols = 6;
	//两张打印最大19列
	public int firstcols = 19;
	//三张打印最大32列
	public int secondcols = 32;
	//四张打印最大45列
	public int thirdcols = 45;
	//转移在帐套下面的第一个模版所在帐套guid
	public static String beforemain = "2";
	/**
	 * Account GUIDs that setParam sends in place of the real one when the column count needs two,
	 * three, four or five sheets, in that order.
	 */
	public static String behindfirst = "11";
	public static String behindsecond = "12";
	public static String behindthird = "24";
	public static String behindfour = "25";
	//明细账自定义列所在帐套guid
	public static String behindmxz = "99";
	//模版的页数，假如打印时选择的是两页。那pgaenum的值就是2，必须大于1才进行模版写死设置
	public static int pageNum = 0;	

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// The limits are reassigned on every submit because setParam compares against them.
		// Detail-ledger prints (mxzVouInfo "true") fit fewer columns per sheet set: 16 columns
		// need three sheets there (15 < 16 ≤ 24) but only two otherwise (6 < 16 ≤ 19).
		if("true".equals(bus.getString("mxzVouInfo"))){
			this.maincols = 6;
			this.firstcols = 15;
			this.secondcols = 24;
			this.thirdcols = 33;
		}else{
			this.maincols = 6;
			this.firstcols = 19;
			this.secondcols = 32;
			this.thirdcols = 45;
		}
		// Preview branch: data is fetched, the model is built with it, and the whole print is
		// stored in the session in one call.
		if(bus.getControlInfo("pt_control_printview")!=null){
			this.prepareBusValue(bus);
			Map map = this.orgData(form, bus);
			// A map without detail rows only gets a message. A null map skips this check and falls
			// to the next one, which returns an empty preview with zero pages.
			if(map!=null&&(map.get("DETAIL")==null||((List)map.get("DETAIL")).isEmpty())){
				form.sendMessage("没有可预览的数据");
				return ;				
			}
			if(map==null||map.get("HEAD")==null||map.get("DETAIL")==null||((List)map.get("DETAIL")).isEmpty()){
				Map result = new HashMap();
				result.put("printview", "true");
				result.put("printpages", "0");
				result.put("printtype", this.printtype);
				result.put("printaccountnum", "0");
				result.put("cAccountGUID", bus.get("cAccountGUID"));
				result.put("cPatternGUID", bus.get("cPatternGUID"));
				result.put("print_tplcode", bus.getString("print_tplcode"));
				form.setReturn(result);
				return;
			}
			// Must run after orgData and before the model is built, because it rewrites
			// cAccountGUID on the bus to the template account that buildModel and setMulticol then
			// read.
			this.setParam(bus);
			if("true".equals(bus.getString("singlePrint")) && AbstractMulcolPrintPlugin.pageNum==1){
				form.executeJs("ws('singleprintstate',0);");
			}

			MulColPrintModel model = new MulColPrintModel();
			String cAccountGUID = bus.getString("cAccountGUID");
			String cPatternGUID = bus.getString("cPatternGUID");
			String print_tplcode = bus.getString("print_tplcode");
			String tplcode2 = this.tplcode;
			SecurityService.getId();
			
			model.buildModel(map,bus.getString("cAccountGUID"), bus.getString("cPatternGUID"), 
					bus.getString("print_tplcode"), this.tplcode);
			model.setMulticol((String) bus.get("cAccountGUID"));
			model.setPagination(this.pagination);
			model.setDetailsign(this.detailsign);
			model.setTurnposition(this.turnposition);
			addHeadItem(model.getMaintable().getData(), bus);
			String ccpath = model.getCPath();
			int iLines= model.getILines();
			int printnested = model.getINestedFlag();
			List details = (List) map.get("DETAIL");
			int pages = getPages(details.size(), iLines);
			model.setPages(pages);
			// The print is kept in the session under a fresh key, which the client sends back as
			// the print session, in the map that the page requests read.
			String key = SimpleKey.getInstance().genKey();
			Map sessValue = new HashMap();
			sessValue.put(MULTICOL, bus.get("cAccountGUID"));
			// Normalised so the page branch can call equals on it without a null check.
			sessValue.put(NotFull, "true".equals(bus.getString(NotFull)) ? "true" : "false");
			sessValue.put("HEAD", model.getMaintable().getData());
			sessValue.put("DETAIL", details);
			sessValue.put("printpages", pages);
			sessValue.put("printsize", iLines);
			sessValue.put("config", model);
			// Snapshot of the static sheet count, read back by page requests for labelling.
			sessValue.put("pageNum", pageNum);
			SessUtil.setAttribute(key, sessValue);
			Map result = new HashMap();
			result.put("printview", "true");
			result.put("printnested", printnested);
			result.put("printsess", key);
			result.put("celltemplate", ccpath);
			result.put("printsize", iLines);
			result.put("printpages", pages);
			result.put("printtype", this.printtype);
			result.put("cAccountGUID", bus.get("cAccountGUID"));
			result.put("cPatternGUID", bus.get("cPatternGUID"));
			result.put("print_tplcode", bus.getString("print_tplcode"));
			form.setReturn(result);
		}else if(bus.getControlInfo("pt_control_printsess")==null){
			this.prepareBusValue(bus);
			Map map = this.orgData(form, bus);
			this.setParam(bus);
			if("true".equals(bus.getString("singlePrint")) && AbstractMulcolPrintPlugin.pageNum==1){
				form.executeJs("ws('singleprintstate',0);");
			}
			MulColPrintModel model = new MulColPrintModel();
			model.buildModel(null,bus.getString("cAccountGUID"), bus.getString("cPatternGUID"),//模版生成引擎
					bus.getString("print_tplcode"), this.tplcode);
			model.setMulticol((String)bus.get("cAccountGUID"));
			model.setPagination(this.pagination);
			model.setDetailsign(this.detailsign);
			model.setTurnposition(this.turnposition);

			String ccpath = model.getCPath();
			int iLines= model.getILines();
			int printnested = model.getINestedFlag();
			List details =null;
			int printaccountnum = 0;
			int pages = 0;
			String key =SimpleKey.getInstance().genKey();
			Map result = new HashMap();
			result.put(MULTICOL, bus.get("cAccountGUID"));
			if("true".equals(bus.getString(NotFull))){
				result.put(NotFull, "true");
			} else {
				result.put(NotFull, "false");
			}
			// Data is stored when HEAD exists or DETAIL has rows. A head with no rows counts as
			// one page with printaccountnum 1. With neither, pages and printaccountnum stay 0 and
			// no HEAD or DETAIL is stored.
			if (map != null && (map.get("HEAD")!=null||(map.get("DETAIL")!=null&&!((List)map.get("DETAIL")).isEmpty() ))){
				result.put("HEAD", addHeadItem((Map)map.get("HEAD"),bus));
				if(map.get("DETAIL")!=null&&!((List)map.get("DETAIL")).isEmpty() ){
					details = (List)map.get("DETAIL");
					printaccountnum = details.size();
					pages = this.getPages(printaccountnum, iLines);
					result.put("DETAIL", details);
				}else{
					pages = 1;
					printaccountnum = pages ;
				}
			}
			result.put("printpages", pages);
			result.put("printsize", iLines);
			result.put("config", model);
			result.put("pageNum", pageNum);
			// The map just stored is replaced by a fresh reply map, so the client receives the key
			// and counts but not the rows.
			SessUtil.setAttribute(key, result);
			result = new HashMap();
			result.put("printnested", printnested);
			result.put("celltemplate", ccpath);
			result.put("printsize", iLines);
			result.put("printsess", key);
			result.put("printprepare", "true");
			result.put("printtype", this.printtype);
			result.put("printpages", pages);
			result.put("printaccountnum", printaccountnum);
			form.setReturn(result);
		}else if(bus.getControlInfo("pt_control_printremove")!=null){
			String printsess = bus.getString("pt_control_printsess");
			if (printsess != null)
				SessUtil.removeAttribute(printsess);
		}else {
			// Page requests read the map stored by the preview or prepare branch. A missing key or
			// missing entry ends the call without a reply.
			String printsess = bus.getString("pt_control_printsess");
			if (printsess == null) {
				return;
			}
			Map map = (Map) SessUtil.getAttribute(printsess);
			if (map == null)
				return;
			MulColPrintModel model = (MulColPrintModel) map.get("config");
			String notFull = (String) map.get(NotFull);
			int printsize = (Integer) map.get("printsize");
			int printpages = (Integer) map.get("printpages");
			int pageindex = Integer.parseInt(bus.getControlInfo("pt_control_printcurpage").toString());
			Map head = (Map) map.get("HEAD");
			int iLines = (Integer) map.get("printsize");
			int totapages = (Integer) map.get("printpages");
			int pageindex2 = Integer.parseInt(bus.getControlInfo("pt_control_printcurpage").toString());
			List<Map> dataDetail = (List<Map>)map.get("DETAIL");
			// The model picks this page's rows out of the stored detail list; a null result means
			// nothing to print.
			List listx = model.getDetail(dataDetail ,pageindex2,iLines,totapages);
			if(listx==null){
				form.sendMessage("没有可打印的数据");
				return ;
			}
			// getHead writes the page labels into head itself, and the returned list is not used
			// here. The sheets per page are those this print was prepared with.
			this.getHead(head, pageindex2, totapages, map.get(MULTICOL).toString(), (Integer) map.get("pageNum"));
			// With notFull "false", a page shorter than the template's line count is refused. For
			// example, 30 lines per page and 12 rows left throws gl.print.notFull on the last
			// page.
			if(notFull.equals("false")){
				if(listx.size() < iLines){
					throw new CodeException("gl.print.notFull",new String[0]);
				}
			}
			form.setReturn(model.buildXml(head, listx));
		}
	}
	/**
	 * Blank values are ignored and others are trimmed before the superclass sees them. Three keys,
	 * matched case-insensitively, are also kept here; pagination is parsed into an attribute map.
	 */
	@Override
	public void setValue(String key, String value) {
		if(StringUtils.isBlank(value))return;
		value = value.trim();
		super.setValue(key, value);
		if("turnposition".equalsIgnoreCase(key)){
			this.turnposition = value;
		}else if("pagination".equalsIgnoreCase(key)){
			this.pagination = CsUtil.buildAttributeMap(value);
		}else if("detailsign".equalsIgnoreCase(key)){
			this.detailsign = value;
		}

	}
	
	public void setPrintModel(DataMsgBus bus){
		if("true".equals(bus.getString("mxzVouInfo"))){
		}
	}
	/**
	 * Writes "total-index" page labels into head in place, one label per sheet of a printed page,
	 * and wraps head in a one-element list. For example, pageNum 3, totalpages 4 and pageindex 2
	 * give PrintPageInfo "12-4", PRINTPAGEINF02 "12-5" and PRINTPAGEINF03 "12-6". A pageNum
	 * outside 1 to 5 adds no labels.
	 */
	protected List<Map> getHead(Map head,int pageindex,int totalpages,String multicol,int pageNum){
		List<Map>  headList = new ArrayList();
		if(pageNum==1){
			head.put("PrintPageInfo", totalpages+"-"+pageindex);
		}else if(pageNum==2){
			head.put("PrintPageInfo", 2*totalpages+"-"+(2*pageindex-1));
			head.put("PRINTPAGEINF02", 2*totalpages+"-"+2*pageindex);
		}else if(pageNum==3){
			head.put("PrintPageInfo", 3*totalpages+"-"+(3*pageindex-2));
			head.put("PRINTPAGEINF02", 3*totalpages+"-"+(3*pageindex-1));
			head.put("PRINTPAGEINF03", 3*totalpages+"-"+3*pageindex);
		}else if(pageNum==4){
			head.put("PrintPageInfo", 4*totalpages+"-"+(4*pageindex-3));
			head.put("PRINTPAGEINF02", 4*totalpages+"-"+(4*pageindex-2));
			head.put("PRINTPAGEINF03", 4*totalpages+"-"+(4*pageindex-1));
			head.put("PRINTPAGEINF04", 4*totalpages+"-"+4*pageindex);
		}else if(pageNum==5){
			head.put("PrintPageInfo", 5*totalpages+"-"+(5*pageindex-4));
			head.put("PRINTPAGEINF02", 5*totalpages+"-"+(5*pageindex-3));
			head.put("PRINTPAGEINF03", 5*totalpages+"-"+(5*pageindex-2));
			head.put("PRINTPAGEINF04", 5*totalpages+"-"+(5*pageindex-1));
			head.put("PRINTPAGEINF05", 5*totalpages+"-"+5*pageindex);
		}
		headList.add(head);
		return headList;
	}
	private boolean judgeNotFull(int printsize,Map<String,Object> data){
		List<Map> dataDetail = (List<Map>)data.get("DETAIL");
		if(dataDetail!=null && !dataDetail.isEmpty()){
			if(dataDetail.size() < printsize){
				return true;
			}
		}else{
			return true;
		}
		return false;
	}

	/**
	 * Maps the bus MULTICOL count to a sheet count of 1 to 5 in the static pageNum and sends the
	 * matching template account GUID back on the bus as cAccountGUID. Throws gl.print.pattern when
	 * either GUID is blank.
	 */
	public void setParam(DataMsgBus bus){
		String tplTypeGuid=null;
		String cAccountGUID = bus.getString("cAccountGUID");
		String cPatternGUID = bus.getString("cPatternGUID");
		String uguid = SecurityService.getId();
		if(!StringUtils.isBlank(cAccountGUID)&& !StringUtils.isBlank(cPatternGUID)){
			if("true".equals(bus.getString("mxzVouInfo"))){
				//当自定义列模版的时候取该字段拼sql
				tplTypeGuid="677441587122210678";
				String ctpltypeguid = "677441587122210678";
				// Takes the current user's config row of this template type.
				String sql = "select cguid from cs_tplconfig where ctpltypeguid=? and cuserguid=? order by cuserguid desc";
				// A null cguid below selects an insert instead of an update.
				String cguid = getDbService().getStringResult(sql, new Object[]{ctpltypeguid, uguid});
				String ctplguid = null;

				if(this.MULTICOL!=null&&bus.getValue(this.MULTICOL)!=null){
					int multicolnum = bus.getInteger(this.MULTICOL);
					// This if stands apart from the else-if chain. For up to maincols columns
					// every branch of the chain fails, so pageNum stays 1. With detail-ledger
					// limits, 20 columns match 15 < 20 ≤ 24 and give pageNum 3.
					if(multicolnum<=this.maincols){
						ctplguid = "518627564534710476";
						pageNum = 1;
					}
					if(multicolnum>this.maincols && multicolnum<=this.firstcols){
						ctplguid = "518627564534711436";
						pageNum = 2;
					}else if(multicolnum>this.firstcols && multicolnum<=this.secondcols ){
						ctplguid = "518627564534711652";
						pageNum = 3;
					}else if(multicolnum>this.secondcols && multicolnum<=this.thirdcols){
						ctplguid = "518627564534712231";
						pageNum = 4;
					}else if(multicolnum>this.thirdcols){
						ctplguid = "677441587122210694";
						pageNum = 5;
					}
				}else{
					ctplguid = "518627564534710476";
					pageNum = 1;
				}
				// The existing row is rebound to the chosen template and the current user. Without
				// one, a new row is inserted under the same type GUID.
				if(cguid!=null){
					String updsql = "update cs_tplconfig set ctplguid={ctplguid},cuserguid={cuserguid} where cguid={cguid}";
					Eso esoupd = this.createSql(updsql).getEso(tplConfigParams(cguid, ctplguid, null, uguid));
					this.getDbService().execute(esoupd);
				}else{
					String sub = SimpleKey.getInstance().genKey();
					String insql = "insert into cs_tplconfig (cGUID,ctplguid,ctpltypeguid,cuserguid) " +
							"values ({cguid},{ctplguid},{ctpltypeguid},{cuserguid})";
					Eso eso = this.createSql(insql).getEso(tplConfigParams(sub, ctplguid, ctpltypeguid, uguid));
					this.getDbService().execute(eso);
				}
				// The detail-ledger path sends behindmxz as the account for every column count.
				bus.send("cAccountGUID", AbstractMulcolPrintPlugin.behindmxz);
				bus.send("cPatternGUID", cPatternGUID);
			}else{
				if(this.MULTICOL!=null&&bus.getValue(this.MULTICOL)!=null){
					int multicolnum = bus.getInteger(this.MULTICOL);//拿到所选的列数
					// For example, 40 columns match 32 < 40 ≤ 45, so this sends behindthird with
					// pageNum 4. Without a column count, tplTypeGuid stays unset, and the
					// continuous-print block below runs only when pageNum exceeds 1.
					if(multicolnum<=this.maincols){//六列以内的选择打印模版
						cAccountGUID = AbstractMulcolPrintPlugin.beforemain;
						pageNum = 1;
						tplTypeGuid = "210";
					}if(multicolnum>this.maincols && multicolnum<=this.firstcols){//19列以内的选择第一套模版打印
						cAccountGUID = AbstractMulcolPrintPlugin.behindfirst;
						pageNum = 2;
						tplTypeGuid = "118";
					}else if(multicolnum>this.firstcols && multicolnum<=this.secondcols ){//32列以内的选择第二套模版打印
						cAccountGUID = AbstractMulcolPrintPlugin.behindsecond;
						pageNum = 3;
						tplTypeGuid = "99129";
					}else if(multicolnum>this.secondcols && multicolnum<=this.thirdcols){//45列以内的选择第三套模版打印
						cAccountGUID = AbstractMulcolPrintPlugin.behindthird;
						pageNum = 4;
						tplTypeGuid = "239805003366016090";
					}else if(multicolnum>this.thirdcols){
						cAccountGUID = AbstractMulcolPrintPlugin.behindfour;
						pageNum = 5;
						tplTypeGuid = "239805003366016095";
					}
				}else {
					cAccountGUID = AbstractMulcolPrintPlugin.beforemain;//没传进来列数，按照6列以内的打印
					pageNum = 1;
				}
				bus.send("cAccountGUID", cAccountGUID);
				bus.send("cPatternGUID", cPatternGUID);
			}
			//连续打印时，按页数更新当前用户绑定的模版guid
			if("true".equals(bus.getString("singlePrint")) && AbstractMulcolPrintPlugin.pageNum>1){
				String updsql ="";
				boolean findrel = false ;
				String sql = "select * from  cs_tplconfig where ctpltypeguid=? and cuserguid=?";
				Map relmap = this.getDbService().getOneRecorder(sql, new Object[]{tplTypeGuid, uguid});
				String cguid = null;
				if(relmap!=null){
					cguid = relmap.get("cguid").toString();
				}else{//没有绑定的情况，连同ctpltypeguid一起插
					// No row for this type and user exists, so the generated key is used for an
					// insert that also carries the type GUID.
					findrel = true;
					cguid = SimpleKey.getInstance().genKey();
				}

				String msg = bus.getString("singleType");
				String bool = bus.getString("singleprintstate");
				if("1".equals(bool)){
					if(relmap!=null){
						String tempsql = "update cs_tplconfig set ctplguid={ctplguid},ctpltypeguid={ctpltypeguid} where cguid={cguid}";
						// Before rebinding, an update carrying the existing row's current values
						// is kept in the session under singleprint_back_eso.
						Eso esoback = this.createSql(tempsql).getEso(relmap);
						SessUtil.setAttribute("singleprint_back_eso", esoback);
					}

					String mainTableGUID = PrintModelMapUtil.getMainTableGUID(AbstractMulcolPrintPlugin.pageNum,msg);
					if(findrel==false){
						updsql = "update cs_tplconfig set ctplguid={ctplguid},cuserguid={cuserguid} where cguid={cguid}";
						Eso esoupd = this.createSql(updsql).getEso(tplConfigParams(cguid, mainTableGUID, null, uguid));
						this.getDbService().execute(esoupd);
					}else{
						String insql = "insert into cs_tplconfig (cGUID,ctplguid,ctpltypeguid,cuserguid) " +
								"values ({cguid},{ctplguid},{ctpltypeguid},{cuserguid})";
						Eso eso = this.createSql(insql).getEso(tplConfigParams(cguid, mainTableGUID, tplTypeGuid, uguid));
						this.getDbService().execute(eso);
					}

				}else if("2".equals(bool)){
					String appendTableGUID = PrintModelMapUtil.getAppendTableGUID(AbstractMulcolPrintPlugin.pageNum,msg);
					if(findrel==false){
						updsql = "update cs_tplconfig set ctplguid={ctplguid},cuserguid={cuserguid} where cguid={cguid}";
						Eso esoupd = this.createSql(updsql).getEso(tplConfigParams(cguid, appendTableGUID, null, uguid));
						this.getDbService().execute(esoupd);
					}else{
						String insql = "insert into cs_tplconfig (cGUID,ctplguid,ctpltypeguid,cuserguid) " +
								"values ({cguid},{ctplguid},{ctpltypeguid},{cuserguid})";
						Eso eso = this.createSql(insql).getEso(tplConfigParams(cguid, appendTableGUID, tplTypeGuid, uguid));
						this.getDbService().execute(eso);
					}

				}
			}
		}else {
			throw new CodeException("gl.print.pattern",new String[0]);
		}
	}

	/**
	 * The keys match the {name} placeholders in the cs_tplconfig statements. Updates pass null for
	 * ctpltypeguid, which their SQL does not reference.
	 */
	private Map tplConfigParams(String cguid, String ctplguid, String ctpltypeguid, String cuserguid){
		Map params = new HashMap();
		params.put("cguid", cguid);
		params.put("ctplguid", ctplguid);
		params.put("ctpltypeguid", ctpltypeguid);
		params.put("cuserguid", cuserguid);
		return params;
	}

	/**
	 * Sends the company name (blank becomes "") and the login date in the default locale format.
	 * It then re-sends each bus value named by a param key under the name that param maps it to.
	 */
	private void prepareBusValue(DataMsgBus bus){
		String companyName = this.getDbService().exeEsoForString(this.createSqlWithId("gl_print.companyinfo").getEso(bus));
		bus.send("Print_Company", StringUtils.isBlank(companyName)?"":companyName);
		bus.send("Print_Date", SimpleDateFormat.getDateInstance().format(SecurityService.getLoginDate()));
		if(this.param!=null && !this.param.isEmpty()){
			for(String key : this.param.keySet()){
				bus.send(this.param.get(key), bus.getValue(key));
			}
		}
	}
	 
}
