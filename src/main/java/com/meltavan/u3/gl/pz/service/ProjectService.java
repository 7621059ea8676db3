/*
 * Stores query schemes through PzManager. Each method reads its inputs from the given map by key
 * and passes them on. saveNewProject also generates the new scheme's GUID and returns it in the
 * result map. The manager must be injected through setManager before any call.
 */
package com.meltavan.u3.gl.pz.service;

import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.u3.gl.pz.manager.PzManager;

import java.util.HashMap;
import java.util.Map;

public class ProjectService
{

	private PzManager PzManager;

	public void setManager(PzManager PzManager)
	{
		this.PzManager = PzManager;
	}

	/**
	 * 保存方案
	 * 
	 * @param msgBus
	 */
	public void saveProject(Map msgBus)
	{
		// A missing cGUID or xml key throws NullPointerException at toString.
		String projectguid = msgBus.get("cGUID").toString();
		String sql = msgBus.get("xml").toString();
		PzManager.saveProject(projectguid, sql);
	}

	/**
	 * 新建方案
	 * 
	 * @param msgBus
	 */
	public Map saveNewProject(Map msgBus)
	{
		Map result = new HashMap();
		String formId = msgBus.get("formid").toString();
		String cName = msgBus.get("proname").toString();
		String cUserName = msgBus.get("userId").toString();
		String sql = msgBus.get("xml").toString();
		// The key is generated here, so the caller learns it only from the returned map under
		// cGUID.
		String cGUID = SimpleKey.getInstance().genKey();
		PzManager.saveNewProject(cGUID, formId, cName, cUserName, sql);
		result.put("cGUID", cGUID);
		return result;
	}

	public void delProject(Map msgBus)
	{
		String projectguid = msgBus.get("cGUID").toString();
		PzManager.delProject(projectguid);
	}
}
