/*
 * A request body the engine streams from a file. It can be read again from the start (reset),
 * which HTTPConnectionImpl does when it repeats a request for a redirect or an authentication.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class NativeFileInputStream extends InputStream {
	private final RandomAccessFile file;

	@Keep
	public NativeFileInputStream(String path) throws IOException {
		file = new RandomAccessFile(path, "r");
	}

	@Override
	public int read() throws IOException {
		return file.read();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return file.read(buffer, offset, length);
	}

	@Override
	public int available() throws IOException {
		return (int) Math.min(Integer.MAX_VALUE, file.length() - file.getFilePointer());
	}

	@Override
	public synchronized void reset() throws IOException {
		file.seek(0);
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
