package com.bravetor.audiomockdecoder;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

/**
 * The host's audio decompression contract; written here from its one implementor, the host program hands in the rest.
 */
public interface AudioDecoder {

	/**
	 * Returns the name of the encoding this decoder reads.
	 */
	String getName();

	/**
	 * Sets the stream the encoded audio is read from.
	 */
	void setInputStream(InputStream inputStream);

	/**
	 * Sets the decoder parameters: index 0 is the sample rate and index 1 is the channel count.
	 */
	void setParameters(int[] params);

	/**
	 * Returns the format of the PCM data returned by {@link #getNextFrame()}.
	 */
	AudioFormat getOutputFormat();

	/**
	 * Sets the format of the PCM data returned by {@link #getNextFrame()} directly.
	 */
	void setOutputFormat(AudioFormat newAudioFormat);

	/**
	 * Decodes the next part of the stream and returns its PCM data, which may be empty.
	 */
	byte[] getNextFrame() throws IOException;
}
