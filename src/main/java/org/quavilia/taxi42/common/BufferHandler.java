/*
 * Frames UTF-8 text between a two-byte 0x00 start marker and a two-byte 0xFF end marker, and pulls
 * one framed payload out of a receive buffer. stringToBytes builds a frame, and
 * extractParamsFromBuffer reverses it. The extractor scans only the first markerOffset bytes,
 * copies out the payload of the first frame it finds, and slides the filled bytes after that frame
 * down over it.
 */
package org.quavilia.taxi42.common;

public class BufferHandler {

	public static final byte BEGIN_PACKET_BYTE = 0x00;
	public static final byte END_PACKET_BYTE = (byte) 0xFF;
	public static final byte[] BEGIN_PACKET = new byte[] { BEGIN_PACKET_BYTE, BEGIN_PACKET_BYTE };
	public static final byte[] END_PACKET = new byte[] { END_PACKET_BYTE, END_PACKET_BYTE };

	/**
	 * markerOffset is the count of valid bytes in buffer, and null comes back when either marker
	 * is missing. Example: 00 00 41 FF FF 42 with markerOffset 6 gives begin 0, end 3, payload
	 * {41}, and byte 42 moves to index 0; the bytes after the moved ones keep their old values.
	 */
	public static byte[] extractParamsFromBuffer(byte[] buffer, int markerOffset) {
		byte[] buf = null;
		int begin = 0, end = 0;
		boolean beginFound = false, endFound = false;
		for (int i = 0; i <= markerOffset - BEGIN_PACKET.length; i++) {
			beginFound = false;
			for (int j = 0; j < BEGIN_PACKET.length; j++) {
				if (buffer[i + j] == BEGIN_PACKET[j])
					beginFound = true;
				else
					beginFound = false;
				if (!beginFound)
					break;
			}
			if (beginFound) {
				begin = i;
				break;
			}
		}
		if (beginFound) {
			for (int i = begin; i <= markerOffset - END_PACKET.length; i++) {
				endFound = false;
				for (int j = 0; j < END_PACKET.length; j++) {
					if (buffer[i + j] == END_PACKET[j])
						endFound = true;
					else
						endFound = false;
					if (!endFound)
						break;
				}
				if (endFound) {
					end = i;
					break;
				}
			}
		}
		if (beginFound && endFound) {
			// Payload length is end minus begin minus the start marker, so the empty frame 00 00
			// FF FF yields a zero-length array, not null.
			buf = new byte[end - (BEGIN_PACKET.length + begin)];
			System.arraycopy(buffer, BEGIN_PACKET.length + begin, buf, 0, buf.length);
			// shift the bytes following the extracted packet to where the packet began
			for (int i = end + END_PACKET.length, c = 0; i < markerOffset; ++i, ++c) {
				buffer[begin + c] = buffer[i];
			}
		}
		return buf;
	}

	/**
	 * The result is four bytes longer than the UTF-8 encoding; a null source throws inside the
	 * try, is printed, and yields null.
	 */
	public static byte[] stringToBytes(String source) {
		byte[] r, resp = null;
		try {
			r = source.getBytes("UTF-8");
			int i;
			resp = new byte[r.length + BEGIN_PACKET.length + END_PACKET.length];
			for (i = 0; i < BEGIN_PACKET.length; ++i)
				resp[i] = BEGIN_PACKET[i];
			for (i = 0; i < r.length; ++i)
				resp[BEGIN_PACKET.length + i] = r[i];
			for (i = 0; i < END_PACKET.length; ++i)
				resp[BEGIN_PACKET.length + i + r.length] = END_PACKET[i];
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}

}
