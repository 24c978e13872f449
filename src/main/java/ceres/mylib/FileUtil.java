package ceres.mylib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Ints in files, four bytes each, high byte first. */
public class FileUtil {
	public static void writeInt(OutputStream out, int value) throws IOException {
		new DataOutputStream(out).writeInt(value);
	}

	/** Throws EOFException when the stream ends before four bytes. */
	public static int readInt(InputStream in) throws IOException {
		return new DataInputStream(in).readInt();
	}
}
