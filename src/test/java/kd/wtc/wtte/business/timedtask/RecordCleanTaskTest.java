/*
 * Checks the record clean task on the shared database of DB. Each test inserts main rows and their
 * detail rows over generated id ranges, runs the task once and compares the ids that are left.
 * Creation times lie one second apart per id, so the sign of age decides which rows are newest.
 * setUp empties the tables and resets the three wtte properties before every test, so a test's
 * changes last only until the next one.
 */
package kd.wtc.wtte.business.timedtask;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;

public class RecordCleanTaskTest {

    @Before
    public void setUp() {
        // DB keeps one in-memory connection for all tests, so rows from an earlier test would
        // otherwise still be there.
        for (String table : new String[] {"t_wtdtd_attrecordbasehis", "t_wtdtd_attrecorddetailhis", "t_wtctd_atttotalbasehis",
                "t_wtctd_atttotaldetailhis", "t_wtte_recordcleanlog"}) {
            DB.update("delete from " + table, Collections.emptyList());
        }
        System.setProperty("wtte.checkboxfield", "true");
        System.setProperty("wtte.checkboxfield1", "true");
        System.setProperty("wtte.maxhisversion", "2");
    }

    @Test
    public void cleansRecordsAndTotalsWithDetailsAndWritesLog() {
        // the lowest ids are the newest rows, so the oldest by create time go
        records("1", 0, 1, 4, -1);
        records("2", 0, 5, 6, -1);
        totals(0, 1, 3, -1);
        run();
        // Person 1 keeps its two newest, 1 and 2, while person 2 has only two rows, so 5 and 6
        // stay; detail rows follow their main ids.
        assertEquals("1,2,5,6", ids("t_wtdtd_attrecordbasehis"));
        assertEquals("1,2,5,6", ids("t_wtdtd_attrecorddetailhis"));
        assertEquals("1,2", ids("t_wtctd_atttotalbasehis"));
        assertEquals("1,2", ids("t_wtctd_atttotaldetailhis"));
        // This result comes only from exactly one log row holding the limit 2.
        assertEquals("2", value("select listagg(fmaxhisversion) from t_wtte_recordcleanlog"));
    }

    @Test
    public void doesNothingWhenNeitherKindIsKept() {
        System.setProperty("wtte.checkboxfield", "false");
        System.setProperty("wtte.checkboxfield1", "false");
        records("1", 0, 1, 4, 1);
        run();
        assertEquals("1,2,3,4", ids("t_wtdtd_attrecordbasehis"));
        assertEquals("0", value("select count(*) from t_wtte_recordcleanlog"));
    }

    @Test
    public void scansOnlyRecentDatesUnlessTheLimitWasLowered() {
        // A prior run logged with the same limit 2, so the task is expected to look only at the
        // last CHECKDAYS days.
        DB.update("insert into t_wtte_recordcleanlog (fstarttime, fmaxhisversion) values (current_timestamp, 2)", Collections.emptyList());
        records("1", 30, 1, 3, 1);
        records("1", 0, 4, 6, 1);
        totals(30, 1, 3, 1);
        run();
        // Rows dated 30 days ago lie outside the 7 days and stay; of today's 4 to 6, with 6
        // newest, only 4 goes.
        assertEquals("1,2,3,5,6", ids("t_wtdtd_attrecordbasehis"));
        assertEquals("1,2,3", ids("t_wtctd_atttotalbasehis"));
        System.setProperty("wtte.maxhisversion", "1");
        run();
        // With the limit below the logged 2, every date is scanned: each person and date keeps its
        // newest, 3 from 30 days ago and 6 from today.
        assertEquals("3,6", ids("t_wtdtd_attrecordbasehis"));
        assertEquals("3", ids("t_wtctd_atttotalbasehis"));
    }

    @Test
    public void removesEverySurplusRowAcrossBatches() {
        // 60 groups of 20 rows keeping 1 each: 1140 surplus ids over two union and two delete batches
        System.setProperty("wtte.maxhisversion", "1");
        // The group of residue 1 holds ids 1, 61, up to 1141; age 1 makes the largest id of each
        // group newest, so ids 1141 to 1200 remain.
        records("mod(x, 60)", 0, 1, 1200, 1);
        run();
        assertEquals("60 1141", value("select count(*) || ' ' || min(fid) from t_wtdtd_attrecordbasehis"));
        assertEquals("60 1141", value("select count(*) || ' ' || min(fid) from t_wtdtd_attrecorddetailhis"));
    }

    private static void run() {
        // CHECKDAYS is passed as a String, as TaskRunner passes job arguments.
        new RecordCleanTask().execute(new RequestContext(), Collections.<String, Object>singletonMap("CHECKDAYS", "7"));
    }

    /** Inserts records with ids from..to dated daysAgo, created in the order of age * id, each with a detail. */
    private static void records(String person, int daysAgo, int from, int to, int age) {
        // person is spliced in as an SQL expression, so it may depend on x; the selected values
        // fill the table's columns by position.
        insert("t_wtdtd_attrecordbasehis select x, " + person + ", dateadd(day, -" + daysAgo + ", current_date), dateadd(second, "
                + age + " * x, timestamp '2026-01-01 00:00:00')", "t_wtdtd_attrecorddetailhis", from, to);
    }

    /** Inserts totals of person 1 and period 10 beginning daysAgo, like records. */
    private static void totals(int daysAgo, int from, int to, int age) {
        insert("t_wtctd_atttotalbasehis select x, 1, 10, dateadd(day, -" + daysAgo + ", current_date), dateadd(second, "
                + age + " * x, timestamp '2026-01-01 00:00:00')", "t_wtctd_atttotaldetailhis", from, to);
    }

    private static void insert(String mainInsert, String detailTable, int from, int to) {
        // H2's system_range gives one row per integer from from to to inclusive, in column x.
        String range = " from system_range(" + from + ", " + to + ")";
        DB.update("insert into " + mainInsert + range, Collections.emptyList());
        // Each detail row takes x for both of its columns, so it pairs with the main row of the
        // same id.
        DB.update("insert into " + detailTable + " select x, x" + range, Collections.emptyList());
    }

    private static String ids(String table) {
        // On an empty table listagg gives null, which value turns into the text null.
        return value("select listagg(fid, ',') within group (order by fid) from " + table);
    }

    private static String value(String sql) {
        // Row orders columns by name rather than select order, so only single-column queries give
        // a defined value; the aggregates used here always return one row.
        return String.valueOf(DB.query(sql, Collections.emptyList()).get(0).values().iterator().next());
    }
}
