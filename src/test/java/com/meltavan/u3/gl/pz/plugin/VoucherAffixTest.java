/*
 * Drives the attachment plugins through Host in submit mode against an account set built by
 * PzRows. An upload copies a temp file under the temporary web root at gl/pz/affixUploaded/001/
 * and then the voucher's GUID. A download puts the matching stored file in the bus. A deleterow
 * action removes both the file and its GL_VoucherAffix row. The web.root property is set before
 * the tests and cleared after them.
 */
package com.meltavan.u3.gl.pz.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.u3.gl.pz.PzRows;

/** Voucher attachments: upload (files kept under the web root by account set and voucher), count, download, delete. */
public class VoucherAffixTest {
	private static final String P = "com.meltavan.u3.gl.pz.plugin.";
	private static DbSvr db;
	private static String voucher;
	private static File scan;

	@BeforeClass
	public static void rows() throws Exception {
		db = PzRows.accountSet("VoucherAffixTest");
		voucher = PzRows.save(db, "A1001", "A1002", 100);
		// Zeroing iAffix starts the voucher with no attachments, so the count is 1 after one
		// upload and 0 after the delete.
		db.update("update GL_Voucher set iAffix = 0 where cGUID = ?", new Object[] { voucher });
		File root = Files.createTempDirectory("webroot").toFile();
		System.setProperty("web.root", root.getPath());
		scan = new File(root, "scan.txt");
		Files.write(scan.toPath(), "scan".getBytes("UTF-8"));
	}

	@AfterClass
	public static void webRoot() {
		System.clearProperty("web.root");
	}

	/**
	 * Builds the array Host.run expects: the action, the plugin name prefixed by P, then the
	 * caller's arguments. For example, run("QueryAffixNumPlugin", "cVouGUID=X") becomes {"submit",
	 * P + "QueryAffixNumPlugin", "cVouGUID=X"}.
	 */
	private static Host.Result run(String plugin, String... args) {
		String[] all = new String[args.length + 2];
		all[0] = "submit";
		all[1] = P + plugin;
		System.arraycopy(args, 0, all, 2, args.length);
		return Host.run(all);
	}

	@Test
	public void uploadCountDownloadAndDelete() throws Exception {
		// The -U prefix passes the temp file as the upload, and its extension is expected in
		// cAffixType.
		assertNull(run("AffixUploadPlugin", "cVouGUID=" + voucher, "-UaffixUpload=" + scan.getPath()).error);
		File stored = new File(System.getProperty("web.root"), "gl/pz/affixUploaded/001/" + voucher + "/scan.txt");
		assertTrue(stored.isFile());
		assertEquals("txt", db.getStringResult("select cAffixType from GL_VoucherAffix where cVouGUID = ?", voucher));
		// an uploaded file on a voucher counted as having none sets its attachment count
		assertEquals(1L, ((Map) run("QueryAffixNumPlugin", "cVouGUID=" + voucher).form.getReturn()).get("affixNum"));

		Host.Result r = run("VouDispatchFileDownloadPlugin", "cVouGUID=" + voucher, "cAffixName=scan.txt");
		// Comparing canonical files matches the paths however each side spelled them.
		assertEquals(stored.getCanonicalFile(), ((File) r.bus.get("downloadFile")).getCanonicalFile());
		// A name with no stored attachment fails with a CodeException whose message begins with
		// the code checked here.
		r = run("VouDispatchFileDownloadPlugin", "cVouGUID=" + voucher, "cAffixName=none.txt");
		assertEquals("finance_gl_voucher.caffix.nohere", ((CodeException) r.error).getMessage().split(" ")[0]);

		String affix = db.getStringResult("select cGUID from GL_VoucherAffix where cVouGUID = ?", voucher);
		// Deleting needs the attachment row's cGUID as well as its name, so the cGUID is read from
		// GL_VoucherAffix first.
		r = run("VouDispatchFileDownloadPlugin", "cVouGUID=" + voucher, "cAffixName=scan.txt", "cGUID=" + affix, "pt_control_action=deleterow");
		assertTrue(r.form.getRecords().contains("message 附件删除成功！"));
		assertFalse(stored.exists());
		assertEquals(0, db.getNumberResult("select count(*) from GL_VoucherAffix").intValue());
		// deleting the only attachment saves the voucher's new attachment count
		assertEquals(0L, ((Map) run("QueryAffixNumPlugin", "cVouGUID=" + voucher).form.getReturn()).get("affixNum"));
	}

	@Test
	public void uploadNeedsAnExistingVoucher() {
		// Both refusals come back in Result.error rather than being thrown: one for an unknown
		// voucher GUID and one for a real voucher with no upload.
		assertEquals("该凭证可能已被他人删除!请查询并确认.", run("AffixUploadPlugin", "cVouGUID=gone", "-UaffixUpload=" + scan.getPath()).error.getMessage());
		assertEquals("没有要上传的文件!", run("AffixUploadPlugin", "cVouGUID=" + voucher).error.getMessage());
	}
}
