/*
 * Feeds Source streams, which are byte arrays that record whether close was called, into each
 * IOUtils helper. It checks both the content returned and whether the stream was closed. The first
 * test covers the string and byte readers on a 20000-byte input whose last byte differs, and
 * covers null input, which yields empty results. The second test covers contentEquals on equal
 * inputs, on inputs with one changed byte, on inputs whose lengths differ by one, and on a stream
 * that returns short reads.
 */
package com.dorvorio.eatbyapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dorvorio.eatbyapp.library.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

/** The stream helpers of library/IOUtils. */
public class IOUtilsTest {

	@Test
	public void readersReturnTheWholeContentAndCloseTheStream() throws IOException {
		Source lines = new Source("a\r\nb".getBytes(UTF_8));
		// "\r\n" comes back as "\n" and a trailing newline is added, so the text is rebuilt line
		// by line.
		assertEquals("a\nb\n", IOUtils.convertStreamToString(lines));
		assertTrue(lines.closed);

		byte[] big = new byte[20000];
		Arrays.fill(big, (byte) 'x');
		big[19999] = 'y';
		Source kept = new Source(big);
		assertArrayEquals(big, IOUtils.inputStreamToByteArrayInputStream(kept).readAllBytes());
		// The content is copied, but the source is left open.
		assertFalse(kept.closed);

		Source bytes = new Source(big);
		assertArrayEquals(big, IOUtils.readBytes(bytes));
		assertTrue(bytes.closed);

		Source text = new Source("a\nb".getBytes(UTF_8));
		assertEquals("a\nb", IOUtils.read(text));
		assertTrue(text.closed);
		Reader reader = new StringReader(new String(big, UTF_8));
		assertEquals(new String(big, UTF_8), IOUtils.read(reader));
		// read(Reader) closes the reader, so a further read throws.
		assertThrows(IOException.class, reader::read);

		assertEquals("", IOUtils.convertStreamToString(null));
		assertEquals(0, IOUtils.readBytes(null).length);
		assertEquals("", IOUtils.read((InputStream) null));
		assertEquals("", IOUtils.read((Reader) null));
	}

	@Test
	public void contentEqualsComparesEveryByteAndClosesBoth() throws IOException {
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		byte[] changed = data.clone();
		changed[2999]++;

		assertCompares(true, data, data.clone());
		assertCompares(false, data, changed);
		// Inputs that agree on the first 1024 bytes but differ in length must compare unequal,
		// checked in both orders.
		assertCompares(false, Arrays.copyOf(data, 1024), Arrays.copyOf(data, 1025));
		assertCompares(false, Arrays.copyOf(data, 1025), Arrays.copyOf(data, 1024));
		// Returns at most 100 bytes per read, so contentEquals must keep reading rather than
		// compare single reads from each side.
		Source shortReads = new Source(data) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 100));
			}
		};
		assertTrue(IOUtils.contentEquals(shortReads, new Source(data.clone())));
	}

	private static void assertCompares(boolean equal, byte[] first, byte[] second) throws IOException {
		Source one = new Source(first), two = new Source(second);
		assertEquals(equal, IOUtils.contentEquals(one, two));
		assertTrue(one.closed && two.closed);
	}

	/**
	 * close only records the call, so the bytes stay readable and a test can check closing after
	 * reading.
	 */
	private static class Source extends ByteArrayInputStream {
		boolean closed;

		Source(byte[] bytes) {
			super(bytes);
		}

		@Override
		public void close() {
			closed = true;
		}
	}
}
