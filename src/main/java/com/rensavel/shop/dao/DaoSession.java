/*
 * Gives one database session a DAO for each of eleven entity types. The constructor clones each
 * DaoConfig from the supplied map, initialises an identity scope of the requested type on the
 * clone, builds the DAO from that clone and this session, and registers it under its entity class.
 * The configs are kept as fields so clear() can empty every identity scope later, and the getters
 * hand out the same DAO instances for the session's whole life.
 */
package com.rensavel.shop.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session clones of the map's configs; each identity scope is initialised on the clone,
     * not on the shared map entry.
     */
    private final DaoConfig vipInfoDaoConfig;
    private final DaoConfig vipBillDaoConfig;
    private final DaoConfig allVipsBillDaoConfig;
    private final DaoConfig incomeBillDaoConfig;
    private final DaoConfig qandADaoConfig;
    private final DaoConfig vipTypeDaoConfig;
    private final DaoConfig billTypeDaoConfig;
    private final DaoConfig vipExtraInfoDaoConfig;
    private final DaoConfig billExtraInfoDaoConfig;
    private final DaoConfig huodongInfoDaoConfig;
    private final DaoConfig couponInfoDaoConfig;

    /**
     * Final and built once in the constructor, so repeated getter calls return the same object.
     */
    private final VipInfoDao vipInfoDao;
    private final VipBillDao vipBillDao;
    private final AllVipsBillDao allVipsBillDao;
    private final IncomeBillDao incomeBillDao;
    private final QandADao qandADao;
    private final VipTypeDao vipTypeDao;
    private final BillTypeDao billTypeDao;
    private final VipExtraInfoDao vipExtraInfoDao;
    private final BillExtraInfoDao billExtraInfoDao;
    private final HuodongInfoDao huodongInfoDao;
    private final CouponInfoDao couponInfoDao;

    /**
     * daoConfigMap must hold an entry for all eleven DAO classes: a missing key makes get return
     * null, and the clone() call that follows throws NullPointerException. The same scope type is
     * applied to every config.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // The base session receives the database before any DAO is created.
        super(db);

        // Clone first, then set up the scope on the clone; all eleven configs are prepared this
        // way before the DAO constructors below receive them.
        vipInfoDaoConfig = daoConfigMap.get(VipInfoDao.class).clone();
        vipInfoDaoConfig.initIdentityScope(type);

        vipBillDaoConfig = daoConfigMap.get(VipBillDao.class).clone();
        vipBillDaoConfig.initIdentityScope(type);

        allVipsBillDaoConfig = daoConfigMap.get(AllVipsBillDao.class).clone();
        allVipsBillDaoConfig.initIdentityScope(type);

        incomeBillDaoConfig = daoConfigMap.get(IncomeBillDao.class).clone();
        incomeBillDaoConfig.initIdentityScope(type);

        qandADaoConfig = daoConfigMap.get(QandADao.class).clone();
        qandADaoConfig.initIdentityScope(type);

        vipTypeDaoConfig = daoConfigMap.get(VipTypeDao.class).clone();
        vipTypeDaoConfig.initIdentityScope(type);

        billTypeDaoConfig = daoConfigMap.get(BillTypeDao.class).clone();
        billTypeDaoConfig.initIdentityScope(type);

        vipExtraInfoDaoConfig = daoConfigMap.get(VipExtraInfoDao.class).clone();
        vipExtraInfoDaoConfig.initIdentityScope(type);

        billExtraInfoDaoConfig = daoConfigMap.get(BillExtraInfoDao.class).clone();
        billExtraInfoDaoConfig.initIdentityScope(type);

        huodongInfoDaoConfig = daoConfigMap.get(HuodongInfoDao.class).clone();
        huodongInfoDaoConfig.initIdentityScope(type);

        couponInfoDaoConfig = daoConfigMap.get(CouponInfoDao.class).clone();
        couponInfoDaoConfig.initIdentityScope(type);

        // Each DAO gets its own cloned config and this session as owner.
        vipInfoDao = new VipInfoDao(vipInfoDaoConfig, this);
        vipBillDao = new VipBillDao(vipBillDaoConfig, this);
        allVipsBillDao = new AllVipsBillDao(allVipsBillDaoConfig, this);
        incomeBillDao = new IncomeBillDao(incomeBillDaoConfig, this);
        qandADao = new QandADao(qandADaoConfig, this);
        vipTypeDao = new VipTypeDao(vipTypeDaoConfig, this);
        billTypeDao = new BillTypeDao(billTypeDaoConfig, this);
        vipExtraInfoDao = new VipExtraInfoDao(vipExtraInfoDaoConfig, this);
        billExtraInfoDao = new BillExtraInfoDao(billExtraInfoDaoConfig, this);
        huodongInfoDao = new HuodongInfoDao(huodongInfoDaoConfig, this);
        couponInfoDao = new CouponInfoDao(couponInfoDaoConfig, this);

        // Maps each entity class to its DAO so the base session's calls that take only an entity
        // object or class can find the right DAO; a class left out here has no DAO to resolve to.
        registerDao(VipInfo.class, vipInfoDao);
        registerDao(VipBill.class, vipBillDao);
        registerDao(AllVipsBill.class, allVipsBillDao);
        registerDao(IncomeBill.class, incomeBillDao);
        registerDao(QandA.class, qandADao);
        registerDao(VipType.class, vipTypeDao);
        registerDao(BillType.class, billTypeDao);
        registerDao(VipExtraInfo.class, vipExtraInfoDao);
        registerDao(BillExtraInfo.class, billExtraInfoDao);
        registerDao(HuodongInfo.class, huodongInfoDao);
        registerDao(CouponInfo.class, couponInfoDao);
    }
    
    /**
     * Empties the identity scope of each of the eleven configs, so objects cached by key are
     * dropped and later loads build new objects from the rows; the database rows themselves are
     * not touched.
     */
    public void clear() {
        vipInfoDaoConfig.getIdentityScope().clear();
        vipBillDaoConfig.getIdentityScope().clear();
        allVipsBillDaoConfig.getIdentityScope().clear();
        incomeBillDaoConfig.getIdentityScope().clear();
        qandADaoConfig.getIdentityScope().clear();
        vipTypeDaoConfig.getIdentityScope().clear();
        billTypeDaoConfig.getIdentityScope().clear();
        vipExtraInfoDaoConfig.getIdentityScope().clear();
        billExtraInfoDaoConfig.getIdentityScope().clear();
        huodongInfoDaoConfig.getIdentityScope().clear();
        couponInfoDaoConfig.getIdentityScope().clear();
    }

    /**
     * Returns the instance made in the constructor; no new DAO is created per call.
     */
    public VipInfoDao getVipInfoDao() {
        return vipInfoDao;
    }

    public VipBillDao getVipBillDao() {
        return vipBillDao;
    }

    public AllVipsBillDao getAllVipsBillDao() {
        return allVipsBillDao;
    }

    public IncomeBillDao getIncomeBillDao() {
        return incomeBillDao;
    }

    public QandADao getQandADao() {
        return qandADao;
    }

    public VipTypeDao getVipTypeDao() {
        return vipTypeDao;
    }

    public BillTypeDao getBillTypeDao() {
        return billTypeDao;
    }

    public VipExtraInfoDao getVipExtraInfoDao() {
        return vipExtraInfoDao;
    }

    public BillExtraInfoDao getBillExtraInfoDao() {
        return billExtraInfoDao;
    }

    public HuodongInfoDao getHuodongInfoDao() {
        return huodongInfoDao;
    }

    public CouponInfoDao getCouponInfoDao() {
        return couponInfoDao;
    }

}
