// Build step run by maven-antrun-plugin in generate-sources (see pom.xml).
// Maven puts no AAR on a class path, so this unpacks each AAR of the support library, puts its
// classes.jar into target/classes (main) or target/test-aar-classes (test, which surefire adds to
// its class path without scanning it for tests), and runs Debian's aapt on
// the app's resources together with the libraries' res/ to make R for the app and each library.
// It also writes the test_config.properties that Robolectric reads.
// Arguments: project folder, main AARs, test AARs (each a path-separated list).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        // The base path is made absolute so every path passed to aapt and written into the
        // properties file works whatever the working directory is.
        Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
        List<String> resArgs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        // n runs across both passes, so a test AAR never reuses a main AAR's folder: two main AARs
        // take aar/0 and aar/1, and the first test AAR takes aar/2.
        int n = 0;
        // Pass 1 reads the main list in args[1] into target/classes, and pass 2 reads the test
        // list in args[2] into target/test-aar-classes.
        for (int pass = 1; pass <= 2; pass++) {
            Path classes = target.resolve(pass == 1 ? "classes" : "test-aar-classes");
            for (String aar : args[pass].split(File.pathSeparator)) {
                // Splitting an empty argument gives one empty entry, so skipping empty entries
                // lets a list hold no AAR at all.
                if (aar.isEmpty()) continue;
                // a folder a number: two AARs may share a file name
                Path dir = target.resolve("aar").resolve(Integer.toString(n++));
                unzip(Paths.get(aar), dir);
                Path jar = dir.resolve("classes.jar");
                if (Files.exists(jar)) unzip(jar, classes);
                // Test AARs add only classes; their resources and packages stay out of the aapt
                // run.
                if (pass == 2) continue;
                Path res = dir.resolve("res");
                // A res folder that holds only empty subfolders is not passed to aapt.
                if (Files.isDirectory(res) && Files.walk(res).anyMatch(Files::isRegularFile)) {
                    resArgs.add("-S");
                    resArgs.add(res.toString());
                }
                Path rtxt = dir.resolve("R.txt");
                // Only a library with a non-empty R.txt has its manifest package added to
                // --extra-packages, which makes aapt write an R class in that package too; a
                // manifest without a package attribute adds nothing.
                if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                    String manifest = new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), "UTF-8");
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    if (m.find()) packages.add(m.group(1));
                }
            }
        }
        Path gen = target.resolve("generated-sources/aapt");
        Files.createDirectories(gen);
        Files.createDirectories(target.resolve("tmp"));
        // -m puts R under package folders inside -J, and --auto-add-overlay lets the library -S
        // folders add resources the app's own res lacks; the app's res comes first, so aapt
        // prefers its values.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--extra-packages", String.join(":", packages),
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        cmd.addAll(resArgs);
        cmd.addAll(Arrays.asList("-A", base.resolve("src/main/assets").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO shows aapt's output in the build log, and a non-zero exit stops the build
        // before the properties file is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, Arrays.asList(
                "android_resource_apk=" + target.resolve("resources.ap_"),
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml"),
                "android_merged_assets=" + base.resolve("src/main/assets"),
                "android_custom_package=com.belvotor.lagufatinshidqialubislengkap"));
    }

    /**
     * Existing files are replaced, so a class in a later jar overwrites one of the same name
     * unpacked earlier; parent folders are made for each file because an archive need not list its
     * folders as entries.
     */
    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
