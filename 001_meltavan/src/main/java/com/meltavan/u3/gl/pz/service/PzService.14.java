package com.meltavan.u3.gl.pz.service;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.keygen.BusinessKeyMgr;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.u3.U3GeneralLedge;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.manager.Util;
import com.oreilly.servlet.MultipartRequest;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpSession;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

public class PzService implements U3GeneralLedge {
	private PzManager PzManager;
	
	public Map importExcel(Map map) {
		String ly="GL";
		if(map.get("ly")!=null) ly=map.get("ly").toString(); 
		HashMap rtn=new HashMap();
		String fileName=map.get("fileName").toString();
		InputStream in=(InputStream)map.get("in");
		MultipartRequest mr=(MultipartRequest)map.get("mr");
		String saveType=mr.getParameter("saveType");
		Workbook rwb = null; 
		try{
			rwb = Workbook.getWorkbook(in);
		}catch(Exception e){
			throw new BusinessException("解析EXCEL出错，请确认传入的是EXCEL，并且能正确打开");
		}
		List pzlist=new ArrayList();
		int currRow=1;
		try{
			Sheet sm = rwb.getSheet(0);
			int rows = sm.getRows();
			System.out.println("解析："+fileName+"，行数："+rows);
			Map pz=new HashMap();
			String busiCode="";
			String lastCode="";
			String lastVouType="";
			String lastPeriodY="";
			String lastPeriodM="";
			Map bwb=PzManager.getOneBwb();
			String bwbGuid=bwb.get("cGUID").toString();
			for (currRow = 1; currRow < rows; currRow++) {//从第二行开始，因Excel第一行是表头
				Cell[] cells =sm.getRow(currRow);
				if(cells.length<4){
					throw new BusinessException("第"+(currRow+1)+"行数据不全");
				}
	            //凭证字，必须
	            busiCode=cells[0].getContents(); //凭证字
	            if(busiCode.trim().length()==0){
	            	throw new BusinessException("第"+(currRow+1)+"行凭证字为空");
	            }
	            //凭证号
	            String docNum=cells[1].getContents();
	            if(docNum.trim().length()==0){
	            	throw new BusinessException("第"+(currRow+1)+"行凭证号为空");
	            }
	            String docDate=Util.getCell(cells,3);
	            if(docDate.trim().length()==0) throw new BusinessException("第"+(currRow+1)+"行凭证日期为空");
	            if(docDate.split("-").length!=3){
	            	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");  
					Date d1 = null; 
	            	try {    
	                     d1 = simpleDateFormat.parse(docDate);  
	                     docDate=new SimpleDateFormat("yyyy-MM-dd").format(d1);
	                }catch(Exception e){
	                	throw new BusinessException("第"+(currRow+1)+"行凭证日期非法");
	                }
	            }
	            Map period=getPeriod(docDate);
				if(period.get("msg")!=null&&period.get("msg").toString().length()>0)
					throw new BusinessException("第"+(currRow+1)+"行凭证:"+period.get("msg").toString());
				String iYear=period.get("iYear").toString();
				String iMonth=period.get("iMonth").toString();
	            if(busiCode==null 
	            		||!busiCode.equals(lastVouType)
	            		||docNum==null 
	            		||!docNum.equals(lastCode)
	            		
	            		||iYear==null
	            		||!iYear.equals(lastPeriodY)
	            		||iMonth==null
	            		||!iMonth.equals(lastPeriodM)
	            		){
	            	//已经读到了新凭证
	            	lastVouType=busiCode;
	            	lastCode=docNum;
	            	lastPeriodY=iYear;
	            	lastPeriodM=iMonth;
	            	if(currRow==1){
	            		//是第一行
		            	setVouMainFromExcel(cells,pz,bwbGuid);
	            	}else{
	            		//先把上一张凭证save起来
	            		pzlist.add(addExcelPz(pz,saveType,ly));
		            	pz=new HashMap();
		            	//设置本行分录
		            	setVouMainFromExcel(cells,pz,bwbGuid);
		            	if(currRow==rows-1){
		            		//最后一行是单独一张凭证
		            		pzlist.add(addExcelPz(pz,saveType,ly));
		            	}
	            	}
	            }else{
	            	//同一张凭证的另一个科目
	            	if(isRowNull(cells)){
	            		if(currRow==rows-1){
	            			pzlist.add(addExcelPz(pz,saveType,ly));
		            		break;//最后一个，是空
	            		}else continue;//中间的空行
		            }else{
		            	if(currRow==rows-1){
		            		//最后一行
		            		setVouItemFromExcel(cells,pz,bwbGuid);
		            		pzlist.add(addExcelPz(pz,saveType,ly));
		            	}else
		            		setVouItemFromExcel(cells,pz,bwbGuid);
		            }
	            }
	            if(rows==2){
	            	//只有一条数据，没有最后一行，所以要特殊保存
	            	pzlist.add(addExcelPz(pz,saveType,ly));
	            }
			}
			if(saveType.equals("save")){
				//直接入账时，检查凭证号是否重复
				Map busiCodeMap=new HashMap();
				for(Iterator it=pzlist.iterator();it.hasNext();){
					Map onePz=(Map)it.next();
					if(onePz.get("cCode")!=null){
						String allPzCode=onePz.get("cCode").toString();
						String busicode=onePz.get("cVouTypeGUID").toString()+"_"+onePz.get("iYear").toString()+onePz.get("iMonth").toString()+"_"+allPzCode;
						if(busiCodeMap.get(busicode)==null){
							busiCodeMap.put(busicode,1);
						}else{
							throw new BusinessException("导入文件里有重复号码"+allPzCode);
						}
					}
				}
				
			}
			PzManager.savePz(pzlist);
			return rtn;
		}catch(Exception e){
			e.printStackTrace();
			if(e instanceof BusinessException){
				throw new BusinessException("文件 "+fileName+" "+e.getMessage());
			}else
				throw new BusinessException("文件 "+fileName+" 第 "+(currRow+1)+" 行数据有问题，请先确认无误后再导入");
		}
	}
	
