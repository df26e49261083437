/*
 * Scans fixed system font folders and, for each TrueType or OpenType file, reads the full font
 * name straight from the file's bytes. enumerateFonts drives the scan and calls readFullName once
 * per file. readFullName returns null on any read failure, and the caller then uses the file name
 * instead.
 */
package com.example.android.displayingbitmaps.ui;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Finds the fonts installed on the device.
 */
public class FontManager {
    static String[] FONT_DIRS = {"/system/fonts", "/system/font", "/data/fonts"};

    private FontManager() {
    }

    /**
     * Maps each .ttf/.otf file in the font folders to the font's full name, read from the file's
     * name table, or to its file name where the table gives none.
     */
    public static HashMap<String, String> enumerateFonts() {
        HashMap<String, String> fonts = new HashMap<>();
        for (String dir : FONT_DIRS) {
            File[] files = new File(dir).listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                String name = file.getName().toLowerCase();
                if (name.endsWith(".ttf") || name.endsWith(".otf")) {
                    String fullName = readFullName(file);
                    // Keyed by absolute path, so the same file name in two folders gives two
                    // entries. The extension test ignores case.
                    fonts.put(file.getAbsolutePath(), fullName != null ? fullName : file.getName());
                }
            }
        }
        return fonts;
    }

    /**
     * The full font name (name id 4) of a TrueType/OpenType file, preferring the Windows
     * (UTF-16) record; null if there is none.
     */
    static String readFullName(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // The table count is the 16-bit value at byte 4. Table records are 16 bytes each and
            // start at byte 12.
            in.seek(4);
            int numTables = in.readUnsignedShort();
            long nameOffset = -1;
            for (int i = 0; i < numTables; i++) {
                in.seek(12 + 16L * i);
                byte[] tag = new byte[4];
                in.readFully(tag);
                if ("name".equals(new String(tag, StandardCharsets.US_ASCII))) {
                    in.skipBytes(4);
                    // Skips the 4-byte checksum and reads the offset as an unsigned 32-bit value.
                    nameOffset = in.readInt() & 0xffffffffL;
                    break;
                }
            }
            if (nameOffset < 0) {
                return null;
            }
            in.seek(nameOffset + 2);
            int count = in.readUnsignedShort();
            // Name table layout: count at +2, string storage offset at +4, then 12-byte records
            // from +6.
            long stringBase = nameOffset + in.readUnsignedShort();
            String macName = null;
            for (int i = 0; i < count; i++) {
                in.seek(nameOffset + 6 + 12L * i);
                int platformId = in.readUnsignedShort();
                in.skipBytes(4);
                int nameId = in.readUnsignedShort();
                int length = in.readUnsignedShort();
                int offset = in.readUnsignedShort();
                // Only full-name records (id 4) on platform 3 or 1 pass. A platform 3 string
                // returns at once, and a platform 1 string is kept as a fallback.
                if (nameId != 4 || (platformId != 3 && platformId != 1)) {
                    continue;
                }
                byte[] bytes = new byte[length];
                in.seek(stringBase + offset);
                in.readFully(bytes);
                if (platformId == 3) {
                    return new String(bytes, StandardCharsets.UTF_16BE);
                }
                macName = new String(bytes, StandardCharsets.ISO_8859_1);
            }
            return macName;
        } catch (IOException e) {
            return null;
        }
    }
}
