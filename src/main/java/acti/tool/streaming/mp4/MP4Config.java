package acti.tool.streaming.mp4;

import android.util.Base64;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * H.264 parameters of a recorded MP4: the profile-level-id as six hex digits and the first SPS and
 * PPS in Base64 (no line wraps), read from the avcC box inside moov.
 */
public class MP4Config {

	private String profileLevel;
	private String b64SPS;
	private String b64PPS;

	public MP4Config(String profileLevel, String b64SPS, String b64PPS) {
		this.profileLevel = profileLevel;
		this.b64SPS = b64SPS;
		this.b64PPS = b64PPS;
	}

	/**
	 * @throws IOException if the file can't be read or holds no avcC box
	 */
	public MP4Config(String path) throws IOException {
		RandomAccessFile file = new RandomAccessFile(path, "r");
		try {
			byte[] moov = null;
			long pos = 0, length = file.length();
			// Walks the top-level boxes; mdat is skipped without reading it.
			while (moov == null && pos + 8 <= length) {
				file.seek(pos);
				long size = file.readInt() & 0xffffffffL;
				int type = file.readInt();
				int header = 8;
				if (size == 1) {
					size = file.readLong();
					header = 16;
				} else if (size == 0) {
					size = length - pos;
				}
				if (size < header)
					break;
				if (type == 0x6d6f6f76) { // "moov"
					moov = new byte[(int) (size - header)];
					file.readFully(moov);
				}
				pos += size;
			}
			if (moov == null || !parse(moov))
				throw new IOException("No avcC box in " + path);
		} finally {
			file.close();
		}
	}

	/**
	 * avcC: version, profile, compatibility, level, length size, SPS count, then each SPS with a
	 * 16-bit length, the PPS count and each PPS the same way. Only the first of each is kept.
	 */
	private boolean parse(byte[] b) {
		for (int i = 0; i + 4 <= b.length; i++) {
			if (b[i] != 'a' || b[i + 1] != 'v' || b[i + 2] != 'c' || b[i + 3] != 'C')
				continue;
			int p = i + 4;
			if (p + 8 > b.length || (b[p + 5] & 0x1f) == 0)
				return false;
			profileLevel = String.format("%02x%02x%02x", b[p + 1] & 0xff, b[p + 2] & 0xff, b[p + 3] & 0xff);
			p += 6;
			int spsLength = ((b[p] & 0xff) << 8) | (b[p + 1] & 0xff);
			p += 2;
			if (p + spsLength + 3 > b.length)
				return false;
			b64SPS = Base64.encodeToString(b, p, spsLength, Base64.NO_WRAP);
			p += spsLength;
			if (b[p] == 0)
				return false;
			int ppsLength = ((b[p + 1] & 0xff) << 8) | (b[p + 2] & 0xff);
			p += 3;
			if (p + ppsLength > b.length)
				return false;
			b64PPS = Base64.encodeToString(b, p, ppsLength, Base64.NO_WRAP);
			return true;
		}
		return false;
	}

	public String getProfileLevel() {
		return profileLevel;
	}

	public String getB64SPS() {
		return b64SPS;
	}

	public String getB64PPS() {
		return b64PPS;
	}
}
