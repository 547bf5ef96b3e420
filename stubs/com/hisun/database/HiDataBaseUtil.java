/*
 * Stand-in for the batch framework's database helper: one JDBC connection with autocommit off
 * (the host commits), rows as maps of upper-case column label to string value.
 */
package com.hisun.database;

import com.hisun.exception.HiException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HiDataBaseUtil {

	private final Connection conn;

	public HiDataBaseUtil(Connection conn) throws SQLException {
		this.conn = conn;
		conn.setAutoCommit(false);
	}

	public Connection getConnection() {
		return conn;
	}

	public List execQuery(String sql) throws HiException {
		return execQueryBind(sql, new String[0]);
	}

	/** One map a row, keyed by upper-case column label; an empty list for no rows. */
	public List execQueryBind(String sql, String[] values) throws HiException {
		PreparedStatement stmt = null;
		try {
			stmt = prepare(sql, values);
			ResultSet rs = stmt.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			while (rs.next()) {
				Map<String, String> row = new HashMap<String, String>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i).toUpperCase(), rs.getString(i));
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw HiException.makeException("SQL[" + sql + "]", e);
		} finally {
			close(stmt);
		}
	}

	/** The update count. */
	public int execUpdateBind(String sql, String[] values) throws HiException {
		PreparedStatement stmt = null;
		try {
			stmt = prepare(sql, values);
			return stmt.executeUpdate();
		} catch (SQLException e) {
			throw HiException.makeException("SQL[" + sql + "]", e);
		} finally {
			close(stmt);
		}
	}

	public void close(Statement stmt) {
		if (stmt == null) {
			return;
		}
		try {
			stmt.close();
		} catch (SQLException e) {
			// nothing left to release
		}
	}

	/**
	 * Binds every value as a string, as Oracle takes a string bind. A bare "? AS name" is typed as
	 * VARCHAR, since H2 can't type an untyped parameter in a derived table.
	 */
	private PreparedStatement prepare(String sql, String[] values) throws SQLException {
		String typed = sql.replaceAll("(?i)\\?(\\s+AS\\s+\\w+)", "CAST(? AS VARCHAR)$1");
		PreparedStatement stmt = conn.prepareStatement(typed);
		for (int i = 0; i < values.length; i++) {
			stmt.setString(i + 1, values[i]);
		}
		return stmt;
	}
}
