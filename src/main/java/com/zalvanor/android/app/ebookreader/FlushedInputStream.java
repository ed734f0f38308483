/*
 * Keeps skipping until n bytes are passed. When the wrapped stream skips nothing, it reads one
 * byte: -1 means end of stream and stops early, otherwise that byte counts as skipped. The return
 * is the count actually skipped.
 */
package com.zalvanor.android.app.ebookreader;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * BitmapFactory.decodeStream在skip()少跳字节时会解码失败：此流保证跳够n个字节
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream inputStream) {
		super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException {
		long totalBytesSkipped = 0L;
		while (totalBytesSkipped < n) {
			long bytesSkipped = in.skip(n - totalBytesSkipped);
			if (bytesSkipped == 0L) {
				if (read() < 0) {
					break;
				}
				bytesSkipped = 1;
			}
			totalBytesSkipped += bytesSkipped;
		}
		return totalBytesSkipped;
	}
}
