/*
 * Frames text as two 0x00 bytes, the UTF-8 payload and two 0xFF bytes, and pulls one framed
 * message back out of received input. messageToBytes builds a frame. One extractMessage reads a
 * ByteBuffer kept in write mode and compacts it afterwards. The other reads a byte array, shifts
 * the leftover bytes to the front and reports how many bytes it consumed.
 */
package org.quavilia.taxi42.passenger2.utils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;

public class BufferUtils {

    public static final byte START_PACKET_BYTE = 0x0;
    public static final byte END_PACKET_BYTE = (byte) 0xFF;
    
    /**
     * Both extractors end a frame at the first pair of 0xFF bytes, so a payload holding two 0xFF
     * bytes in a row would be cut short.
     */
    public static final byte[] START_PACKET = { START_PACKET_BYTE , START_PACKET_BYTE };
    public static final byte[] END_PACKET = { END_PACKET_BYTE , END_PACKET_BYTE };

    //Извлечь сообщение клиента из промежуточного буфера 
    public static String extractMessage(ByteBuffer buffer) throws Exception {

        byte b;
        byte prev_b = 0;
        boolean res = false;

        ((Buffer) buffer).flip();

        ByteArrayOutputStream bos;

        // The buffer is flipped just before this so received bytes can be read. The finally
        // block's compact keeps only unread bytes and returns the buffer to write mode, whether a
        // frame is found or not.
        try {
            bos = new ByteArrayOutputStream();

            while (buffer.hasRemaining()) {

                b = buffer.get();

                bos.write(b);

                // Reading stops right after the end pair, so bos holds the frame and any following
                // bytes stay unread for the next call.
                if (b == END_PACKET_BYTE && prev_b == END_PACKET_BYTE) {
                    res = true;
                    break;
                }

                prev_b = b;
            }

            if (res) {

                byte[] bytes = bos.toByteArray();

                if (bytes != null && bytes.length > 0) {

                    // Sets prev_b to a value other than 0x00, so the start pair must be two 0x00
                    // bytes inside this frame.
                    prev_b = START_PACKET_BYTE + 1;

                    for (int i = 0; i < bytes.length; i++) {

                        b = bytes[i];

                        if (b == START_PACKET_BYTE && prev_b == START_PACKET_BYTE) {

                            // For frame 00 00 41 FF FF the start pair ends at i = 1, so the
                            // payload starts at 2 and has length 5 - 2 - 2 = 1, giving "A". An
                            // empty payload fails this test. A frame without a 00 00 pair returns
                            // null, yet compact still drops its bytes.
                            if (i + 1 < bytes.length - 2) {
                                return new String(bytes, i + 1, bytes.length - 2 - (i + 1), "UTF-8");
                            } else {
                                throw new IllegalStateException("Invalid byte sequence from server: "
                                        + Arrays.toString(bytes));
                            }
                        }

                        prev_b = b;

                    }
                }

            } else {
                ((Buffer) buffer).rewind();
            }

        } finally {
            buffer.compact();
        }

        return null;
    }

    //Извлечь сообщение клиента из промежуточного буфера 
    public static int extractMessage(byte buffer[], StringBuilder command) {

        command.setLength(0);
        
        int p = 0;
        
        //Search for message end
        for (int i = 0; i < buffer.length - (END_PACKET.length - 1); i++) {
            if (buffer[i] ==  END_PACKET_BYTE) {

                boolean endPacketFound = true;
                for (int j = 1; j < END_PACKET.length; j++) {
                    if (buffer[i + j] != END_PACKET_BYTE) {
                        endPacketFound = false;
                        break;
                    }
                }

                //message end found
                if (endPacketFound) {
                    
                    // cmd runs from index 0 through the end pair; with FF FF at index 3, its
                    // length is 5.
                    byte cmd[] = new byte[i + END_PACKET.length];
                    System.arraycopy(buffer, 0, cmd, 0, cmd.length);
                    for (int k = 0; k < cmd.length; k++) {
                        buffer[k] = 0;
                    }

                    // Moves the unread bytes to the front, then zero-fills the freed tail.
                    System.arraycopy(buffer, cmd.length, buffer, 0, buffer.length - cmd.length);
                    for (int k = buffer.length - cmd.length; k < buffer.length; k++) {
                        buffer[k] = 0;
                    }
                    
                    p = cmd.length;
                    
                    try {
                        // Takes the first two bytes as the start marker without checking their
                        // values.
                        command.append(new String(cmd, START_PACKET.length, cmd.length - START_PACKET.length - END_PACKET.length, "UTF8"));
                        return p;
                    } catch (UnsupportedEncodingException e) {
                        return p;
                    }

                }
            }
        }
        
        // Returns 0 when no end pair is found; the builder is empty and the array is left
        // untouched.
        return p;
    }

    /**
     * "A" becomes 00 00 41 FF FF; if encoding throws, the error is printed and null is returned.
     */
    public static byte[] messageToBytes(String message) {

        byte[] resp = null;

        try {
            byte[] r = message.getBytes("UTF-8");

            resp = new byte[START_PACKET.length + END_PACKET.length + r.length];
            for (int i = 0; i < START_PACKET.length; i++) {
                resp[i] = START_PACKET[i];
            }
            
            for (int i = 0; i < r.length; i++) {
                resp[START_PACKET.length + i] = r[i];
            }
            
              for (int i = 0; i < END_PACKET.length; i++) {
                resp[START_PACKET.length + i + r.length] = END_PACKET[i];
            }
              
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return resp;
    }

    /**
     * Prints a sample number formatted with a comma decimal separator; no other shown code calls
     * this method.
     */
    public static void main(String[] args) throws Exception {
      
        
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator(',');
        
        NumberFormat nf = new DecimalFormat("####.##", dfs);
        
        System.out.println(nf.format(0L));
    }
}
