/*
 * Java side of a native ffmpeg and ffprobe binding loaded in the static block. runFfmpeg and
 * runFfprobe prepend the tool name as argv[0], delete the file at the static outputPath, redirect
 * native standard output into it around the native call, and then close the redirect. getProgress,
 * readLastLines and parseIniFile read that same file, so outputPath is state shared by every
 * instance and static helper, and setOutputPath has to be called before a run whose output is to
 * be read elsewhere. The Replacements variants tokenise a command string and substitute SOURCE and
 * TARGET placeholders before delegating.
 */
package com.mivoro;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.TreeMap;

public class FFmpeg {
    private static String outputPath;

    private static native void closeSTDOUT();

    private native boolean ffprobe(String[] strArr);

    private native boolean run(String[] strArr);

    private static native boolean redirectSTDOUT(String[] strArr);

    private native boolean pause();

    private native boolean cont();

    private native boolean cancel();

    static {
        try {
            // An UnsatisfiedLinkError from any of the three loads makes the catch retry only the
            // last two libraries; a failure in that retry escapes the static block.
            System.loadLibrary("gnustl_shared");
            System.loadLibrary("ffmpeg");
            System.loadLibrary("ffmpeg_interface");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            System.loadLibrary("ffmpeg");
            System.loadLibrary("ffmpeg_interface");
        } catch (ExceptionInInitializerError e2) {
            e2.printStackTrace();
        }
        // Default output file, used until setOutputPath is called.
        outputPath = "/tmp/render_progress.txt";
    }

    public static void setOutputPath(String path) {
        outputPath = path;
        // Deleting the file here means getProgress on the new path reports 0.0 until a run writes
        // to it.
        deleteProgressFile();
    }