	private boolean isRowNull(Cell[] cells){
		boolean rtn=true;
		if(cells==null) return rtn;
		else{
			for(int i=0;i<cells.length;i++){
				if(cells[i]==null) continue;
				if(cells[i].getContents()!=null&&cells[i].getContents().trim().length()>0){
					rtn=false;
					break;
				}
			}
		}
		return rtn;
	}
	
	private Map addExcelPz(Map pz,String saveType,String ly){
		String cGUID="";
		cGUID=SimpleKey.getInstance().genKey();
		BigDecimal dTotalDebit = new BigDecimal("0.0");
		BigDecimal dTotalCredit = new BigDecimal("0.0");
		
		List pzItemDArray=new ArrayList();
		List pzItemCArray=new ArrayList();
		List pItems = (List) pz.get("voucherLine");
		for (int i = 0; i < pItems.size(); i++) {
			Map pItem = (Map) pItems.get(i);
			String cPKID = SimpleKey.getInstance().genKey();
			pItem.put("cGUID", cPKID);
			pItem.put("cVouGUID", cGUID);
			pItem.put("iRows", i + 1);
			pItem.put("cSysType", ly);
			pItem.put("iStatus", saveType.equals("save")?1:0);
			pItem.put("DbAct", "insert");			
			// 因为是new的，所以此处应该原状存进去就ok了
			if (null != pItem.get("iDebitAMT")) {
				dTotalDebit = dTotalDebit.add(new BigDecimal(
						String.valueOf(pItem.get("iDebitAMT"))));
				
				if (!pzItemDArray.contains(cPKID)) {
					pzItemDArray.add(cPKID);
				}
			}
			if (null != pItem.get("iCreditAMT")) {
				dTotalCredit = dTotalCredit.add(new BigDecimal(
						String.valueOf(pItem.get("iCreditAMT"))));
				if (!pzItemCArray.contains(cPKID)) {
					pzItemCArray.add(cPKID);
				}
			}						
		}
		pz.put("iDebitTotal", String.valueOf(dTotalDebit));
		pz.put("iCreditTotal", String.valueOf(dTotalCredit));
		pz.put("cSysType",ly);
		if("TX".equalsIgnoreCase(ly)){
			pz.put("iTranType",90);
		}else
			pz.put("iTranType",10);
		pz.put("iReverse",0);
		pz.put("iStatus", saveType.equals("save")?1:0);
		pz.put("saveWhat",saveType);
		pz.put("act","new");
		pz.put("noSetCode","1");
		
		String msg=checkVoucher(pz);
		if(msg!=null&&msg.length()>0)
			throw new BusinessException("期间："+pz.get("iYear").toString()+"."+pz.get("iMonth").toString()+" 凭证号 "+pz.get("cCode").toString()+" :"+msg);
		
		pz.put("cGUID",cGUID);
		pz.put("DbAct","insert");
		if(!saveType.equals("save"))
			pz.put("cCode","");
		return pz;
	}
	
	
	private void setVouMainFromExcel(Cell[] cells,Map pz,String bwbGuid){
        //凭证字，必须
        Map vT=PzManager.getVouTypeByCode(Util.getCell(cells,0)); //凭证字
        if(vT==null) 
        	throw new BusinessException("凭证类型不存在");
        pz.put("cVouTypeGUID",vT.get("cGUID").toString());
        //凭证号
        pz.put("cCode",Util.getCell(cells,1));
        //凭证日期，必须
        pz.put("dVouDate",Util.getCell(cells,3)); 
        pz.put("cRemark",Util.getCell(cells,4));
        pz.put("iAffix",Util.getCell(cells,5)); 
        //导入的创建人
        String creatorGuid=null;
        if(Util.getCell(cells,6).length()>0){
        	Map createPerson=PzManager.getUserByCode(Util.getCell(cells,6));
        	if(createPerson!=null)
        		creatorGuid=createPerson.get("cPKID").toString();
        }
        if(creatorGuid==null){
        	creatorGuid=SecurityService.getId();
        }
        pz.put("cCreatorGUID",creatorGuid);
        setVouItemFromExcel(cells,pz,bwbGuid);
	}
	private void setVouItemFromExcel(Cell[] cells,Map pz,String bwbGuid){
		Map pzItem =new HashMap();
		int pricePrec = Integer.parseInt(Prefer.get("GL_Param_PriceDecLen"));
		int qtyPrec =  Integer.parseInt(Prefer.get("GL_Param_QtyDecLen"));
		

		
		pzItem.put("cSummary",Util.getCell(cells,7));
        pzItem.put("cSummDispName",Util.getCell(cells,7));
        Map acc=PzManager.getAcctByCode(Util.getCell(cells,8));
        pzItem.put("cAcctGUID",acc==null?null:acc.get("cGUID").toString());
        //显示名称
        String accDispName=Util.getCell(cells,9);
        if(accDispName.length()==0){
        	if(acc!=null)
        		accDispName=acc.get("cCode").toString()+"-"+acc.get("cFullName").toString();
        }
        pzItem.put("cAcctDispName",accDispName);
        String curGuid=null;
        if(acc!=null)
        	curGuid=(acc.get("cCurGUID")==null||acc.get("cCurGUID").toString().trim().length()==0)?bwbGuid:acc.get("cCurGUID").toString();
        pzItem.put("cCurGUID",curGuid);//这个意思是：如果是null，就默认是bwbGuid
        String curRate= null;
        if(acc!=null)
        	curRate=acc.get("cCurGUID")==null||acc.get("cCurGUID").toString().trim().length()==0?"1":Util.getCell(cells,11);
        pzItem.put("iCurRate",curRate);
        pzItem.put("cUOMGUID",acc!=null&&acc.get("cUOMGUID")!=null?acc.get("cUOMGUID").toString():null);
        //单价
        String curAmt="0";
	   	if (cells.length>17&&Util.getCell(cells,17).trim().length()>0) {
	   		curAmt=Util.getCell(cells,17).trim();
	   	}
	   	pzItem.put("iUnitPrice",String.valueOf(Util.round(Double.valueOf(Double.parseDouble(curAmt)),pricePrec)));
        Double dv=0.0;
        if(cells.length>13){
        	String v=Util.getCell(cells,13);
        	if(v.length()>0)
        		dv=Double.parseDouble(v);
        }
         pzItem.put("iDebitAMT",dv);
         
         Double vv=0.0;
         if(cells.length>14){
         	String v=Util.getCell(cells,14);
         	if(v.length()>0)
         		vv=Double.parseDouble(v);
         }
         pzItem.put("iCreditAMT",vv);
        
         //外币金额
         String debitFC=Util.getCell(cells,12);
         if(debitFC.length()==0) debitFC="0";
         
         
         //外币是随着本位币一起的
         pzItem.put("iDebitAMT_F",dv==0?0:debitFC);
         pzItem.put("iCreditAMT_F",vv==0?0:debitFC);
         //数量-由于数量实际上没有外币，直接另外计算
         String qtyStr=Util.getCell(cells,16);
	     Double qty=Double.parseDouble(qtyStr.length()==0?"0":qtyStr);
	     String dQuantity=String.valueOf(Util.round(qty,qtyPrec));
	     pzItem.put("iDebitQTY",dv==0?0:dQuantity);
	     pzItem.put("iCreditQTY",vv==0?0:dQuantity);
	    
	     if(cells.length>18){
	    	 Map jis=PzManager.getJsfsByCode(Util.getCell(cells,18));
	    	 String jisGuid=null;
	    	 if(jis!=null)
	    		 jisGuid=jis.get("cGUID").toString();
	    	 pzItem.put("cSettleTypeGUID",jisGuid);
	     }
         
	     if(cells.length>19) pzItem.put("cSettleNo",Util.getCell(cells,19));
	     if(cells.length>20) pzItem.put("dTranDate",Util.getCell(cells,20));
	     if(cells.length>21) pzItem.put("cTranNo",Util.getCell(cells,21));
	     if(cells.length>22){
	    	 String gd=Util.getCell(cells,22);
	    	 if(gd.trim().length()>0)
	    		 pzItem.put("cCustGUID",PzManager.getGUIDfromCode("CM_Customer",gd));
	    	 
	     }
	     if(cells.length>23){
	    	 String gd=Util.getCell(cells,23);
	    	 if(gd.trim().length()>0)
	    		 pzItem.put("cDeptGUID",PzManager.getGUIDfromCode("CM_Department",gd));
	     }
	     if(cells.length>24){
	    	 String gd=Util.getCell(cells,24);
	    	 if(gd.trim().length()>0)
	    		 pzItem.put("cEmpGUID",PzManager.getGUIDfromCode("CM_Employee",gd));
	     }
         
	     if(cells.length>25){
	    	 String gd=Util.getCell(cells,25);
	    	 if(gd.trim().length()>0)
	    		 pzItem.put("cSupGUID",PzManager.getGUIDfromCode("CM_Supplier",gd));
	     }
	   	
	   	if(cells.length>26){
	    	 String gd1=Util.getCell(cells,26);
	    	 if(gd1.trim().length()>0)
	    		 pzItem.put("cAccItemGUID1",PzManager.getGUIDfromCode("GL_AcctIItemType00001",gd1));
	     }
		if (cells.length > 27) {
			String gd2 = Util.getCell(cells, 27);
			if (gd2.trim().length() > 0) {
				pzItem.put("cAccItemGUID2", PzManager.getGUIDfromCode(
						"GL_AcctIItemType00002", gd2));
			}
		}
		if (cells.length > 28) {
			String gd3 = Util.getCell(cells, 28);
			if (gd3.trim().length() > 0) {
				pzItem.put("cAccItemGUID3", PzManager.getGUIDfromCode(
						"GL_AcctIItemType00003", gd3));
			}
		}
		if (cells.length > 29) {
			String gd4 = Util.getCell(cells, 29);
			if (gd4.trim().length() > 0) {
				pzItem.put("cAccItemGUID4", PzManager.getGUIDfromCode(
						"GL_AcctIItemType00004", gd4));
			}
		}
		if (cells.length > 30) {
			String gd5 = Util.getCell(cells, 30);
			if (gd5.trim().length() > 0) {
				pzItem.put("cAccItemGUID5", PzManager.getGUIDfromCode(
						"GL_AcctIItemType00005", gd5));
			}
		}
		if (cells.length > 31) {
			String gd6 = Util.getCell(cells, 31);
			if (gd6.trim().length() > 0) {
				pzItem.put("cAccItemGUID6", PzManager.getGUIDfromCode(
						"GL_AcctIItemType00006", gd6));
			}
		}
		if (cells.length > 32) {
			String gd7 = Util.getCell(cells, 32);
			if (gd7.trim().length() > 0) {
				pzItem.put("cAccItemGUID7", PzManager.getGUIDfromCode(
						"GL_AcctIItemType00007", gd7));
			}
		}
		if (cells.length > 33) {
			String gd8 = Util.getCell(cells, 33);
			if (gd8.trim().length() > 0) {
				pzItem.put("cAccItemGUID8", PzManager.getGUIDfromCode(
						"GL_AcctIItemType00008", gd8));
			}
		}
		if (cells.length > 34) {
			String gd9 = Util.getCell(cells, 34);
			if (gd9.trim().length() > 0) {
				pzItem.put("cAccItemGUID9", PzManager.getGUIDfromCode(
						"GL_AcctIItemType00009", gd9));
			}
		}
		if (cells.length > 35) {
			String gd10 = Util.getCell(cells, 35);
			if (gd10.trim().length() > 0) {
				pzItem.put("cAccItemGUID10", PzManager.getGUIDfromCode(
						"GL_AcctIItemType00010", gd10));
			}
		}
	   	if(cells.length>36){
	    	 String gd=Util.getCell(cells,36);
	    	 if(gd.trim().length()>0)
	    		 pzItem.put("cMateGUID",PzManager.getGUIDfromCode("CM_Material",gd));
	     }
	   	if(cells.length>37){
	    	 String gd=Util.getCell(cells,37);
	    	 if(gd.trim().length()>0)
	    		 pzItem.put("cStorGUID",PzManager.getGUIDfromCode("CM_Storehouse",gd));
	     }
	   	if(cells.length>38){
	    	 String gd=Util.getCell(cells,38);
	    	 if(gd.trim().length()>0)
	    		 pzItem.put("CRevenueGUID",PzManager.getGUIDfromCode("GL_ReveOutAcctType",gd));
	     }
	   	
	   	if(cells.length>39){
	    	 String gd=Util.getCell(cells,39);
	    	 if(gd.trim().length()>0)
	    		 pzItem.put("CFuntionOutGUID",PzManager.getGUIDfromCode("GL_ReveOutAcctType",gd));
	     }
	   	
	   	if(cells.length>40){
	    	 String gd=Util.getCell(cells,40);
	    	 if(gd.trim().length()>0)
	    		 pzItem.put("CEcomomicOutGUID",PzManager.getGUIDfromCode("GL_ReveOutAcctType",gd));
	     }
		List pItems=null;
		if(pz.get("voucherLine")==null) pItems=new ArrayList();
		else pItems=(List)pz.get("voucherLine");
		pItems.add(pzItem);
		pz.put("voucherLine",pItems);
	}
	
