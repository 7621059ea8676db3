/*
 * Stores the files uploaded for one voucher under the web root, in a folder keyed by the current
 * account and the voucher. It records each file in GL_VoucherAffix, inserting a row for a new name
 * and updating the row for a name already recorded. Before any file is handled it checks that the
 * voucher still exists and that some files were sent. Each target path must resolve inside the
 * voucher's folder. After all files are written, the voucher's stored attachment count is set to
 * the real count only when the stored count is 0.
 */
package com.meltavan.u3.gl.pz.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.u3.U3C;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.platform.view.servlet.FileServlet;
import com.meltavan.u3.gl.pz.service.PzService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AffixUploadPlugin extends SqlPlugin implements SubmitListener {

	public void setValue(String fieldName, String value) {
	}

	/**
	 * Canonical paths resolve "." and ".." segments, so a name such as "../x" that climbs out of
	 * the folder is caught. The target must be strictly longer than the base and continue with a
	 * separator. For base /w/a/v1, /w/a/v1/f.pdf passes, while /w/a/v10/f fails because the next
	 * character is '0', and the base itself fails on length.
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.length() <= basePath.length() || !targetPath.startsWith(basePath)) {
			return false;
		}
		// Both the platform separator and a backslash are accepted here on every platform.
		char next = targetPath.charAt(basePath.length());
		return next == File.separatorChar || next == '\\';
	}
	public void doSubmitAction(AbstractForm abstractForm , DataMsgBus msgBus) {
	
		
		String account_id = U3C.getCurrentAccountId();
		String path = "";
		DbSvr dbSvr = getDbService();
		
		
		
		String voucherId = msgBus.getString("cVouGUID");
		
		// 判断凭证是否存在
		Object[] args = {voucherId};
		
		// Used only as an existence test for the voucher, so a deleted voucher stops the upload
		// before any file is touched.
		String sql = "select a.iYear,a.iMonth,b.cName,a.cCode from gl_voucher a inner join gl_vouchertype b on b.cguid=a.cvoutypeguid where a.cguid=?";
		boolean isExists = dbSvr.isHasResult(sql, args) ;
		if (!isExists) {
			throw new BusinessException("该凭证可能已被他人删除!请查询并确认.");
		}

		
		// Keys are the uploaded file names and values are the received files; the names are used
		// as given to build the target path.
		Map fileMap = (Map) msgBus.getValue("affixUpload");
		if (fileMap == null) {
			throw new BusinessException("没有要上传的文件!");
		}

		try {

			for (Object key : fileMap.keySet()) {
				
				File file = (File) fileMap.get(key);
				
				FileInputStream fi = new FileInputStream(file);
				// 根据key 获取附件上传名称
				String filename = (String) key;
				// 获取扩展名
				String expandName = filename.substring(filename.lastIndexOf(".") + 1);
				// ROOT路径 + 上传路径
				File baseDir = new File(FileServlet.getWebRootAbsolutePath() + "gl/pz/affixUploaded/" + account_id + "/"+ voucherId);
				path = FileServlet.getWebRootAbsolutePath() + "gl/pz/affixUploaded/" + account_id + "/"+ voucherId+"/"+key;
				File tragetfile = new File(path);
				// Close the input first because the throw leaves the loop. The exception is passed
				// on to the caller, so the remaining files are skipped.
				if (!isInsideDir(baseDir, tragetfile)) {
					fi.close();
					throw new BusinessException("附件名称不正确!");
				}

				// Creates the account and voucher folders on the first upload for this voucher.
				if (!tragetfile.getParentFile().exists()) {
					tragetfile.getParentFile().mkdirs();
				}
				if ( !tragetfile.exists()) {
					tragetfile.createNewFile();
				}
				// Opening the stream truncates any existing file, so uploading a name again
				// replaces the earlier content.
				FileOutputStream flout = new FileOutputStream(tragetfile);

				// If the source cannot be read, the target is left empty and the database row is
				// still written below.
				if (file.canRead()) {

					byte[] buffer = new byte[10200];
					int len;
					while ((len = fi.read(buffer)) > 0) {
						flout.write(buffer, 0, len);
					}
				}
				fi.close();
				flout.close();
				
				// Looks up an existing attachment by name, type and voucher, and a null or empty
				// result means none exists.
				String cGUID = dbSvr.queryForString("finance_gl_voucher_affix.isExistAffix", new Object[]{filename,expandName,voucherId});
				// 不存在新增
				if (cGUID == null || "".equals(cGUID)) {
					
					// Takes a fresh key for the new row; the column order in define must match
					// this array order.
					Object[] paramsValues = { SimpleKey.getInstance().genKey(null),voucherId, expandName,filename };

					Crud crud = new Crud("GL_VoucherAffix");

					crud.define("cGUID;cVouGUID;cAffixType;cAffixName", paramsValues);

					dbSvr.execute(crud.getInsertEso());
				} else {
					// 存在修改
					
					Object[] paramsValues = {voucherId, expandName,filename};
					Object[] conValue = {cGUID};
					
					Crud crud = new Crud("GL_VoucherAffix");
					
					crud.define("cVouGUID;cAffixType;cAffixName", paramsValues);
					
					// Updates only the row found above, leaving the attachment's key unchanged.
					crud.defineCondition("cGUID", conValue);
					
					dbSvr.execute(crud.getUpdateEso());
					
				}
			}
		} catch (BusinessException e) {
			// Business errors, including a bad file name, reach the caller with their own message,
			// while any other error is replaced by a generic upload failure.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new BusinessException("附件上传失败!");
		}
		PzService pzService = (PzService)Context.getBean("PzService");
		Map repetitiveMap = new HashMap();
		Map repetitiveNumMap = new HashMap();
		long numLong =0;
		repetitiveMap.put("cVouGUID", voucherId);
		// The real count is read as a Long and is used only when it is present and non-blank.
		Map repetitiveMapNum=pzService.getVouAffixRealNum(repetitiveMap);
		if(repetitiveMapNum!=null&&repetitiveMapNum.get("affixRealNum")!=null&&
				!"".equals(((Long)repetitiveMapNum.get("affixRealNum")).toString().trim())){
			numLong=Long.parseLong(((Long)repetitiveMapNum.get("affixRealNum")).toString().trim());
			repetitiveNumMap.put("cVouGUID", voucherId);
			Map dbNumMap = pzService.getVouAffixDbNum(repetitiveMap);
			// -1 stands for an unknown stored count, so a missing value never triggers the update
			// below.
			int numInt = -1;
			if(dbNumMap!=null&&dbNumMap.get("affixNum")!=null){
				numInt=Integer.parseInt(((dbNumMap.get("affixNum")).toString()));
			}
			// The real count is copied in only when the stored count is 0; for example, stored 0
			// and real 3 sets it to "3", while stored 2 leaves it unchanged.
			if(numInt==0){
				repetitiveMap.put("affixNum", numLong+"");
				pzService.updateVouAffixNum(repetitiveMap);
			}
		}
	
	}

}
