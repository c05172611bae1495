package com.telvinex.OSMPLicenseManager;

import android.os.Environment;

import com.telvinex.OSMPUtils.voLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility class for the DRM license manager.
 * 
 */
class DrmLicMgrUtils {
    private static final String TAG = "@@@DrmLicMgrUtils";

    /**
     * Starts non-null, so createOutputDirectory builds a timestamped directory only after reset()
     * has cleared this.
     */
    private static String OUTPUT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static boolean ERROR_LOG = false;

    /**
     * Reset internal parameter to default. After this call, the OUTPUT_DIR is set to null and error log is disabled.
     */
    public static void reset() {
        // After this, the next writeFile tries to create a new timestamped directory.
        OUTPUT_DIR = null;
        enableErrorLog(false);
    }

    /**
     * Method to set flag whether or not to enable error logging. 
     * @param enabled true for enable error logging, and false otherwise.
     */
    public static void enableErrorLog(boolean enabled) {
        ERROR_LOG = enabled;
    }
    /**
     * Formatted print hexa decimal.
     * @param data The data to be printed in hexa decimal format.
     */
    public static void printHexByteArray(byte[] data) {
        String msg = "";
        for (int i = 0; i < data.length; i++) {
            // "%2x" pads with a space, not a zero, and prints a negative byte as unsigned. For
            // example, 0x0f prints " f" and -1 prints "ff".
            msg += String.format("%2x", data[i]);
            msg += " ";
        }
        voLog.i(TAG, msg);
    }

    public static void printCharArray(char[] data) {
        String msg = "";
        for (int i = 0; i < data.length; i++) {
            msg += String.format("%c", data[i]);
            msg += " ";
        }
        voLog.i(TAG, msg);
    }

    public static char[] byteToCharArray(byte[] data) {
        String text = null;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            voLog.i(TAG, "@@@JJ byteToCharArray : " + e);
        }

        return text.toCharArray();
    }

    public static int byteToInt32(byte[] data, int index, boolean LE) {
        return byteToInt(data, index, 4, LE);
    }

    public static int byteToInt16(byte[] data, int index, boolean LE) {
        return byteToInt(data, index, 2, LE);
    }

    /**
     * Reads nbyte bytes starting at idx. With LE, data[idx] is the lowest byte. For example,
     * {0x01,0x02} gives 0x0201 with LE and 0x0102 without. Throws if idx + nbyte exceeds the array
     * length.
     */
    public static int byteToInt(byte[] data, int idx, int nbyte, boolean LE) {
        int retval = 0;
        if (LE) {
            for (int i = nbyte - 1; i >= 0; i--) {
                retval = retval | (data[idx + i] & 0xff);
                if (i > 0) {
                    retval = retval << 8;
                }
            }
        } else {
            for (int i = 0; i <= nbyte - 1; i++) {
                retval = retval | (data[idx + i] & 0xff);
                if (i < nbyte - 1) {
                    retval = retval << 8;
                }
            }
        }
        return retval;
    }

    /**
     * Get string from Input Stream
     * 
     * @param is
     *            The Input Stream.
     * @return The string result
     */
    public static String getStringFromInputStream(InputStream is) {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            // readLine drops line terminators, so lines are joined with no separator. A read error
            // is swallowed, and the text read so far is returned.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {

        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {

                }
            }
        }
        return sb.toString();
    }

    /**
     * Write file to output directory. The output directory is in external storage and has format yyyyMMdd_HHmmss
     * @param filename name of the file to write.
     * @param data String to write to file
     * @param addNewLine if true, add new line character
     * 
     */
    public static void writeFile(String filename, String data, boolean addNewLine) {
        // FileWriter replaces any existing file of that name. Failures are only logged, never
        // thrown.
        createOutputDirectory();

        try {
            File newTextFile = new File(OUTPUT_DIR + "/" + filename);
            try (FileWriter fileWriter = new FileWriter(newTextFile)) {
                fileWriter.write(data);
                if (addNewLine) {
                    fileWriter.write("\n");
                }
            }
        } catch (Exception ex) {
            voLog.i(TAG, "Failed to write file " + filename);
        }
    }

    /**
     * Convert big-endian to little endian or vice-versa
     * @param data a 32-bit word to be converted
     * @return 32-bit word in converted endian format
     */
    public static int convertEndian(int data) {
        // Reverses byte order, for example 0x11223344 becomes 0x44332211.
        return data << 24 | (data << 8) & 0x00FF0000 | (data >> 8) & 0x0000FF00 | (data >>> 24);
    }

    /**
     * Convert a 4-byte array, lowest byte first, to an integer
     * @param data a byte array to be converted
     * @return 32-bit word in converted endian format, or fail to convert will return 0
     */
    public static int convertEndian(byte[] data) {
        // Any length other than 4 returns 0.
        if (data.length != 4) {
            return 0;
        }

        // data[3] becomes the most significant byte, for example {0x44,0x33,0x22,0x11} gives
        // 0x11223344.
        int retval = data[3];
        for (int i = 2; i >= 0; i--) {
            retval = (retval << 8) + (data[i] & 0xff);
        }
        return retval;
    }

    private static void createOutputDirectory() {
        if (OUTPUT_DIR != null) {
            return;
        }

        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dateFormat.format(new Date());

        // Try to create new directory for OUTPUT_DIR
        if (new File(dir).mkdirs()) {
            OUTPUT_DIR = dir;
            voLog.i(TAG, "Set error log directory to " + dir);
        }
    }
}
