package mellano.uamsimpl.shared.utils.io;

import mellano.uams.UamsProperties;
import mellano.uams.UamsPropertiesReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream replacing each %name% of the wrapped (ISO-8859-1 text) stream with the value the
 * reader gives for name, or with nothing when it has none. A name is a run of characters without
 * blanks; a lone % stays as it is. Every substituted name is put into the used table with its value.
 */
public class SubstInputStream extends InputStream {
	private InputStream in;
	private UamsPropertiesReader reader;
	private UamsProperties used;
	private InputStream out = null;

	public SubstInputStream(InputStream in, UamsPropertiesReader reader, UamsProperties used) {
		this.in = in;
		this.reader = reader;
		this.used = used;
	}

	public int read() throws IOException {
		return substituted().read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return substituted().read(b, off, len);
	}

	public void close() throws IOException {
		in.close();
	}

	private InputStream substituted() throws IOException {
		if (out == null) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
			out = new ByteArrayInputStream(substitute(buf.toString("ISO-8859-1")).getBytes("ISO-8859-1"));
		}
		return out;
	}

	private String substitute(String text) {
		StringBuffer res = new StringBuffer(text.length());
		int pos = 0;
		while (true) {
			int start = text.indexOf('%', pos);
			int end = (start < 0) ? -1 : text.indexOf('%', start + 1);
			if (end < 0) {
				res.append(text.substring(pos));
				return res.toString();
			}
			String name = text.substring(start + 1, end);
			if (name.length() == 0 || !isName(name)) {
				res.append(text.substring(pos, start + 1));
				pos = start + 1;
				continue;
			}
			res.append(text.substring(pos, start));
			Object val = reader.getProperty(name);
			if (val != null) {
				res.append(val.toString());
				if (used != null)
					used.put(name, val);
			}
			pos = end + 1;
		}
	}

	private static boolean isName(String name) {
		for (int i = 0; i < name.length(); i++)
			if (Character.isWhitespace(name.charAt(i)))
				return false;
		return true;
	}
}
