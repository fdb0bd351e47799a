/*
 * Computes an MD5 digest of a file's contents and keeps it as a lowercase hex string, which also
 * serves as its text form, equality and hash key. getFileHash streams the file through update in
 * 32 KB chunks and then calls complete, which turns the digest into hex. A FileHash can also be
 * built from a known hash string and compared through equals with a computed one or with a plain
 * String.
 */
package com.velvedex.smconfig.itm.ssm.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileHash {
	private static final transient Log logger = LogFactory.getLog(FileHash.class);
	private String _expectedhash;
	private transient MessageDigest _digest;
	private transient byte[] _digestbuf;
	private boolean _matches;

	public FileHash(String hash) {
		_expectedhash = hash;
	}

	public FileHash() {
		_matches = false;

		try {
			_digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			logger.error("", e);
		}
	}

	/**
	 * Returns null, not an exception, when the file is missing or unreadable; read errors
	 * propagate after the stream is closed.
	 */
	public static FileHash getFileHash(File f) throws IOException {
		FileHash fh = null;
		FileInputStream fis;
		byte buf[];
		int len;

		if (f.exists() && f.canRead()) {
			fh = new FileHash();

			buf = new byte[32768];
			fis = new FileInputStream(f);
			try {
				len = fis.read(buf, 0, buf.length);
				while (len > 0) {
					fh.update(buf, 0, len);
					len = fis.read(buf, 0, buf.length);
				}
			} finally {
				fis.close();
			}

			fh.complete();
		}

		return fh;
	}

	public void update(byte[] input, int offset, int len) {
		_digest.update(input, offset, len);
	}

	/**
	 * Adding 0x100 makes each byte format as three hex digits, and the leading 1 is dropped.
	 * Example: byte 0x0A gives 0x10A, then "10a", then "0a".
	 */
	public static String makeHexString(byte[] buf) {
		StringBuffer sb = new StringBuffer(buf.length);

		for (int i = 0; i < buf.length; i++) {
			String hex_val = Integer.toHexString(0x0100 + (buf[i] & 0x00FF)).substring(1);
			sb.append(((hex_val.length() < 2) ? "0" : "") + hex_val);
		}

		return sb.toString();
	}

	/**
	 * Call once after all update calls; digest() resets the MessageDigest, and the hex result
	 * replaces any hash given earlier.
	 */
	public void complete() {
		_digestbuf = _digest.digest();
		_expectedhash = makeHexString(_digestbuf);
	}

	public boolean isCorrect() {
		return _matches;
	}

	/**
	 * @return the _expectedhash
	 */
	public String toString() {
		return _expectedhash;
	}

	/**
	 * Comparison is exact and case-sensitive against the other hash's hex text or a String.
	 */
	public boolean equals(Object o) {
		if (o instanceof FileHash) {
			FileHash fh = (FileHash) o;

			return _expectedhash.equals(fh._expectedhash);
		} else if (o instanceof String) {
			return _expectedhash.equals(o);
		} else {
			return false;
		}
	}

	public int hashCode() {
		return _expectedhash.hashCode();
	}
}
