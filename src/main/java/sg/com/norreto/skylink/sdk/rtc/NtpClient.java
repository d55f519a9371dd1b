/*
 * Queries an NTP server once over UDP and works out the current wall-clock time from its reply.
 * requestTime sends a 48-byte client packet and reads back the originate, receive and transmit
 * timestamps through readNtpTimestamp and readUnsignedInt. On success it stores the corrected
 * time, the elapsedRealtime at which that time held, and the round-trip time, which the getters
 * then return.
 */
package sg.com.norreto.skylink.sdk.rtc;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

final class NtpClient {
    private long ntpTime;
    private long ntpTimeReference;
    private long roundTripTime;

    /**
     * Reads four bytes big-endian as an unsigned 32-bit value; each branch undoes sign extension,
     * so byte -1 counts as 255 and bytes FF 00 00 00 give 4278190080 instead of a negative number.
     */
    private static long readUnsignedInt(byte[] bytes, int offset) {
        long b0 = bytes[offset];
        if((b0 & 128L) == 128L) {
            b0 = 128L + (b0 & 127L);
        }

        long b1 = bytes[offset + 1];
        if((b1 & 128L) == 128L) {
            b1 = 128L + (b1 & 127L);
        }

        long b2 = bytes[offset + 2];
        if((b2 & 128L) == 128L) {
            b2 = 128L + (b2 & 127L);
        }

        long b3 = bytes[offset + 3];
        if((b3 & 128L) == 128L) {
            b3 = 128L + (b3 & 127L);
        }

        return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
    }

    /**
     * Seconds count from 1900, so the 1900-to-1970 offset is removed; the 32-bit fraction is
     * scaled by 1000/2^32, e.g. fraction 2147483648 adds 500 ms.
     */
    private static long readNtpTimestamp(byte[] bytes, int offset) {
        long seconds = readUnsignedInt(bytes, offset);
        long fraction = NtpClient.readUnsignedInt(bytes, offset + 4);
        return (seconds - 2208988800L) * 1000L + fraction * 1000L / 4294967296L;
    }

    public final long getNtpTime() {
        return ntpTime;
    }

    public final long getNtpTimeReference() {
        return ntpTimeReference;
    }

    public final long getRoundTripTime() {
        return roundTripTime;
    }

    public final boolean requestTime(final String ntpServerHost, final int timeoutInMillis) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutInMillis);
            InetAddress address = InetAddress.getByName(ntpServerHost);
            // The same array is the request and the receive buffer, so the reply overwrites what
            // was sent; byte 0 is set to 27, which in the NTP header means version 3, client mode.
            byte[] buffer = new byte[48];

            // Request packet
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);

            // Construct request
            buffer[0] = 27;
            long timeBeforeRequest = System.currentTimeMillis();
            long elapsedRealtimeBeforeRequest = SystemClock.elapsedRealtime();

            // Write the transmit timestamp (offset 40)
            long secs = timeBeforeRequest / 1000L;
            long seconds = secs + 2208988800L;
            buffer[40] = (byte) (seconds >> 24);
            buffer[41] = (byte) (seconds >> 16);
            buffer[42] = (byte) (seconds >> 8);
            buffer[43] = (byte) (seconds >> 0);

            // Turns the millisecond remainder into an NTP fraction, e.g. 250 ms gives 1073741824;
            // the lowest byte is then filled randomly.
            long f = (timeBeforeRequest - secs * 1000L) * 4294967296L / 1000L;
            buffer[44] = (byte) (f >> 24);
            buffer[45] = (byte) (f >> 16);
            buffer[46] = (byte) (f >> 8);
            buffer[47] = (byte) (int) (Math.random() * 255.0D);

            // Send the NTP client request
            socket.send(request);
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);

            // Receive server response
            socket.receive(response);
            long elapsedRealtimeAfterResponse = SystemClock.elapsedRealtime();
            // Arrival time is advanced by the monotonic clock, so a wall-clock change during the
            // exchange does not skew it.
            long timeAfterResponse = timeBeforeRequest + (elapsedRealtimeAfterResponse - elapsedRealtimeBeforeRequest);

            long originateTime = readNtpTimestamp(buffer, 24);
            long receiveTime = readNtpTimestamp(buffer, 32);
            long transmitTime = readNtpTimestamp(buffer, 40);

            // ((receive - originate) + (transmit - arrival)) / 2; e.g. 1000, 1510, 1512, 1030 give
            // (510 + 482) / 2 = 496, so ntpTime is 1526.
            long clockOffset = (receiveTime - originateTime + (transmitTime - timeAfterResponse)) / 2L;
            ntpTime = timeAfterResponse + clockOffset;
            ntpTimeReference = elapsedRealtimeAfterResponse;
            // Removes the server's hold time: the same example gives 30 - 2 = 28 ms.
            roundTripTime = elapsedRealtimeAfterResponse - elapsedRealtimeBeforeRequest - (transmitTime - receiveTime);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

}
