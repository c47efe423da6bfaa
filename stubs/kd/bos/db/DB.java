// Stand-in for the platform's database access: one JDBC database whose URL is the system property
// db.url (default an in-memory H2 database), given the tables of schema.sql when it first connects.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDException;

public class DB {

    private static Connection connection;

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return new DataSet(query(sql, Collections.emptyList()));
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:mem:wtc;DB_CLOSE_DELAY=-1"));
            String schema = new Scanner(DB.class.getResourceAsStream("/schema.sql"), "UTF-8").useDelimiter("\\A").next();
            for (String statement : schema.split(";")) {
                if (!statement.trim().isEmpty()) {
                    connection.createStatement().execute(statement);
                }
            }
        }
        return connection;
    }

    public static List<Row> query(String sql, List<Object> params) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Row row = new Row();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException ex) {
            throw new KDException(ex);
        }
    }

    public static void update(String sql, List<Object> params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new KDException(ex);
        }
    }

    private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }
}
