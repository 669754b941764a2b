package com.bravetor.audiomockoggvorbis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravetor.audiomockdecoder.AudioDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/**
 * Tests {@link OggVorbisAudioDecoder} through {@link AudioDecoder}, as the host uses it.
 */
class OggVorbisAudioDecoderTest {

	/**
	 * Pulls frames as the host does, until a call that began with the input used up returns no bytes.
	 */
	private static byte[] decode(String resource, int sampleRate, int channels) throws IOException {
		AudioDecoder decoder = new OggVorbisAudioDecoder();
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		try (InputStream inputStream = OggVorbisAudioDecoderTest.class.getResourceAsStream("/" + resource)) {
			decoder.setInputStream(inputStream);
			decoder.setParameters(new int[] {sampleRate, channels});
			boolean done = false;
			while (!done) {
				boolean inputUsedUp = inputStream.available() == 0;
				byte[] frame = decoder.getNextFrame();
				pcm.write(frame);
				done = inputUsedUp && frame.length == 0;
			}
		}
		return pcm.toByteArray();
	}

	@Test
	void decodesWholeStereoStreamWithEachChannelsTone() throws IOException {
		// 4 s at 8000 Hz: 440 Hz on the left, 523 Hz on the right.
		byte[] pcm = decode("stereo-440-523hz.ogg", 8000, 2);
		int frames = pcm.length / 4;
		assertTrue(frames >= 4 * 8000 && frames < 4 * 8000 + 2048, "frames: " + frames);

		int[] signChanges = new int[2];
		short[] previous = new short[2];
		for (int i = 0; i < pcm.length; i += 2) {
			int channel = (i / 2) % 2;
			short sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
			if ((sample < 0) != (previous[channel] < 0)) {
				signChanges[channel]++;
			}
			previous[channel] = sample;
		}
		// Two sign changes a cycle over 4 s.
		assertEquals(3520, signChanges[0], 3520 * 0.02);
		assertEquals(4184, signChanges[1], 4184 * 0.02);
	}

	@Test
	void decodesShortClipWhoseAudioPageFollowsSharedHeaderPage() throws IOException {
		// 3 s at 22050 Hz mono, in one audio page after the comment and setup headers share a page.
		int samples = decode("mono-22050hz.ogg", 22050, 1).length / 2;
		assertTrue(samples >= 3 * 22050 && samples < 3 * 22050 + 2048, "samples: " + samples);
	}

	@Test
	void describesItselfWithTheFormatMadeFromItsParameters() {
		AudioDecoder decoder = new OggVorbisAudioDecoder();
		decoder.setParameters(new int[] {22050, 1});
		assertEquals("Ogg Vorbis", decoder.getName());
		assertEquals("PCM_SIGNED 22050.0 Hz, 16 bit, mono, 2 bytes/frame, little-endian",
				decoder.getOutputFormat().toString());
	}
}