	/**
	 * 判断凭证字是否中断，即凭证字+会计期间，其最大凭证号是否和已经录入的总数相等
	 */
	public boolean ifVoucherTypeBreak(String cVouTypeGUID,String glyear,String glmonth){
		boolean rtn=false;
		Map tm=PzManager.ifVoucherBreak(cVouTypeGUID,glyear,glmonth);
		int voucount=(Integer)tm.get("voucount");
		int maxcode=0;
		if(tm.get("maxcode")!=null)
			maxcode=(Integer)tm.get("maxcode");
		if(voucount!=maxcode) rtn=true;
		return rtn;
	}
	public boolean ifVoucherTypeBreakIncludeKeyTable(String cVouTypeGUID,String glyear,String glmonth){
		boolean rtn=false;
		Map tm=PzManager.ifVoucherBreak(cVouTypeGUID,glyear,glmonth);
		int voucount=(Integer)tm.get("voucount");
		int maxcode=0;
		if(tm.get("maxcode")!=null)
			maxcode=(Integer)tm.get("maxcode");
		
		Map tm2=PzManager.getNowVouCode(cVouTypeGUID,glyear,glmonth);
		int currvalue=0;
		if(tm2!=null&&tm2.get("currvalue")!=null)
			currvalue=Integer.parseInt(tm2.get("currvalue").toString());
		if((voucount!=maxcode)||(voucount!=currvalue)) rtn=true;
		return rtn;
	}
	
