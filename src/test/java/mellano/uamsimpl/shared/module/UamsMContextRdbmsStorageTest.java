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
		String text = UamsTestHome.read(new File(home, "uams.modules"));
		text = text.replace("%mellano.security.root%", root.getPath() + "/").replace("%account.lockout.count%", "3");
		Properties p = new Properties();
		p.load(new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
		Vector ctxs = new UamsMContextFileStorage(p).getObjects(null, 0L);
		Connection con = DriverManager.getConnection("jdbc:mariadb://localhost:3306/uams", "uams", "uams");
		con.createStatement().execute("DROP TABLE IF EXISTS uams_modules");
		con.createStatement().execute(UamsTestHome.read(new File("conf/sql/uams_modules.sql"))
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
		UamsTestHome.appendFiles(new File(home, "uams.properties"), "conf/rdbms-config/uams.properties");
		UamsDataManager dm = (UamsDataManager) UamsSystem.getService(null, UamsSystem.LN_UAMS_DATA_MANAGER);
		UamsUser root2 = (UamsUser) dm.getObject(null, "root", dm.getTypeId(UamsUser.class.getName()));
		assertEquals(0, root2.getCredentials().check(new UamsPasswordCredential("root")));
	}
}