    public static void deleteProgressFile() {
        File file = new File(outputPath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Walks backwards one byte at a time from the last byte, counting line breaks and stopping
     * once max of them are found, then reverses the collected bytes. For the bytes a, newline, b,
     * newline with max 1, the final newline is not counted, the one before b reaches the limit,
     * and b plus newline is returned. An empty file gives an empty string and an I/O error gives
     * null. Each byte becomes one char, so multi-byte UTF-8 text is not decoded.
     */
    public static String readLastLines(File file, int max) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            long fileLength = raf.length() - 1;
            StringBuilder sb = new StringBuilder();
            int size = 0;
            for (long filePointer = fileLength; filePointer != -1; filePointer--) {
                raf.seek(filePointer);
                byte readByte = raf.readByte();
                // A line break at the very end of the file does not count as a line
                if (readByte == 10 ? filePointer < fileLength : readByte == 13 && filePointer < fileLength - 1) {
                    size++;
                }
                if (size >= max) {
                    break;
                }
                sb.append((char) readByte);
            }
            String lastLine = sb.reverse().toString();
            Log.e("FFMpeg", "LAST_LINE : " + lastLine);
            return lastLine;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e3) {
                }
            }
        }
        return null;
    }

    /**
     * Expects the last line to split on space-colon-space into exactly three parts and returns the
     * middle part as a number, so frame : 42.5 : done gives 42.5. A missing file, an empty line or
     * any other part count gives 0.0, while a non-numeric middle part throws NumberFormatException
     * to the caller.
     */
    public static double getProgress() {
        String last;
        File file = new File(outputPath);
        if (file.exists() && (last = readLastLines(file, 1)) != null && !last.isEmpty()) {
            String[] progressLines = last.split(" : ");
            if (progressLines.length == 3) {
                return Double.valueOf(progressLines[1].trim()).doubleValue();
            }
        }
        return 0.0d;
    }

    public void resumeProcess() {
        cont();
    }

    public void pauseProcess() {
        pause();
    }

    public void cancelProcess() {
        cancel();
    }

    /**
     * Reads outputPath as INI-style text into keys built from section name, section counter, a
     * colon and the key. A line starting with an opening bracket opens a section unless its second
     * character is a slash, and the name drops the first and last characters. Lines with an equals
     * sign after position 0 become entries, so with STREAM as the first section, index=0 is stored
     * as STREAM1:index mapped to 0. Lines before any section use an empty name and counter 0, and
     * the counter keeps repeated section names apart. An IOException returns what was read so far.
     */
    public TreeMap<String, String> parseIniFile() {
        TreeMap<String, String> map = new TreeMap<>();
        File file = new File(outputPath);
        try {
            FileInputStream fis = new FileInputStream(file);
            Scanner sc = new Scanner(fis);
            String section = "";
            int cnt = 0;
            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                if (line.indexOf(91) == 0) {
                    if (line.charAt(1) != '/') {
                        section = line.substring(1, line.length() - 1);
                        cnt++;
                    }
                } else {
                    int pos = line.indexOf(61);
                    if (pos > 0) {
                        map.put(section + cnt + ":" + line.substring(0, pos), line.substring(pos + 1));
                    }
                }
            }
            fis.close();
        } catch (IOException e) {
        }
        return map;
    }

    public boolean runFfmpegWithReplacements(String command, final String replaceSource, final String replaceTarget) {
        // Splitting on single spaces yields empty tokens for repeated spaces, which are dropped; a
        // path containing spaces therefore has to arrive through the replacement values, which are
        // inserted after the split.
        String[] args = command.split(" ");
        List<String> list = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].isEmpty()) {
                list.add(args[i]);
            }
        }
        String[] args2 = list.toArray(new String[0]);
        for (int i2 = 0; i2 < args2.length; i2++) {
            String append = "";
            // A token starting with SOURCE or TARGET becomes the replacement value plus whatever
            // follows the six-letter placeholder, so TARGET.mp4 becomes replaceTarget followed by
            // .mp4.
            if (args2[i2].startsWith("SOURCE")) {
                if (args2[i2].length() > 6) {
                    append = args2[i2].substring(6);
                }
                args2[i2] = replaceSource + append;
            }
            // This test runs on the token as already rewritten by the SOURCE step above.
            if (args2[i2].startsWith("TARGET")) {
                if (args2[i2].length() > 6) {
                    append = args2[i2].substring(6);
                }
                args2[i2] = replaceTarget + append;
            }
        }
        return runFfmpeg(args2);
    }

    public boolean runFfprobe(String[] command) {
        String[] command2 = new String[(command.length + 1)];
        command2[0] = "ffprobe";
        System.arraycopy(command, 0, command2, 1, command.length);
        File f = new File(outputPath);
        if (f.exists()) {
            f.delete();
        }
        // The redirect is in place before the native call, so all of the call's output goes to
        // the file. The native call returns only with its result.
        FFmpeg.redirectSTDOUT(new String[]{FFmpeg.outputPath});
        boolean r = ffprobe(command2);
        closeSTDOUT();
        try {
            // The half-second pause comes after the redirect is closed and before returning; an
            // interrupt only cuts it short.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        return r;
    }

    /**
     * Same tokenising and placeholder rules as runFfmpegWithReplacements, ending in runFfprobe
     * instead.
     */
    public boolean runFfprobeWithReplacements(String command, final String replaceSource, final String replaceTarget) {
        String[] args = command.split(" ");
        List<String> list = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].isEmpty()) {
                list.add(args[i]);
            }
        }
        String[] args2 = list.toArray(new String[0]);
        for (int i2 = 0; i2 < args2.length; i2++) {
            String append = "";
            if (args2[i2].startsWith("SOURCE")) {
                if (args2[i2].length() > 6) {
                    append = args2[i2].substring(6);
                }
                args2[i2] = replaceSource + append;
            }
            if (args2[i2].startsWith("TARGET")) {
                if (args2[i2].length() > 6) {
                    append = args2[i2].substring(6);
                }
                args2[i2] = replaceTarget + append;
            }
        }
        return runFfprobe(args2);
    }

    public boolean runFfmpeg(String[] command) {
        String[] command2 = new String[(command.length + 1)];
        command2[0] = "ffmpeg";
        System.arraycopy(command, 0, command2, 1, command.length);
        File f = new File(outputPath);
        if (f.exists()) {
            f.delete();
        }
        // The previous output file was deleted just above, so whatever the file holds afterwards
        // comes from this run.
        FFmpeg.redirectSTDOUT(new String[]{FFmpeg.outputPath});
        boolean r = run(command2);
        closeSTDOUT();
        return r;
    }
}
