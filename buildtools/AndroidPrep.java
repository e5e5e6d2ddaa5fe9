// Build-time helper run by maven-antrun-plugin: unpacks the AARs (jetifying the old support-library
// ones), runs Debian's aapt once for R.java and the resource apk, and writes Robolectric's test config.
// Arguments: <project dir> <target dir> <framework-res.apk>
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AndroidPrep {
    /**
     * Each step feeds the next: the main AARs give aapt its resource dirs and extra packages, aapt
     * writes resources.ap_, and the test config then points Robolectric at that apk and the
     * project manifest.
     */
    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]), target = Paths.get(args[1]);
        String frameworkRes = args[2];
        List<String> resDirs = new ArrayList<>();
        // A TreeSet drops duplicate package names and keeps them sorted, so the --extra-packages
        // list is the same on every run.
        Set<String> packages = new TreeSet<>();
        for (File aar : sorted(target.resolve("aars/main"))) {
            // Classes, resources and the manifest package are all read from the jetified copy when
            // one is made; the original file still names the res directory.
            File in = needsJetifier(aar) ? jetify(aar, target.resolve("aars/jetified").toFile()) : aar;
            // For example "core.aar" gives the res directory aar-res/core.
            String name = aar.getName().replaceAll("\\.aar$", "");
            Path res = target.resolve("aar-res").resolve(name);
            // Only an AAR with at least one file under res/ adds a -S directory and a package, so
            // an AAR holding only classes gets no R class of its own.
            if (unpack(in, target.resolve("classes"), res)) {
                resDirs.add(res.toString());
                packages.add(manifestPackage(in));
            }
        }
        // Test AARs are unpacked with no res directory, so only their classes reach test-classes
        // and aapt never sees their resources or packages.
        for (File aar : sorted(target.resolve("aars/test"))) unpack(aar, target.resolve("test-classes"), null);

        Path rOut = target.resolve("generated-sources/r");
        Files.createDirectories(rOut);
        String manifest = project.resolve("src/main/AndroidManifest.xml").toString();
        String apk = target.resolve("resources.ap_").toString();
        // -m makes package directories under the -J output. --auto-add-overlay lets a later -S
        // directory add resources that earlier ones lack. The project's res is listed first, then
        // the AARs in sorted file-name order.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest, "-S", project.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        // --extra-packages makes aapt write an R.java for each library package as well, with the
        // same ids as the app's R.
        cmd.addAll(Arrays.asList("-I", frameworkRes, "-J", rOut.toString(), "-F", apk,
                "--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's output to the build log; a non-zero exit stops the build here,
        // before the config is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Robolectric looks for test_config.properties under com/android/tools on the test
        // classpath.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, ("android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=com.norlarix.myapps.droidwallet\n").getBytes(StandardCharsets.UTF_8));
    }

    static List<File> sorted(Path dir) {
        // listFiles returns null for a missing directory, which becomes an empty list.
        File[] files = dir.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        // Sorting by path fixes the unpack order, which decides which copy of a class is kept, and
        // the order of the -S arguments.
        Collections.sort(list);
        return list;
    }

    /** True when the AAR's classes use android.support and never androidx. */
    static boolean needsJetifier(File aar) throws IOException {
        // With no classes.jar the method returns false, so resource-only AARs are never jetified.
        boolean support = false;
        try (ZipFile zip = new ZipFile(aar)) {
            ZipEntry e = zip.getEntry("classes.jar");
            if (e == null) return false;
            try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                    // ISO-8859-1 maps each byte to one char, so class names inside the binary
                    // class files can be searched as plain text.
                    String text = new String(jar.readAllBytes(), StandardCharsets.ISO_8859_1);
                    // One androidx reference anywhere ends the scan at once: the AAR is treated as
                    // already migrated.
                    if (text.contains("androidx/")) return false;
                    support |= text.contains("android/support/");
                }
            }
        }
        return support;
    }

    static File jetify(File aar, File outDir) {
        outDir.mkdirs();
        File out = new File(outDir, aar.getName());
        // Uses Jetifier's default mapping configuration.
        Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        processor.transform2(Collections.singleton(new FileMapping(aar, out)), true, false);
        return out;
    }

    /** Unpacks classes.jar and libs/*.jar into classesDir, res/ into resDir; true when it has resources. */
    static boolean unpack(File aar, Path classesDir, Path resDir) throws IOException {
        boolean hasRes = false;
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                // Only .class entries are copied, keeping their package path, from classes.jar and
                // from any jar under libs/.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            if (c.isDirectory() || !c.getName().endsWith(".class")) continue;
                            Path dest = classesDir.resolve(c.getName());
                            Files.createDirectories(dest.getParent());
                            // Reading from the ZipInputStream copies just the current entry, since
                            // the stream ends at that entry's end; a class already there from an
                            // earlier AAR is overwritten.
                            Files.copy(jar, dest, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } else if (resDir != null && n.startsWith("res/") && !e.isDirectory()) {
                    hasRes = true;
                    // substring(4) drops the "res/" prefix, so "res/values/values.xml" lands at
                    // resDir/values/values.xml.
                    Path dest = resDir.resolve(n.substring(4));
                    Files.createDirectories(dest.getParent());
                    byte[] bytes = zip.getInputStream(e).readAllBytes();
                    // This covers every qualified values folder too, such as values-v21.
                    if (n.startsWith("res/values")) {
                        // aapt v1 takes no <id name="x"/> in values files.
                        String text = new String(bytes, StandardCharsets.UTF_8)
                                .replaceAll("<id name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                        bytes = text.getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(dest, bytes);
                }
            }
        }
        return hasRes;
    }

    static String manifestPackage(File aar) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            String text = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(),
                    StandardCharsets.UTF_8);
            // The first package attribute found in the manifest is taken.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text);
            if (!m.find()) throw new IllegalStateException("no package in " + aar);
            return m.group(1);
        }
    }
}
