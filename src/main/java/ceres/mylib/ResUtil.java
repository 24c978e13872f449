package ceres.mylib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Texts from res/raw, in UTF-8. */
public class ResUtil {
	/** One entry a line. */
	public static String[] getStringListFromRaw(int id, Context context) throws IOException {
		return getStringFromRaw(id, context).split("\r?\n");
	}

	/** The whole text. */
	public static String getStringFromRaw(int id, Context context) throws IOException {
		return readText(context.getResources().openRawResource(id), "UTF-8");
	}

	/** Reads the stream to its end and closes it. */
	static String readText(InputStream in, String encoding) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toString(encoding);
		} finally {
			in.close();
		}
	}
}
