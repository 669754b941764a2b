import com.bravetor.audiomockdecoder.AudioDecoder;
import com.bravetor.audiomockoggvorbis.OggVorbisAudioDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Does the host program's part: decodes an Ogg Vorbis file into a WAV file.
 * Arguments: the .ogg path, the .wav path, the sample rate and the channel count.
 */
public class DecodeToWav {

	public static void main(String[] args) throws Exception {
		AudioDecoder decoder = new OggVorbisAudioDecoder();
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		try (InputStream inputStream = new FileInputStream(args[0])) {
			decoder.setInputStream(inputStream);
			decoder.setParameters(new int[] {Integer.parseInt(args[2]), Integer.parseInt(args[3])});
			boolean done = false;
			while (!done) {
				// A call can return no bytes while the next page is still incomplete.
				boolean inputUsedUp = inputStream.available() == 0;
				byte[] frame = decoder.getNextFrame();
				pcm.write(frame);
				done = inputUsedUp && frame.length == 0;
			}
		}
		AudioFormat format = decoder.getOutputFormat();
		byte[] data = pcm.toByteArray();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length / format.getFrameSize()),
				AudioFileFormat.Type.WAVE, new File(args[1]));
		System.out.println(decoder.getName() + ": " + data.length + " bytes, " + format);
	}
}
