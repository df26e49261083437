/*
 * Each AAR in target/aars is opened as a zip. Its jars are unpacked into target/classes, and its
 * res folder and manifest are copied under target/aar/<name>. The res folders and manifest package
 * names gathered on the way feed one aapt run, which must succeed before the properties file is
 * written. Relative paths such as src/main/res resolve against the working directory, so the
 * program has to be started from the module root.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step (JDK only, run by exec-maven-plugin): unpacks every AAR that maven-dependency-plugin
 * copied into target/aars (classes into target/classes, resources aside), links the app's and the
 * AARs' resources with aapt into R sources and target/resources.ap_, and writes the
 * test_config.properties through which Robolectric finds them.
 */
public class Prepare {
    public static void main(String[] args) throws Exception {
        // args[0] is the target folder. It is made absolute so every path written to the
        // properties file is absolute too.
        Path target = Path.of(args[0]).toAbsolutePath();
        Path classes = Files.createDirectories(target.resolve("classes"));
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>(List.of("com.talvevo.video"));
        // listFiles returns null when the folder is missing, and the loop then sees no AARs, so
        // aapt runs over the app's own resources only.
        File[] aars = target.resolve("aars").toFile().listFiles((d, n) -> n.endsWith(".aar"));
        for (File aar : aars == null ? new File[0] : aars) {
            Path out = target.resolve("aar").resolve(aar.getName().replace(".aar", ""));
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String name = e.getName();
                    if (e.isDirectory()) continue;
                    // Jars from all AARs land in one classes folder, so a class found in two of
                    // them keeps whichever copy is written last.
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (name.startsWith("res/") || name.equals("AndroidManifest.xml")) {
                        Path dst = out.resolve(name);
                        Files.createDirectories(dst.getParent());
                        Files.copy(zip.getInputStream(e), dst, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res").toString());
            Path manifest = out.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                // Takes the first package attribute, e.g. package="com.a.b" adds com.a.b. A
                // manifest without one adds nothing.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) packages.add(m.group(1));
            }
        }
        Path rDir = Files.createDirectories(target.resolve("generated-sources/r"));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", "src/main/res"));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        // Packages are joined with colons, e.g. com.talvevo.video:com.a.b, so aapt also writes an
        // R class for each library package.
        cmd.addAll(List.of("-A", "src/main/assets", "--extra-packages", String.join(":", packages),
                "-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output to the build log. waitFor blocks until aapt exits, and a
        // non-zero code stops the build with the full command in the message.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + cmd);

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "android_merged_manifest=" + Path.of("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_assets=" + Path.of("src/main/assets").toAbsolutePath() + "\n");
    }

    /**
     * Writes each jar entry under dir at its entry path, dropping META-INF entries and
     * module-info.class. Files.copy reads only up to the end of the current entry, and closing the
     * ZipInputStream also closes the stream taken from the AAR.
     */
    private static void unjar(InputStream in, Path dir) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory() || name.startsWith("META-INF/") || name.endsWith("module-info.class")) continue;
                Path dst = dir.resolve(name);
                Files.createDirectories(dst.getParent());
                Files.copy(jar, dst, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
