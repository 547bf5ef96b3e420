package com.zenrivio.acbat.atc;

import com.hisun.database.HiDataBaseUtil;
import com.hisun.message.HiMessage;
import com.hisun.message.HiMessageContext;

import host.RunStep;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * An in-memory H2 database in Oracle mode loaded from schema.sql, and a message context on it, as
 * the batch host gives a step.
 */
public class BatchDb extends ExternalResource {

	/**
	 * Each test gets its own named in-memory database (acbat1, acbat2, ...), so no rows carry over
	 * between tests.
	 */
	private static int dbNo;
	private Connection conn;
	public HiMessageContext ctx;

	protected void before() throws Exception {
		// MODE=Oracle lets H2 accept the Oracle SQL the steps send.
		conn = DriverManager.getConnection("jdbc:h2:mem:acbat" + (++dbNo) + ";MODE=Oracle");
		conn.createStatement().execute("RUNSCRIPT FROM 'classpath:schema.sql'");
		ctx = new HiMessageContext(new HiMessage(), new HiDataBaseUtil(conn));
	}

	protected void after() {
		try {
			// Closing the only connection drops the in-memory database.
			conn.close();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs each statement. */
	public void sql(String... statements) throws Exception {
		try (Statement stmt = conn.createStatement()) {
			for (String statement : statements) {
				stmt.execute(statement);
			}
		}
	}

	/** Sets PATH=VALUE pairs in the message body, e.g. "GWA/AC_DT", "20240315". */
	public void set(String... pathsAndValues) {
		// Arguments come as path, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pathsAndValues.length; i += 2) {
			RunStep.set(ctx.getCurrentMsg().getETFBody(), pathsAndValues[i], pathsAndValues[i + 1]);
		}
	}

	/** The rows of a query, columns joined by "|", numbers without trailing zeros. */
	public String rows(String query) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					Object value = rs.getObject(i);
					if (value instanceof BigDecimal) {
						// Decimals are normalised so that 382.00 prints as 382, and plain output
						// keeps 1000 from printing as 1E+3.
						value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
					}
					// A SQL NULL prints as "null".
					row.append(i > 1 ? "|" : "").append(value);
				}
				rows.add(row.toString());
			}
		}
		return rows.toString();
	}

	/** The messages the step added. */
	public String msgs() {
		return ctx.getMessages().toString();
	}
}
