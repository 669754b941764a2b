package com.bravetor.audiomockoggvorbis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bravetor.audiomockdecoder.AudioDecoder;

import org.junit.jupiter.api.Test;

/**
 * Tests {@link OggVorbisAudioDecoder} through {@link AudioDecoder}, as the host uses it.
 */
class OggVorbisAudioDecoderTest {

	@Test
	void describesItselfWithTheFormatMadeFromItsParameters() {
		AudioDecoder decoder = new OggVorbisAudioDecoder();
		decoder.setParameters(new int[] {22050, 1});
		assertEquals("Ogg Vorbis", decoder.getName());
		assertEquals("PCM_SIGNED 22050.0 Hz, 16 bit, mono, 2 bytes/frame, little-endian",
				decoder.getOutputFormat().toString());
	}
}
