package com.bravetor.audiomockoggvorbis;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;
import com.bravetor.audiomockdecoder.AudioDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

import org.jspecify.annotations.Nullable;

/**
 * Audio decompression (Ogg Vorbis) core using the "jogg" and "jorbis" Pure Java Ogg Vorbis decoding libraries.
 */
public class OggVorbisAudioDecoder implements AudioDecoder {

	private static final int BUFFER_SIZE = 2048;

	private static final String ENCODING = "Ogg Vorbis";

	private static final int PARAM_INDEX_SAMPLE_RATE = 0;
	private static final int PARAM_INDEX_CHANNELS = 1;

	/**
	 * Output samples are 16-bit, so each sample takes two bytes per channel.
	 */
	private static final int SAMPLE_SIZE_BITS = 2 * Byte.SIZE;

	private @Nullable InputStream inputStream;
	private @Nullable AudioFormat outputFormat;

	private boolean headerDecoded;

	private final SyncState joggSyncState;
	private final StreamState joggStreamState;
	private final Page joggPage;
	private final Packet joggPacket;

	private final Info jorbisInfo;
	private final Comment jorbisComment;
	private final DspState jorbisDspState;
	private final Block jorbisBlock;

	/**
	 * Creates an instance of {@link OggVorbisAudioDecoder}.
	 */
	public OggVorbisAudioDecoder() {
		joggSyncState = new SyncState();
		joggStreamState = new StreamState();
		joggPage = new Page();
		joggPacket = new Packet();

		jorbisInfo = new Info();
		jorbisComment = new Comment();
		jorbisDspState = new DspState();
		jorbisBlock = new Block(jorbisDspState);

		joggSyncState.init();
		// Allocates the sync buffer up front so its data array exists before the first header read
		// at index 0.
		joggSyncState.buffer(BUFFER_SIZE);
	}

	@Override
	public String getName() {
		return ENCODING;
	}

	@Override
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public void setParameters(int[] params) {
		// The params array needs at least two entries: index 0 is the sample rate and index 1 is
		// the channel count.
		int sampleRate = params[PARAM_INDEX_SAMPLE_RATE];
		int channels = params[PARAM_INDEX_CHANNELS];
		// The output is signed little-endian PCM, which matches the byte order written in
		// decodePacket.
		outputFormat = new AudioFormat(sampleRate, SAMPLE_SIZE_BITS, channels, true, false);
	}

	@Override
	public AudioFormat getOutputFormat() {
		// Either setParameters or setOutputFormat must be called before this.
		assert outputFormat != null;
		return outputFormat;
	}

	@Override
	public void setOutputFormat(AudioFormat newAudioFormat) {
		this.outputFormat = newAudioFormat;
	}

	@Override
	public byte[] getNextFrame() throws IOException {
		if (!headerDecoded) {
			decodeHeader();
			// Synthesis can only start once all three header packets have filled jorbisInfo.
			jorbisDspState.synthesis_init(jorbisInfo);
			jorbisBlock.init(jorbisDspState);
			headerDecoded = true;
		}

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		decodeData(outputStream);

		return outputStream.toByteArray();
	}

	private void decodeHeader() throws IOException {
		boolean finished = false;
		final int requiredPackets = 3; // number of Vorbis header packets
		int packet = 1;
		int index = 0;

		while (!finished) {
			// setInputStream must be called first; buffer() guarantees room for BUFFER_SIZE bytes
			// at index.
			int count = inputStream.read(joggSyncState.data, index, BUFFER_SIZE);

			if (count < 0) {
				throw new IOException("Unexpected end of stream while reading Vorbis headers.");
			}

			joggSyncState.wrote(count);

			// Parse header
			int result = joggSyncState.pageout(joggPage);
			if ((result == -1) && (packet < requiredPackets)) {
				// Missing or corrupt data at this page position
				throw new IOException("Hole detected in Ogg Vorbis data.");
			} else if (result == 1) {
				if (packet == 1) {
					// We have our page
					joggStreamState.init(joggPage.serialno());
					joggStreamState.reset();
					jorbisInfo.init();
					jorbisComment.init();
				}
				if (joggStreamState.pagein(joggPage) == -1) {
					throw new IOException("Failed to read Ogg page.");
				}
				// A page can hold several header packets: take each until all three are in.
				while (!finished && (result = joggStreamState.packetout(joggPacket)) != 0) {
					if (result == -1) {
						throw new IOException("Hole detected in Ogg Vorbis data.");
					}
					if (jorbisInfo.synthesis_headerin(jorbisComment, joggPacket) < 0) {
						throw new IOException("Stream does not contain Vorbis audio data.");
					}
					if (packet == requiredPackets) {
						finished = true;
					} else {
						packet++;
					}
				}
			}

			// Get more data
			index = joggSyncState.buffer(BUFFER_SIZE);
			// A zero-byte read before all three headers arrive would otherwise loop forever.
			if (count == 0 && !finished) {
				throw new IOException("Buffer under-run while reading Vorbis headers.");
			}
		}
	}

