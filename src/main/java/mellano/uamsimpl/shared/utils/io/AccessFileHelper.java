package mellano.uamsimpl.shared.utils.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Line level edits of text files.
 */
public class AccessFileHelper {

	/** Copies the file src to dst, replacing dst. */
	public static void copy(File src, File dst) throws IOException {
		try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		}
	}

	/** Appends line as the last line of the file. */
	public static void appendLine(File file, String line) throws IOException {
		boolean newLine = false;
		if (file.length() > 0) {
			try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
				raf.seek(file.length() - 1);
				newLine = raf.read() != '\n';
			}
		}
		try (FileWriter out = new FileWriter(file, true)) {
			if (newLine)
				out.write(System.getProperty("line.separator"));
			out.write(line + System.getProperty("line.separator"));
		}
	}

	/** Replaces every line equal to oldLine (ignoring surrounding blanks) with newLine. */
	public static void replaceLine(File file, String oldLine, String newLine) throws IOException {
		StringBuffer sb = new StringBuffer();
		String nl = System.getProperty("line.separator");
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			for (String line; (line = in.readLine()) != null;)
				sb.append(line.trim().equals(oldLine) ? newLine : line).append(nl);
		}
		try (FileWriter out = new FileWriter(file, false)) {
			out.write(sb.toString());
		}
	}
}