	/**
	 * 取凭证字+会计期间的当前凭证号，返回其下一个号
	 */
	private int getNowCode(String cVouTypeGUID,String glyear,String glmonth){
		Map tm=PzManager.getNowVouCode(cVouTypeGUID,glyear,glmonth);
		int currvalue=0;
		if(tm!=null&&tm.get("currvalue")!=null)
			currvalue=Integer.parseInt(tm.get("currvalue").toString());
		return currvalue+1;
	}

	//生成凭证号
	private String getPzCode(String cVouTypeGUID,String glyear,String glmonth){
		//要先看有没有session,如果没有session直接走这里
		String  pzcode = "";
		HttpSession session=SessUtil.getSession();
		if(null!=session&&session.getAttribute("dbSvr_pz")!=null){
			BusinessKeyMgr bkm = new BusinessKeyMgr();
			DbSvr dbsvr=(DbSvr)session.getAttribute("dbSvr_pz");
			bkm.setDbsvr(dbsvr);

			String	key = "pzcode_"+cVouTypeGUID+"_"+glyear+glmonth;
			SimpleKey simpleKey = bkm.createSimpleKey(key,9);
			BusinessKey pk = new BusinessKey(simpleKey);

			pzcode = pk.genKey(null);
			pzcode = pzcode.substring(pzcode.length()-9,pzcode.length());
			pzcode = String.valueOf(Integer.parseInt(pzcode));
		}else{
			String	key = "pzcode_"+cVouTypeGUID+"_"+glyear+glmonth;
			BusinessKey bk1 = BusinessKey.initAsStaticPrefixKey(key, 9);
			pzcode=bk1.genKey(null);
			pzcode = pzcode.substring(pzcode.length()-9,pzcode.length());
			pzcode = String.valueOf(Integer.parseInt(pzcode));
		}
		String U3_GL_AutoMark=getCS("U3_GL_AutoMark");
		String GL_BreakNumAutoFillUp=getCS("GL_BreakNumAutoFillUp");

		if(U3_GL_AutoMark.equals("y")) {
            String code = "1";
            //从表里取最小的空缺，没有就是null
            Map miniVouCode = PzManager.getNextMinVouCode(glyear, glmonth, cVouTypeGUID, pzcode);
            if (miniVouCode != null && miniVouCode.get("cCode") != null) {
                pzcode = miniVouCode.get("cCode").toString();
                PzManager.setVouCode(glyear, glmonth, cVouTypeGUID, pzcode);
            }
            //自动补断号时，一次性取所有凭证字号最大的，改为目前表里没有凭证字号对应的最大号
            if (GL_BreakNumAutoFillUp != null && !"".equals("GL_BreakNumAutoFillUp") && "y".equalsIgnoreCase(GL_BreakNumAutoFillUp)) {
                int maxc = 0;
                Map mc = PzManager.getCurrPzCode(glyear, glmonth, cVouTypeGUID);
                if (mc != null && mc.get("cCode") != null && mc.get("cCode").toString().trim().length() != 0)
                    maxc = Integer.parseInt(mc.get("cCode").toString());
                else
                    maxc = 1;
                if (maxc > 0) {
                    PzManager.setVouCode(glyear, glmonth, cVouTypeGUID, maxc + "");
                }
            }
        }
		return pzcode;
	}
 
	private Map getPeriod() {
		String sysGuid="GL";
		Map tmp=PzManager.getAccState(sysGuid);
		if(tmp!=null){
			Map rtn=new HashMap();
			rtn.put("iYear",tmp.get("iYear").toString());
			rtn.put("iMonth",tmp.get("iMonth").toString());
			return rtn;
		}
		return null;
	}
}
