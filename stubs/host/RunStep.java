/*
 * Stand-in for the batch host: runs one batch step against a JDBC database.
 * Usage: RunStep <jdbc-url> <Step> [PATH=VALUE ...], e.g. GWA/AC_DT=20240315 BSP_INF/BAT_NO=B1 MERC_ID=M1.
 * Commits when the step returns and prints each message it added, one a line; on an exception it
 * rolls back, prints it and exits 1.
 */
package host;

import com.hisun.database.HiDataBaseUtil;
import com.hisun.hilib.HiATLParam;
import com.hisun.message.HiETF;
import com.hisun.message.HiMessage;
import com.hisun.message.HiMessageContext;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;

public class RunStep {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: RunStep <jdbc-url> <Step> [PATH=VALUE ...]");
			System.exit(2);
		}
		HiMessage msg = new HiMessage();
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			set(msg.getETFBody(), args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		int rc = 0;
		try (Connection conn = DriverManager.getConnection(args[0])) {
			HiMessageContext ctx = new HiMessageContext(msg, new HiDataBaseUtil(conn));
			try {
				Class.forName("com.zenrivio.acbat.atc." + args[1])
						.getMethod("execute", HiATLParam.class, HiMessageContext.class)
						.invoke(null, new HiATLParam(), ctx);
				conn.commit();
			} catch (Exception e) {
				conn.rollback();
				(e instanceof InvocationTargetException ? e.getCause() : e).printStackTrace(System.out);
				rc = 1;
			}
			for (String line : ctx.getMessages()) {
				System.out.println(line);
			}
		}
		if (rc != 0) {
			System.exit(rc);
		}
	}

	/** Sets the field at a slash-separated path below the body, making the nodes on the way. */
	public static void set(HiETF body, String path, String value) {
		String[] names = path.split("/");
		HiETF node = body;
		for (int j = 0; j < names.length - 1; j++) {
			HiETF child = node.getChildNode(names[j]);
			node = child == null ? node.appendNode(names[j]) : child;
		}
		node.setChildValue(names[names.length - 1], value);
	}
}
