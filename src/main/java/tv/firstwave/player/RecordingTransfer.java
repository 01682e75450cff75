/*
 * Streams an input into a recording file in chunks of 350 transport packets, after first checking
 * that the opening bytes look like MPEG-TS. The caller's Control decides when to stop and reports
 * free storage. Running below the reserve, or reaching the per-file limit, ends the copy with
 * SpaceException. A start that is not TS ends it with FormatException before anything is written.
 */
package tv.firstwave.player;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies a live MPEG-TS stream into a recording file within the space and size limits. */
final class RecordingTransfer {
    static final int PACKET = 188;
    /**
     * RESERVE keeps 256 MiB of storage free; LIMIT caps one file at 4 GiB.
     */
    static final long RESERVE = 256L * 1024L * 1024L, LIMIT = 4L * 1024L * 1024L * 1024L;

    interface Control { boolean stopped(); long freeBytes(); }

    /** The stream is not direct MPEG-TS, e.g. an HLS playlist. */
    static final class FormatException extends IOException { }

    /** Storage fell below the reserve or the file reached the size limit. */
    static final class SpaceException extends IOException { }

    private RecordingTransfer() { }

    /** Returns when the control stops the copy or the stream ends. */
    static void copy(InputStream input, OutputStream output, Control control) throws IOException {
        byte[] buffer = new byte[PACKET * 350];
        // The head is checked before anything is written: every full packet in it must start with
        // the sync byte, which an HLS playlist ("#EXTM3U") or an HTML error page never does.
        int head = 0;
        // Collects up to 7 packets (1316 bytes). A short read simply continues, while the end of
        // the stream or a stop ends the head early.
        while (head < PACKET * 7 && !control.stopped()) {
            int read = input.read(buffer, head, PACKET * 7 - head);
            if (read < 0) break;
            head += read;
        }
        // An empty stream, or a stop before any bytes arrive, returns without writing or throwing.
        if (head == 0) return;
        for (int offset = 0; offset < head; offset += PACKET)
            if (buffer[offset] != 0x47) throw new FormatException();
        long written = 0, checked = 0;
        int count = head;
        while (count >= 0) {
            if (count > 0) {
                // Clamping to LIMIT - written cuts the write that reaches the limit to fit
                // exactly, before SpaceException is thrown.
                int part = (int) Math.min(count, LIMIT - written);
                output.write(buffer, 0, part);
                written += part;
                if (written >= LIMIT) throw new SpaceException();
                // Free space is asked about every 8 MB rather than on every read.
                if (written - checked >= 8L * 1024L * 1024L) {
                    checked = written;
                    if (control.freeBytes() < RESERVE) throw new SpaceException();
                }
            }
            if (control.stopped()) return;
            // A read of 0 goes round the loop again; -1 ends the outer while, and the method
            // returns normally.
            count = input.read(buffer);
        }
    }
}
