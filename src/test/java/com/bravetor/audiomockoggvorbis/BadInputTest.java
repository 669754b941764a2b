/*
 * Feeds the decoder four kinds of broken input and checks that the first frame request fails with
 * an IOException carrying an exact message. Each test builds its input from a resource, repeated
 * text or a stream that reads nothing, and hands it to one helper that sets up a fresh decoder.
 */
package com.bravetor.audiomockoggvorbis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bravetor.audiomockdecoder.AudioDecoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Tests that {@link OggVorbisAudioDecoder} refuses input that is not a complete Ogg Vorbis stream, and says why.
 */
class BadInputTest {

	private static void assertRefused(InputStream inputStream, String message) {
		AudioDecoder decoder = new OggVorbisAudioDecoder();
		decoder.setInputStream(inputStream);
		decoder.setParameters(new int[] {8000, 2});
		// assertThrows returns the thrown exception, so its message can be compared word for word.
		assertEquals(message, assertThrows(IOException.class, decoder::getNextFrame).getMessage());
	}

	private static byte[] resource(String name) throws IOException {
		try (InputStream inputStream = BadInputTest.class.getResourceAsStream("/" + name)) {
			return inputStream.readAllBytes();
		}
	}

	@Test
	void oggStreamOfAnotherCodec() throws IOException {
		assertRefused(new ByteArrayInputStream(resource("not-vorbis.opus")), "Stream does not contain Vorbis audio data.");
	}

	@Test
	void streamCutInsideTheHeaders() throws IOException {
		// Keeps only the first 1000 bytes of a valid stream; the expected message relies on this
		// cut falling before the headers end.
		byte[] cut = Arrays.copyOf(resource("stereo-440-523hz.ogg"), 1000);
		assertRefused(new ByteArrayInputStream(cut), "Unexpected end of stream while reading Vorbis headers.");
	}

	@Test
	void plainText() {
		byte[] text = "This is not an Ogg stream. ".repeat(20).getBytes(StandardCharsets.US_ASCII);
		assertRefused(new ByteArrayInputStream(text), "Hole detected in Ogg Vorbis data.");
	}

	@Test
	void streamWhoseReadsReturnNothing() {
		// Both read methods return 0 rather than -1, so the stream never signals its end yet
		// yields no bytes.
		InputStream empty = new InputStream() {
			@Override
			public int read() {
				return 0;
			}

			@Override
			public int read(byte[] b, int off, int len) {
				return 0;
			}
		};
		assertRefused(empty, "Buffer under-run while reading Vorbis headers.");
	}
}
