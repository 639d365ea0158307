/*
 * Writes log lines to an on-screen text view and, when logWriter is set, also to a print writer
 * with a timestamp. Every path goes through log, which formats the text, posts a LogAppendTask to
 * the UI thread, and then writes and flushes the file copy on the calling thread. logHex and
 * logHexString split hex output into lines of 16 bytes before logging.
 */
package app.terminal;

import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.obvario.bletest.MainActivity;

import common.LogAppendTask;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class represents a log writer that writes log information into a text view.
 */
public final class LogWriter {

    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    public final MainActivity activity;
    public final TextView logView;
    /**
     * Optional file sink; null means screen only, and close sets it back to null so later log
     * calls skip the file.
     */
    public PrintWriter logWriter;

    /**
     * Constructor to create a log writer class with a text view.
     *
     * @param activity Main activity.
     * @param logView  Text view.
     */
    public LogWriter(MainActivity activity, TextView logView) {
        if (logView == null) {
            throw new IllegalArgumentException("Text view must not be null");
        }

        this.activity = activity;
        this.logView = logView;
        // Lets the text view scroll once appended lines grow past its height.
        this.logView.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Closes the log writer.
     */
    public void close() {
        if (logWriter != null) {
            logWriter.close();
            logWriter = null;
        }
    }

    /**
     * Writes the byte array in hexadecimal format to the text view.
     *
     * @param data Byte array data buffer.
     */
    public void logHex(byte[] data) {
        if (data != null) {
            int len = data.length;
            // Three characters per byte: two digits plus a separator.
            StringBuilder hexString = new StringBuilder(len * 3);

            for (int i = 0; i < len; i++) {
                int dataByte = 0xFF & data[i];

                // Every 16th byte starts a new line: the previous line is logged and no leading
                // space is added, so 20 bytes print as one line of 16 and one of 4.
                if ((i % 16) == 0) {
                    if (hexString.length() > 0) {
                        log(hexString.toString());
                        hexString.setLength(0);
                    }
                } else {
                    hexString.append(" ");
                }

                // The byte was masked to 0 to 255 above, so the shift yields the high nibble
                // without sign bits.
                hexString.append(HEX_DIGITS[dataByte >>> 4]);
                hexString.append(HEX_DIGITS[dataByte & 0x0F]);
            }

            if (hexString.length() > 0) {
                log(hexString.toString());
            }
        }
    }

    /**
     * Writes the hex string in hexadecimal format to the text view.
     *
     * @param hexString Hex string.
     */
    public void logHexString(String hexString) {
        if (hexString != null) {
            StringBuilder buffer = new StringBuilder();
            int len = 0;
            boolean oddByte = true;

            for (int i = 0; i < hexString.length(); i++) {
                char ch = hexString.charAt(i);

                // Only hex digits and X or x are kept; other characters are dropped. A space goes
                // before every odd character after the first, which groups pairs, and 32
                // characters make a full line, so "0011223344" logs as "00 11 22 33 44".
                if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f') || (ch == 'X') || (ch == 'x')) {
                    if (oddByte && len != 0) {
                        buffer.append(" ");
                    }

                    buffer.append(ch);
                    len++;
                    oddByte = !oddByte;

                    // Resetting len also resets the space rule; after 32 characters oddByte is
                    // already back to true, so the next line starts a fresh pair.
                    if (len >= 32) {
                        log(buffer.toString());
                        buffer.setLength(0);
                        len = 0;
                    }
                }
            }

            if (len > 0) {
                log(buffer.toString());
            }
        }
    }

    /**
     * Writes a log entry.
     *
     * @param format Entry format.
     * @param args   Optional arguments.
     */
    public void log(String format, Object... args) {
        // Text goes through String.format with Locale.US, so a literal % in format must be written
        // as %%.
        String text = String.format(Locale.US, format, args);
        activity.runOnUiThread(new LogAppendTask(this, text, 3));

        if (logWriter != null) {
            // The timestamp is day-month-year with 24-hour time; each line is flushed at once so
            // it is written out before the next call.
            DateFormat simpleDateFormat = new SimpleDateFormat("[dd-MM-yyyy HH:mm:ss]: ", Locale.US);
            Date date = new Date();

            logWriter.println(simpleDateFormat.format(date) + text);
            logWriter.flush();
        }
    }
}
