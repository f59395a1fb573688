package mellano.uamsimpl.shared.module;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.Vector;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.storage.UamsDataManager;
import mellano.uamstest.UamsTestHome;

import org.junit.Test;

/** Job 3: the system boots with the module contexts of conf/ stored in the table uams_modules. */
public class UamsMContextRdbmsStorageTest {

	@Test
	public void bootsFromModulesTable() throws Exception {
		File home = UamsTestHome.prepare("conf", null);
		File root = UamsTestHome.root(home);
		// the contexts of the shipped uams.modules, %variables% resolved, one serialized row each
		String text = new String(Files.readAllBytes(new File(home, "uams.modules").toPath()), "ISO-8859-1");
		text = text.replace("%mellano.security.root%", root.getPath() + "/").replace("%account.lockout.count%", "3");
		Properties p = new Properties();
		p.load(new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
		Vector ctxs = new UamsMContextFileStorage(p).getObjects(null, 0L);
		Connection con = DriverManager.getConnection("jdbc:mariadb://localhost:3306/uams", "uams", "uams");
		con.createStatement().execute("DROP TABLE IF EXISTS uams_modules");
		con.createStatement().execute(new String(Files.readAllBytes(new File("conf/sql/uams_modules.sql").toPath()), "UTF-8")
			.replaceAll("(?m)^--.*$", "").replace(";", ""));
		PreparedStatement ps = con.prepareStatement("insert into uams_modules values (?, ?, ?)");
		for (int i = 0; i < ctxs.size(); i++) {
			UamsModuleContext c = (UamsModuleContext) ctxs.elementAt(i);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bout);
			out.writeObject(c);
			out.close();
			ps.setString(1, c.getName());
			ps.setInt(2, bout.size());
			ps.setBytes(3, bout.toByteArray());
			ps.executeUpdate();
		}
		con.close();
		assertTrue(ctxs.size() > 10);
		// no module file any more: the contexts come from the table
		Files.write(new File(home, "uams.modules").toPath(), new byte[0]);
		UamsTestHome.append(new File(home, "uams.properties"),
			new String(Files.readAllBytes(new File("conf/rdbms-config/uams.properties").toPath()), "ISO-8859-1"));
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
		UamsUser root2 = (UamsUser) dm.getObject(null, "root", dm.getTypeId(UamsUser.class.getName()));
		assertEquals(0, root2.getCredentials().check(new UamsPasswordCredential("root")));
	}
}
