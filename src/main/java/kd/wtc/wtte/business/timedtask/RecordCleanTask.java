/*
 * Scheduled job that trims the history tables of daily attendance records and attendance totals,
 * so that each person keeps at most a configured number of versions per day or per attendance
 * period. execute reads the system parameters and uses the clean log to decide whether to scan all
 * history or only recent dates. It then runs getDataAndDelete once for each kind and writes a new
 * log entry. getDataAndDelete finds groups holding too many rows and picks the oldest surplus ids
 * in each group. appendDeleteIds collects those ids in the shared deleteIds list, and
 * deleteAttRecord flushes the list in batches, deleting main rows and their detail rows together.
 */
package kd.wtc.wtte.business.timedtask;

import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;

public class RecordCleanTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The two checkbox parameters control whether daily records and totals are kept; the job
        // runs when either one is set.
        Boolean saveRecord = (Boolean) SystemParamQueryUtil.getValueByAppNumAndKey("wtte", ATTRECORD_IDENTIFY);
        Boolean saveTotal = (Boolean) SystemParamQueryUtil.getValueByAppNumAndKey("wtte", ATTTOTAL_IDENTIFY);
        //若不保留每天打卡记录和统计结果，则不需要执行该任务
        if (!saveRecord && !saveTotal) {
            return;
        }
        LOG.info("RecordCleanTask start");
        Date startTime = new Date();
        // maxHisVersion is the number of newest rows kept per person and day or per person and
        // period.
        int maxHisVersion = (Integer) SystemParamQueryUtil.getValueByAppNumAndKey("wtte", MAX_HIS_VERSION);
        // CHECKDAYS comes from the job parameters as a string; for example "7" moves the cut-off
        // date in localDate seven days before today.
        int days = Integer.parseInt((String) map.get(CHECKDAYS));
        LocalDate localDate = LocalDate.now().plusDays(-days);
        // A full check ignores the date window and scans every group in both tables.
        boolean isFullCheck = checkFullCheck(maxHisVersion);
        try {
            //每日打卡记录清理
            getDataAndDelete(maxHisVersion, DAILY_RECORD_GROUP_SQL, DAILY_RECORD_QUERYID_SQL_FORMAT, ATT_RECORD, isFullCheck, localDate);
            //考勤统计结果清理
            getDataAndDelete(maxHisVersion, TOTAL_RECORD_GROUP_SQL, TOTAL_RECORD_QUERYID_SQL_FORMAT, ATT_TOTAL, isFullCheck, localDate);
            // The log entry is written only after both kinds are cleaned, so a failed run leaves
            // the previous entry as the baseline for the next full-check decision.
            saveLog(startTime, maxHisVersion);
        } catch (Exception ex) {
            LOG.error("clear record error", ex);
            // Rethrown after logging so the scheduler sees the run as failed.
            throw ex;
        }

        LOG.info("RecordCleanTask end");
    }

    /**
     * 生成日志
     * @param startTime
     * @param maxHisVersion
     */
    private void saveLog(Date startTime, int maxHisVersion) {
        DynamicObject dy = LOG_HELPER.generateEmptyDynamicObject();
        dy.set("starttime", startTime);
        dy.set("endtime", new Date());
        dy.set("maxhisversion", maxHisVersion);
        LOG_HELPER.saveOne(dy);
    }

    /**
     * 是否需要处理全部历史数据
     */
    private boolean checkFullCheck(int maxHisVersion) {
        boolean isFullCheck = false;
        QFilter[] filters = new QFilter[0];
        // Fetches only the newest log entry by start time to compare its limit with the current
        // one.
        DynamicObject[] dynamicObjects = LOG_HELPER.query("maxhisversion", filters, "starttime desc", 1);
        if (dynamicObjects.length == 0) {
            isFullCheck = true;
        } else {
            DynamicObject dynamicObject = dynamicObjects[0];
            int preMaxhisversion = dynamicObject.getInt("maxhisversion");
            // A lower limit can push groups outside the date window over the limit, so everything
            // is rescanned; for example, a previous value of 5 and a current value of 3 gives a
            // full check.
            if (maxHisVersion < preMaxhisversion) {
                isFullCheck = true;
            }
        }
        return isFullCheck;
    }

    /**
     * 获取并删除多余历史数据
     */
    private void getDataAndDelete(int maxHisVersion, String groupSqlFormat, String queryIdSqlFormat, int type, boolean isFullCheck, LocalDate localDate) {
        //获取数据库实体表
        IDataEntityType dataEntityType = type == ATT_RECORD ?
                RECORD_MAIN_HELPER.generateEmptyDynamicObject().getDataEntityType() : TOTAL_MAIN_HELPER.generateEmptyDynamicObject().getDataEntityType();
        //未开启全量校验，则只查询关联的考勤记录始于checkDays之前的结果
        String where = type == ATT_RECORD ? "fowndate >= '" + localDate + "'" : "fperperiodbegindate >= '" + localDate + "'";
        where = isFullCheck ? "1 = 1" : where;
        //查询满足条件的个人ID、日期和数据条目
        String groupSql = String.format(groupSqlFormat, where, maxHisVersion);
        //获取主查询
        DataSet rows = DB.queryDataSet(this.getClass().getName() + ".dealDailyAttRecord", DBRoute.of(dataEntityType.getDBRouteKey()), groupSql);
        // Each row is one person with one day (records) or one period (totals) whose row count is
        // above maxHisVersion, as required by the HAVING clause.
        Iterator<Row> iterator = rows.iterator();
        DataSet unionDataSet = null;
        List<DataSet> dataSets = Lists.newArrayListWithExpectedSize(UNION_MAX);
        //用于分批组装dataSet的变量，每次执行union操作后调整为0
        int index = 0;
        //循环一次合并dataset的数量，用减一的方式减少判断
        final int indexMax = UNION_MAX - 1;
        //结果过多，需要分批处理
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Long personid = row.getLong("personid");
            // For records this holds the own date, and for totals the period id; it fills the
            // second placeholder of the id query.
            Object attperattperiodid = null;
            if (type == ATT_RECORD) {
                attperattperiodid = row.get("owndate");
            }else if (type == ATT_TOTAL) {
                attperattperiodid = row.get("attperattperiodid");
            }
            Integer countNum = row.getInteger("countNum");
            //获取需要删除的文档ID
            String queryIdSql = String.format(queryIdSqlFormat, personid, attperattperiodid);
            // For example, countNum 7 with maxHisVersion 5 returns the two oldest ids, which keeps
            // the five newest rows.
            DataSet idDataSet = getTop(maxHisVersion, dataEntityType, queryIdSql, countNum);
            // The first dataset of each batch is the base that the other datasets of the batch are
            // unioned into.
            if (unionDataSet == null) {
                unionDataSet = idDataSet;
            } else {
                //数据过多，需要分批查询及union
                dataSets.add(idDataSet);
            }
            //每UNION_MAX个数据，执行一次union操作，避免同时子查询过多导致数据库性能差
            if (index == indexMax) {
                // Reached on the fiftieth group of a batch: the base plus 49 collected datasets
                // are unioned, and their ids are handed to the delete list.
                unionDataSet = unionDataSet.union(dataSets.toArray(new DataSet[0]));
                appendDeleteIds(unionDataSet, type);
                // Set to -1 so that the increment below brings it back to 0 for the next batch.
                index = -1;
                unionDataSet = null;
                dataSets.clear();
            }
            index ++;
        }
        //结束后若仍然存在未发生union操作的dataset，则进行一次union
        if(!dataSets.isEmpty() && unionDataSet != null){
            // Unions whatever the last, partial batch collected after the loop ends.
            unionDataSet = unionDataSet.union(dataSets.toArray(new DataSet[0]));
        }
        // Also covers a final batch with only the base dataset, where dataSets is empty, and does
        // nothing when no group was found.
        appendDeleteIds(unionDataSet, type);
        // Flushes any ids still below the batch threshold, which also leaves deleteIds empty
        // before the other kind is processed.
        deleteAttRecord(type);
    }

    /**
     * 执行查询sql，首先从创建时间开始升序排序，之后截取时间最前的数据
     * @param maxHisVersion
     * @param dataEntityType
     * @param queryIdSql
     * @param countNum
     * @return
     */
    private DataSet getTop(int maxHisVersion, IDataEntityType dataEntityType, String queryIdSql, Integer countNum) {
        // Rows are ordered by create time ascending, so top keeps the oldest countNum -
        // maxHisVersion ids; the HAVING clause guarantees this count is positive.
        return DB.queryDataSet(this.getClass().getName() + ".dealDailyAttRecord2", DBRoute.of(dataEntityType.getDBRouteKey()), queryIdSql).top(countNum - maxHisVersion);
    }

    /**
     * 解析并添加从数据库查询到的文档ID数据，每达到999条，执行一次删除操作
     */
    private void appendDeleteIds(DataSet unionDataSet, int type) {
        // A null union means no groups were left to collect.
        if (unionDataSet == null) {
            return;
        }
        Iterator<Row> iterator = unionDataSet.iterator();
        while (iterator.hasNext()) {
            Row next = iterator.next();
            deleteIds.add(next.getLong("id"));
            //每达到指定条数，进行一次数据删除操作
            if (deleteIds.size() >= BATCH_NUM) {
                // For example, 2500 ids trigger flushes at 999 and 1998 collected ids, and the
                // last 502 are deleted by the call at the end of getDataAndDelete.
                deleteAttRecord(type);
            }
        }
    }

    private void deleteAttRecord(int type) {
        if (type == ATT_RECORD) {
            RECORD_MAIN_HELPER.delete(deleteIds.toArray());
            // Detail rows are linked to main rows through the attmain field, so they are removed
            // with the same id list before it is cleared.
            RECORD_DETAIL_HELPER.deleteByFilter(new QFilter[] {new QFilter("attmain", "in", deleteIds)});
        } else if (type == ATT_TOTAL) {
            TOTAL_MAIN_HELPER.delete(deleteIds.toArray());
            TOTAL_DETAIL_HELPER.deleteByFilter(new QFilter[] {new QFilter("attmain", "in", deleteIds)});
        }
        // Clearing after every delete keeps each batch at or below BATCH_NUM ids.
        deleteIds.clear();
    }

    private static final Log LOG = LogFactory.getLog(RecordCleanTask.class);

    private static final HRBaseServiceHelper RECORD_MAIN_HELPER = new HRBaseServiceHelper("wtdtd_attrecordbasehis");

    private static final HRBaseServiceHelper RECORD_DETAIL_HELPER = new HRBaseServiceHelper("wtdtd_attrecorddetailhis");

    private static final HRBaseServiceHelper TOTAL_MAIN_HELPER = new HRBaseServiceHelper("wtctd_atttotalbasehis");

    private static final HRBaseServiceHelper TOTAL_DETAIL_HELPER = new HRBaseServiceHelper("wtctd_atttotaldetailhis");

    private static final HRBaseServiceHelper LOG_HELPER = new HRBaseServiceHelper("wtte_recordcleanlog");

    /**
     * Key in the job parameter map that holds the day window as a string.
     */
    private static final String CHECKDAYS = "CHECKDAYS";

    private static final String MAX_HIS_VERSION = "maxhisversion";

    private static final String ATTRECORD_IDENTIFY = "checkboxfield";

    private static final String ATTTOTAL_IDENTIFY = "checkboxfield1";

    /**
     * Number of per-group id datasets unioned together in one batch.
     */
    private static final int UNION_MAX = 50;

    /**
     * Threshold on collected ids that triggers a delete in appendDeleteIds.
     */
    private static final int BATCH_NUM = 999;

    //查询满足条件的个人ID、日期和数据条目
    private static final String DAILY_RECORD_GROUP_SQL = "select fpersonid personid , fowndate owndate,count(1) countNum  from t_wtdtd_attrecordbasehis  twa where %s group by fpersonid,fowndate having count(1) > %d";
    //根据数据要求查询
    private static final String DAILY_RECORD_QUERYID_SQL_FORMAT = "select fid id  from t_wtdtd_attrecordbasehis  twa where fpersonid = %d  and  fowndate = '%s'  order by fcreatetime asc";

    //查询满足条件的个人ID、日期和数据条目
    private static final String TOTAL_RECORD_GROUP_SQL = "select fpersonid personid , fattperattperiodid attperattperiodid,count(1) countNum  from t_wtctd_atttotalbasehis  twa  where %s  group by fpersonid,fattperattperiodid having count(1) > %d";
    //根据数据要求查询
    private static final String TOTAL_RECORD_QUERYID_SQL_FORMAT = "select fid id  from t_wtctd_atttotalbasehis  twa where fpersonid = %d  and  fattperattperiodid = '%s'  order by fcreatetime asc";

    /**
     * Type code that selects the helpers, the date column of the where clause and the group key
     * for the daily record history.
     */
    private static final int ATT_RECORD = 1;

    /**
     * Type code for the attendance total history, grouped by person and period id.
     */
    private static final int ATT_TOTAL = 2;

    /**
     * 删除的数据集
     */
    private List<Long> deleteIds = Lists.newArrayListWithExpectedSize(BATCH_NUM);

}
