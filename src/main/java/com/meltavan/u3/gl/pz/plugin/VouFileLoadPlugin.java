/*
 * Resolves voucher attachment storage on disk. Every path is the web root plus
 * gl/pz/affixUploaded/, the current account id and, for single vouchers, the voucher GUID as a
 * subfolder. getFile finds one attachment by case-insensitive name and deleteFlie deletes it.
 * deleteFlies removes every entry in the account folder whose name contains the GUID.
 * getFileFolder returns the voucher folder without checking that it exists.
 */
package com.meltavan.u3.gl.pz.plugin;

import com.meltavan.platform.u3.U3C;
import com.meltavan.platform.view.servlet.FileServlet;

import java.io.File;

/**
 * 功能描述:凭证附件上传下载
 */
public class VouFileLoadPlugin
{
	/**
	 * 清除凭证所有文件
	 * 
	 * @param cVouGUID
	 */
	public static void deleteFlies(String cVouGUID)
	{
		String account_id = U3C.getCurrentAccountId();
		String filePath = FileServlet.getWebRootAbsolutePath();
		filePath += "gl/pz/affixUploaded/" + account_id + "/";
		File file = new File(filePath);
		// listFiles returns null when the account folder is missing or cannot be listed; in that
		// case nothing is deleted.
		File[] files = file.listFiles();
		if (files == null)
			return;
		for (File c : files)
		{
			// Matching is by substring, so any entry whose name merely contains the GUID is also
			// removed.
			if (c.getName().indexOf(cVouGUID) >= 0)
				deleteAll(c);
		}
	}

	/**
	 * Deletes depth first, removing children before the directory itself, because File.delete
	 * fails on a non-empty directory.
	 */
	private static void deleteAll(File f)
	{
		File[] children = f.isDirectory() ? f.listFiles() : null;
		if (children != null)
			for (File ch : children)
				deleteAll(ch);
		f.delete();
	}

	/**
	 * 删除文件
	 * 
	 * @param cVouGUID
	 * @param fileName
	 */
	public static void deleteFlie(String cVouGUID, String fileName)
	{
		File file = getFile(cVouGUID, fileName);
		if (file != null)
			file.delete();
	}

	/**
	 * 获取文件
	 * 
	 * @param cVouGUID
	 * @param fileName
	 */
	public static File getFile(String cVouGUID, String fileName)
	{
		// A GUID containing .., / or \ is rejected with null before any path is built from it.
		if (cVouGUID != null && (cVouGUID.indexOf("..") >= 0
				|| cVouGUID.indexOf('/') >= 0 || cVouGUID.indexOf('\\') >= 0))
			return null;
		String account_id = U3C.getCurrentAccountId();
		String filePath = FileServlet.getWebRootAbsolutePath();
		filePath += "gl/pz/affixUploaded/" + account_id + "/" + cVouGUID
				+ "/";
		File file = new File(filePath);
		File[] files = file.listFiles();
		if (files == null)
			return null;
		for (File c : files)
		{
			// The comparison ignores case, and the first matching entry is returned.
			if (fileName.equalsIgnoreCase(c.getName()))
				return c;
		}
		return null;
	}

	/**
	 * 获取凭证附件文件夹
	 * 
	 * @param cVouGUID
	 */
	public static File getFileFolder(String cVouGUID)
	{
		String account_id = U3C.getCurrentAccountId();
		String filePath = FileServlet.getWebRootAbsolutePath();
		filePath += "gl/pz/affixUploaded/" + account_id + "/" + cVouGUID
				+ "/";
		return new File(filePath);
	}
}
