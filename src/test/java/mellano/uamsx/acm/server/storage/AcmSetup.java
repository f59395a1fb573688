package mellano.uamsx.acm.server.storage;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import mellano.uamstest.UamsTestHome;

/** Test support for the ACM setup: ACM tables from conf/sql/uams_acm.sql, conf/acm appended to a copy of conf/. */
public class AcmSetup {
	public static final String URL = "jdbc:mariadb://localhost:3306/uams";

	public static void resetTables() throws Exception {
		Connection con = DriverManager.getConnection(URL, "uams", "uams");
		Statement st = con.createStatement();
		String[] drop = {"ACM_USER_LENV_ROLE_R", "ACM_ENV_ENVITEM_R", "ACM_USER", "ACM_ROLE", "ACM_LOGIC_ENV", "ACM_ENV_ITEM",
			"ACM_ENVIRONMENT", "ACM_NAMESPACE", "ACM_NAME", "ACM_OBJECT", "ACM_FREE_OID", "ACM_BOH"};
		for (int i = 0; i < drop.length; i++)
			st.execute("DROP TABLE IF EXISTS " + drop[i]);
		String sql = new String(Files.readAllBytes(new File("conf/sql/uams_acm.sql").toPath()), "UTF-8");
		String[] parts = sql.replaceAll("(?m)^--.*$", "").split(";");
		for (int i = 0; i < parts.length; i++)
			if (parts[i].trim().length() > 0)
				st.execute(parts[i]);
		con.close();
	}

	/** Fresh tables and a scratch home with conf/acm appended (plus extra lines); returns the home. */
	public static File prepare(String... extra) throws Exception {
		resetTables();
		File home = UamsTestHome.prepare("conf", null);
		File modules = new File(home, "uams.modules");
		UamsTestHome.append(modules, new String(Files.readAllBytes(new File("conf/acm/uams.modules").toPath()), "ISO-8859-1"));
		if (extra.length > 0)
			UamsTestHome.append(modules, extra);
		return home;
	}
}