	private int decodeData(OutputStream outputStream) throws IOException {
		int bytesWritten = 0;

		int result = joggSyncState.pageout(joggPage);
		if (result == 1) {
			// Add this page to stream state
			if (joggStreamState.pagein(joggPage) == -1) {
				throw new IOException("Failed to read Ogg page.");
			}
			// A page with granule position 0 is added to the stream state, but its packets are not
			// decoded here.
			if (joggPage.granulepos() == 0L) {
				return -1;
			}

			// Decode all available packets for this page
			do {
				// Get a packet if available
				result = joggStreamState.packetout(joggPacket);
				if (result == 1) {
					// Attempt to decode packet
					bytesWritten += decodePacket(outputStream);
				}
				// Continue until hole or end of page
			} while (result == 1);

			if (joggPage.eos() != 0) {
				return -1;
			}
		}

		// Get more data
		int index = joggSyncState.buffer(BUFFER_SIZE);
		if (index == -1) {
			return -1;
		}
		int count = inputStream.read(joggSyncState.data, index, BUFFER_SIZE);
		// At the end read() gives -1, which must not reach wrote(): it would cut the buffered pages.
		if (count < 1) {
			return -1;
		}
		joggSyncState.wrote(count);

		return bytesWritten;
	}

	private int decodePacket(OutputStream outputStream) throws IOException {
		// Handle the packet
		if (jorbisBlock.synthesis(joggPacket) == 0) {
			jorbisDspState.synthesis_blockin(jorbisBlock);
		}

		float[][][] pcmInfo = new float[1][][];
		// These hold each channel's start offset into pcmData, filled by synthesis_pcmout.
		int[] pcmIndex = new int[jorbisInfo.channels];
		int writtenBytes = 0;

		int numSamples;
		while ((numSamples = jorbisDspState.synthesis_pcmout(pcmInfo, pcmIndex)) > 0) {
			// We have some PCM data: decode it and output it
			float[][] pcmData = pcmInfo[0];

			// For example, 1024 samples × 2 channels × 2 bytes gives 4096 bytes.
			int samplesSize = numSamples * jorbisInfo.channels * (SAMPLE_SIZE_BITS / Byte.SIZE);

			byte[] samplesBuffer = new byte[samplesSize];

			int msb;
			int lsb;
			int sampleIndex = 0;
			for (int s = 0; s < numSamples; s++) {
				for (int c = 0; c < jorbisInfo.channels; c++) {
					// Decoded samples are floats scaled by 32767. Values outside [-1, 1] overflow
					// 16 bits, so 1.2 gives 39320, which is then clamped to 32767.
					int value = (int) (pcmData[c][pcmIndex[c] + s] * Short.MAX_VALUE);

					// clamp the value to 16 bits
					value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));

					// The low byte is written first, which gives little-endian order.
					lsb = value;
					msb = value >> Byte.SIZE;

					// write the 16-bit value to the stream
					samplesBuffer[sampleIndex++] = (byte) lsb;
					samplesBuffer[sampleIndex++] = (byte) msb;
				}
			}

			// write chunk of PCM data
			outputStream.write(samplesBuffer);
			outputStream.flush();

			writtenBytes += samplesSize;

			// mark chunk as read in decoder
			jorbisDspState.synthesis_read(numSamples);
		}

		return writtenBytes;
	}

}
