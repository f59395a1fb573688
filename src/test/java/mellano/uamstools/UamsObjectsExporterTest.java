package mellano.uamstools;

import static org.junit.Assert.*;

import java.io.File;

import mellano.uamstest.UamsTestHome;

import org.junit.Test;

/** The export launcher, run as its README command does, against a scratch copy of conf/. */
public class UamsObjectsExporterTest {
	@Test
	public void exportsFromTheCommandLine() throws Exception {
		File home = UamsTestHome.prepare();
		File out = new File(UamsTestHome.root(home), "export");
		String log = UamsTestHome.runJava("-Dmellano.security.home=" + home, "-Dmellano.system.home=" + home,
			"-Dmellano.security.root=" + UamsTestHome.root(home), "-Dexport.file.location=" + out, UamsObjectsExporter.class.getName());
		assertTrue(log, log.contains("Export finished successfuly."));
		assertTrue(out.list().length > 0);
		log = UamsTestHome.runJava("-Dmellano.security.home=" + home, UamsObjectsExporter.class.getName());
		assertFalse(log, log.contains("Export finished")); // no mellano.system.home: exits 1
	}
}
