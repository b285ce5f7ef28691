package com.nordanix.android.iap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

/**
 * Save-file helpers. Records are written to a temporary file, which saveSecureFile puts in
 * place with the CRC32 of the records appended as the file's last 8 bytes.
 */
public class GluUtil {
	private static final int CRC_LENGTH = 8;
	private static final String TMP_FILE_NAME = "giap.tmp";

	public static void writeString(OutputStream os, String value) throws IOException {
		new DataOutputStream(os).writeUTF(value);
	}

	public static void writeLong(OutputStream os, long value) throws IOException {
		new DataOutputStream(os).writeLong(value);
	}

	public static void writeBoolean(OutputStream os, boolean value) throws IOException {
		os.write(value ? 1 : 0);
	}

	public static void writeByteArray(OutputStream os, byte[] value) throws IOException {
		os.write(value);
	}

	public static String readString(InputStream is) throws IOException {
		return new DataInputStream(is).readUTF();
	}

	public static long readLong(InputStream is) throws IOException {
		return new DataInputStream(is).readLong();
	}

	public static boolean readBoolean(InputStream is) throws IOException {
		return new DataInputStream(is).readBoolean();
	}

	// Fills the whole array.
	public static void readByteArray(InputStream is, byte[] value) throws IOException {
		new DataInputStream(is).readFully(value);
	}

	// The app's private files folder, with a trailing separator.
	public static String getSecureSaveDirectory() {
		return GluGoogleIAP.m_activity.getFilesDir().getAbsolutePath() + File.separator;
	}

	public static File getTmpSecureFile() {
		return new File(getSecureSaveDirectory() + TMP_FILE_NAME);
	}

	// Appends the checksum to the temporary file and moves it onto the target.
	public static void saveSecureFile(File target) throws IOException {
		File tmp = getTmpSecureFile();
		long crc = crc32(tmp, tmp.length());
		FileOutputStream fos = new FileOutputStream(tmp, true);
		writeLong(fos, crc);
		fos.close();
		if (!tmp.renameTo(target)) {
			throw new IOException("Could not move " + tmp + " to " + target);
		}
	}

	// Whether the file's records match the checksum it ends with.
	public static boolean verifySecureFile(File file) throws IOException {
		long length = file.length() - CRC_LENGTH;
		if (length < 0) {
			return false;
		}
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			raf.seek(length);
			return raf.readLong() == crc32(file, length);
		} finally {
			raf.close();
		}
	}

	// The stream of the file's records: available() leaves out the checksum.
	public static FileInputStream getFISCrc32(File file) throws IOException {
		final long length = file.length() - CRC_LENGTH;
		return new FileInputStream(file) {
			private long position = 0;

			@Override
			public int read() throws IOException {
				int b = super.read();
				if (b >= 0) {
					position++;
				}
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				if (n > 0) {
					position += n;
				}
				return n;
			}

			@Override
			public int available() {
				return (int) Math.max(0, length - position);
			}
		};
	}

	private static long crc32(File file, long length) throws IOException {
		CRC32 crc = new CRC32();
		FileInputStream fis = new FileInputStream(file);
		try {
			byte[] buf = new byte[4096];
			long left = length;
			int n;
			while ((left > 0) && ((n = fis.read(buf, 0, (int) Math.min(buf.length, left))) > 0)) {
				crc.update(buf, 0, n);
				left -= n;
			}
		} finally {
			fis.close();
		}
		return crc.getValue();
	}
}
