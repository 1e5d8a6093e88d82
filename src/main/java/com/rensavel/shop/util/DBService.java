/*
 * Lazily created singleton that wraps the VipInfoDao from the application's DaoSession and exposes
 * load, query, insert-or-replace and delete calls on VipInfo rows. The session and DAO are fetched
 * on the first getInstance call only, and contexts passed later are ignored.
 */
package com.rensavel.shop.util;

import android.content.Context;
import android.util.Log;

import com.rensavel.shop.activity.UILApplication;
import com.rensavel.shop.dao.DaoSession;
import com.rensavel.shop.dao.VipInfo;
import com.rensavel.shop.dao.VipInfoDao;

import java.util.List;

public class DBService {

	private static Context appContext;
	private static DBService instance;
	private static final String TAG = DBService.class.getSimpleName();

	// DaoSession 是通Dao来操作数据库的
	private DaoSession mDaoSession;
	private VipInfoDao vipInfoDao;

	public DaoSession getmDaoSession() {
		return mDaoSession;
	}

	private DBService() {
	}

	public static DBService getInstance(Context context) {
		if (instance == null) {
			instance = new DBService();
			if (appContext == null) {
				appContext = context.getApplicationContext();
			}
			instance.mDaoSession = UILApplication.getDaoSession(context);
			instance.vipInfoDao = instance.mDaoSession.getVipInfoDao();
		}
		return instance;
	}

	// 查
	public VipInfo loadVipInfo(Long id) {
		return vipInfoDao.load(id);
	}

	public List<VipInfo> loadAllVipInfo() {
		return vipInfoDao.loadAll();
	}

	/**
	 * params are bound to the where clause's ? placeholders in order.
	 */
	public List<VipInfo> queryVipInfo(String where, String... params) {
		return vipInfoDao.queryRaw(where, params);
	}

	// 增
	public long saveVipInfo(VipInfo vipInfo) {
		return vipInfoDao.insertOrReplace(vipInfo);
	}

	/**
	 * All rows are written inside one runInTx transaction, so a failure part way rolls back the
	 * whole batch, and a row whose key already exists is replaced. Null or empty lists return
	 * without touching the database.
	 */
	public void saveVipInfoList(final List<VipInfo> list) {
		if (list == null || list.isEmpty()) {
			return;
		}
		vipInfoDao.getSession().runInTx(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < list.size(); i++) {
					VipInfo vipInfo = list.get(i);
					vipInfoDao.insertOrReplace(vipInfo);
				}
			}
		});

	}

	// 删
	public void deleteAllVipInfo() {
		vipInfoDao.deleteAll();
	}

	public void deleteVipInfo(Long id) {
		vipInfoDao.deleteByKey(id);
		Log.i(TAG, "delete");
	}

	public void deleteVipInfo(VipInfo vipInfo) {
		vipInfoDao.delete(vipInfo);
	}
}
