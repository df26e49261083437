/*
 * Checks that FontManager.enumerateFonts maps each font file in its searched folders to the font's
 * full name. It falls back to the file name when the font cannot be read, skips non-font files and
 * tolerates a missing folder.
 */
package com.example.android.displayingbitmaps.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;

public class FontManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mapsEachFontFileToItsFullNameOrElseItsFileName() throws Exception {
        File fonts = folder.newFolder("fonts");
        File transistor = new File(fonts, "transist.ttf");
        Files.copy(new File("src/main/assets/fonts/transist.ttf").toPath(), transistor.toPath());
        File broken = new File(fonts, "Broken.otf");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // Sixty-four zero bytes: a file with a font extension whose content is no valid font.
            out.write(new byte[64]);
        }
        new File(fonts, "readme.txt").createNewFile();
        String[] deviceFolders = FontManager.FONT_DIRS;
        // FONT_DIRS is static, so it is swapped for the test folders and restored in finally for
        // later tests.
        FontManager.FONT_DIRS = new String[]{fonts.getPath(), new File(fonts, "missing").getPath()};
        try {
            HashMap<String, String> found = FontManager.enumerateFonts();
            assertEquals(2, found.size());
            assertEquals("DejaVu Sans", found.get(transistor.getAbsolutePath()));
            assertEquals("Broken.otf", found.get(broken.getAbsolutePath()));
        } finally {
            FontManager.FONT_DIRS = deviceFolders;
        }
    }
}
