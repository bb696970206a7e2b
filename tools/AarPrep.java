/*
 * Prepares Android library archives for a JVM build using only the JDK and the aapt tool. main
 * reads each .aar file in name order. It copies the classes from its jars into one output folder
 * and extracts its resources into a folder of their own. It also records the archive's manifest
 * package when the archive ships a non-empty R.txt. Every extracted resource folder is appended to
 * one aapt command after the app's own resources. The Robolectric config file is written only
 * after that command exits with status 0.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step (JDK only): unpacks each AAR in target/aar-files (classes.jar and libs/*.jar into
 * target/classes, res/ into target/aar-res), runs aapt once over the app's and the libraries'
 * resources (R classes and the resource apk), and writes Robolectric's test_config.properties.
 * Usage: java tools/AarPrep.java PROJECT_DIR
 */
public class AarPrep {
    public static void main(String[] args) throws Exception {
        // The project folder is required; with no argument, args[0] throws
        // ArrayIndexOutOfBoundsException.
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path resRoot = target.resolve("aar-res");
        // In the aapt command, -f overwrites earlier output, -m puts the R sources in package
        // folders, and --auto-add-overlay lets later -S folders add resources the earlier ones
        // lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", base.resolve("src/main/res").toString()));
        Set<String> packages = new TreeSet<>();
        // The folder must exist: listFiles returns null when it does not, and the sort would then
        // throw NullPointerException.
        File[] aars = target.resolve("aar-files").toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // listFiles gives no fixed order, so sorting by name keeps both the -S order and which
        // archive's class file is copied last the same from run to run.
        Arrays.sort(aars);
        for (File aar : aars) {
            // replace removes every ".aar" in the name, so "core-1.0.aar" gives the folder
            // "core-1.0".
            String name = aar.getName().replace(".aar", "");
            Path res = resRoot.resolve(name).resolve("res");
            boolean hasRes = false;
            String pkg = null;
            String rTxt = "";
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // All jars unpack into the same classes folder, so a class present in two
                    // archives ends up as the copy from the later archive by name.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unzipJar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/")) {
                        // Stripping the leading "res/" maps "res/layout/a.xml" to "layout/a.xml"
                        // under this archive's own res folder.
                        Path out = res.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Every values folder counts here, values-v21 too. In those XML files,
                        // `<id name="x"/>` is rewritten as `<item type="id" name="x"/>`.
                        if (n.startsWith("res/values") && n.endsWith(".xml")) {
                            data = new String(data, "UTF-8")
                                    .replaceAll("<id name=", "<item type=\"id\" name=")
                                    .getBytes("UTF-8");
                        }
                        Files.write(out, data);
                        // Folder entries were skipped above, so an archive whose res holds no
                        // files adds no -S argument.
                        hasRes = true;
                    } else if (n.equals("AndroidManifest.xml")) {
                        // A regex over the raw manifest text, not an XML parse, so the first
                        // package="..." anywhere in the file wins.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                                .matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        // Trimming makes an R.txt with only whitespace count as empty.
                        rTxt = new String(zip.getInputStream(e).readAllBytes(), "UTF-8").trim();
                    }
                }
            }
            if (hasRes) {
                cmd.add("-S");
                cmd.add(res.toString());
            }
            // A package is listed only when it has both a manifest package and a non-empty R.txt.
            // The TreeSet sorts the packages and keeps one entry when two archives share a
            // package.
            if (pkg != null && !rTxt.isEmpty()) packages.add(pkg);
        }
        Path rDir = Files.createDirectories(target.resolve("generated-sources/r"));
        Path apk = Files.createDirectories(target.resolve("android")).resolve("resources.ap_");
        cmd.addAll(List.of("-J", rDir.toString(), "-F", apk.toString()));
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            // The packages are joined with colons, for example "a.b:c.d", so aapt also writes an R
            // class for each library package.
            cmd.add(String.join(":", packages));
        }
        // inheritIO sends aapt's output to this console. A non-zero exit stops the run before the
        // config below is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Robolectric looks up com/android/tools/test_config.properties on the test classpath, and
        // its keys name the manifest, the resource apk and the package of the R class.
        Path config = Files.createDirectories(target.resolve("generated-test-resources/config/com/android/tools"));
        Files.writeString(config.resolve("test_config.properties"),
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_resource_apk=" + apk + "\n"
                        + "android_custom_package=ir.lantara.app\n");
    }

    private static void unzipJar(InputStream in, Path dest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // META-INF entries are skipped, so the manifests and signature files of different
                // jars are not copied over one another.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path out = dest.resolve(e.getName()).normalize();
                Files.createDirectories(out.getParent());
                // Copying from the ZipInputStream reads only the current entry, because the stream
                // ends at that entry's end until getNextEntry is called.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
