/*
 * Uses the same framing as BufferHandler, a 0x00 0x00 start and a 0xFF 0xFF end around UTF-8 text,
 * but extraction expects the frame at index 0 and consumes it from the buffer in place.
 * messageToBytes builds a frame. extractMessage finds the first end marker, decodes the text
 * between the markers into the caller's StringBuffer and returns how many bytes it used. main only
 * prints a formatted zero with a comma decimal separator.
 */
package org.quavilia.taxi42.common;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class BufferUtils {

		public static final byte END_PACKET_BYTE = (byte) 0xFF;
		public static final byte START_PACKET_BYTE = 0x00;
		public static final byte[] START_PACKET = new byte[] { START_PACKET_BYTE, START_PACKET_BYTE };
		public static final byte[] END_PACKET = new byte[] {  END_PACKET_BYTE, END_PACKET_BYTE };
	
	/**
	 * Expects a packet to start at index 0. It cuts through the first pair of 0xFF bytes, and
	 * decodes the bytes in between as UTF-8. Returns the bytes consumed, or 0 with command left
	 * empty.
	 */
	public static int extractMessage(byte[] buffer, StringBuffer command) {
		command.setLength(0);
		int pos = 0;
		// Stopping one byte early keeps buffer[i+1] in range; the start marker is never checked,
		// only skipped when decoding.
		for (int i=0; i< buffer.length - (END_PACKET.length - 1); ++i ) {
			if ( buffer[i] == END_PACKET_BYTE ) {
				boolean endPacketFound = true;
				for (int j=1; j< END_PACKET.length; ++j) {
					if ( buffer[i+j] != END_PACKET_BYTE ) {
						endPacketFound = false;
						break;
					}
				}
				if ( endPacketFound ) {
					byte[] cmd = new byte[i + END_PACKET.length];
					System.arraycopy(buffer, 0, cmd, 0, cmd.length);
					for (int k=0; k<cmd.length; ++k)
						buffer[k] = START_PACKET_BYTE;
					// move the rest of the buffer to its start and clear the tail
					System.arraycopy(buffer, cmd.length, buffer, 0, buffer.length - cmd.length);
					// Example: a 10-byte buffer holding 00 00 41 FF FF and five more bytes gives
					// cmd length 5. Those five bytes move to index 0, indices 5 to 9 become 0x00,
					// and the call returns 5 with command "A".
					for (int k=buffer.length - cmd.length; k<buffer.length; ++k)
						buffer[k] = START_PACKET_BYTE;
					pos = cmd.length;
					try {
						// The frame is already removed from the buffer, so even if the charset is
						// rejected the frame length is returned and command stays empty.
						command.append(new String(cmd, START_PACKET.length, cmd.length - START_PACKET.length - END_PACKET.length, "UTF8"));
						return pos;
					} catch (UnsupportedEncodingException e) {
						return pos;
					}
				}
			}
		}
		
		// Reached when no end marker is present; the buffer is left untouched.
		return pos;
	}

	public static byte[] messageToBytes(String message) {
		byte[] r, resp = null;
		try {
			r = message.getBytes("UTF-8");
			int i;
			resp = new byte[r.length + START_PACKET.length + END_PACKET.length];
			for (i = 0; i < START_PACKET.length; ++i)
				resp[i] = START_PACKET[i];
			for (i = 0; i < r.length; ++i)
				resp[START_PACKET.length + i] = r[i];
			for (i = 0; i < END_PACKET.length; ++i)
				resp[START_PACKET.length + i + r.length] = END_PACKET[i];
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resp;
	}
	
	public static void main(String [] args) throws Exception {
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator(',');
		NumberFormat nf = new DecimalFormat("####.##",dfs);
		System.out.println(nf.format(0l));
		
	}
	
	
}
