/*
 * The Android part of the Maven build (run by exec-maven-plugin with the JDK's source launcher, before compiling):
 *  1. puts each AAR's classes.jar and libs/*.jar on the class paths (main AARs into target/classes,
 *     test-only AARs into target/test-classes), once per AAR;
 *  2. merges the library manifests into the app's manifest;
 *  3. runs Debian's aapt over src/main/res and the AARs' res, with the ids of the hand-kept R.java pinned
 *     through a generated public.xml, and checks afterwards that every pinned id came out as R.java says;
 *  4. writes and compiles one R class per library package, with the ids aapt gave;
 *  5. writes Robolectric's test_config.properties.
 * Usage: java tools/Build.java BASEDIR
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class Build {
    static final String APP_PACKAGE = "com.sellavel.app";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Assigned once at the top of main. Every other method resolves its paths against these, so
     * none of them may run before main sets them. Under work (target/android) live the unpacked
     * AARs, caches and stamp files that let a rerun skip finished steps.
     */
    static Path base, target, work;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        work = target.resolve("android");
        Files.createDirectories(work);
        // Both lists are sorted by path, so the order of AARs is the same on every run. That order
        // fixes the manifest merge order, the -S order and which asset copy wins.
        List<Path> mainAars = aars("main"), testAars = aars("test");
        for (Path aar : mainAars) unpack(aar, target.resolve("classes"));
        for (Path aar : testAars) unpack(aar, target.resolve("test-classes"));
        // Main AARs come before test AARs in this list. A test AAR's asset with the same relative
        // path therefore overwrites a main one, and in the manifest the first library to declare a
        // component keeps it.
        List<Path> all = new ArrayList<>(mainAars);
        all.addAll(testAars);
        Path manifest = mergeManifests(all);
        Set<String> frameworkAttrs = frameworkAttrs();
        List<Path> resDirs = new ArrayList<>();
        for (Path aar : all) {
            // unpack already extracted the AAR's res folder here. An AAR without one adds no -S
            // directory.
            Path res = work.resolve("aar").resolve(name(aar)).resolve("res");
            if (Files.isDirectory(res)) resDirs.add(fixLibraryRes(aar, res, frameworkAttrs));
        }
        // The pinning public.xml has to exist before aapt runs, because it reaches aapt only as
        // one of the -S resource directories.
        Path publicRes = writePublicXml();
        Path assets = mergeAssets(all);
        Path apk = work.resolve("resources.ap_");
        Path symbols = work.resolve("symbols");
        Path scratch = work.resolve("scratch-r");
        Files.createDirectories(symbols);
        Files.createDirectories(scratch);
        // --auto-add-overlay lets a later -S directory add resources that earlier ones lack. -m
        // with -J puts aapt's own R.java output in the scratch directory instead of under src.
        // --output-text-symbols writes the R.txt that the id check and the library R classes read.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-S", base.resolve("src/main/res").toString(),
                "-S", publicRes.toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        cmd.addAll(List.of("-A", assets.toString(), "-F", apk.toString(), "-m", "-J", scratch.toString(),
                "--output-text-symbols", symbols.toString()));
        // Throws on a nonzero exit, so no later step reads a stale R.txt.
        run(cmd);
        Map<String, String> ids = readSymbols(symbols.resolve("R.txt"));
        checkPinnedIds(ids);
        // Each library's own R.txt decides only which fields its R class gets. Every value comes
        // from the merged ids, so library code sees the same numbers as the packaged resources.
        writeLibraryRClasses(all, symbols.resolve("R.txt"), ids);
        writeTestConfig(manifest, apk, assets);
    }

    static List<Path> aars(String kind) throws IOException {
        // The result holds only the .aar files directly inside target/aars/KIND. A missing
        // directory gives an empty list, not an error.
        Path dir = target.resolve("aars").resolve(kind);
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static String name(Path aar) {
        String n = aar.getFileName().toString();
        // Drops the last four characters, the ".aar" that aars() filtered on. For example,
        // "lib.aar" becomes "lib".
        return n.substring(0, n.length() - 4);
    }

    /** Extracts the AAR whole under target/android/aar/NAME and its jars' classes into classesDir, once. */
    static void unpack(Path aar, Path classesDir) throws IOException {
        Path dir = work.resolve("aar").resolve(name(aar));
        // The stamp is named after the classes directory, for example ".done-classes" or
        // ".done-test-classes". An AAR listed as both main and test is therefore copied into both
        // directories.
        Path stamp = dir.resolve(".done-" + classesDir.getFileName());
        // The stamp is created only at the very end, so a run that fails partway redoes the whole
        // AAR next time.
        if (Files.exists(stamp)) return;
        Files.createDirectories(dir);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory()) continue;
                Path out = dir.resolve(e.getName()).normalize();
                // Skips any entry whose normalized path would land outside the AAR's directory,
                // such as "../x".
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The jars are classes.jar plus the .jar files directly in libs/; Files.list does not
        // descend into subfolders.
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // Signature files, the jar manifest and module-info.class are left out. Every
                    // other entry, resources included, goes flat into the shared classes
                    // directory, and a later jar overwrites an earlier jar's entry of the same
                    // name.
                    if (e.isDirectory() || n.matches("META-INF/[^/]*\\.(SF|RSA|DSA)") || n.equals("META-INF/MANIFEST.MF")
                            || n.endsWith("module-info.class")) continue;
                    Path out = classesDir.resolve(n).normalize();
                    if (!out.startsWith(classesDir)) continue;
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        Files.createFile(stamp);
    }

    // ── Manifest ──────────────────────────────────────────────────────────────────────────────────

    static final Set<String> AAPT1_UNKNOWN = Set.of("dataExtractionRules", "enableOnBackInvokedCallback");

    static Path mergeManifests(List<Path> aars) throws Exception {
        // The app manifest is the base document. From each library, in list order, come the
        // uses-permission elements not yet present, keyed by android:name. Each <application>
        // child is matched on key(): an unmatched child is appended whole, and a matched one gains
        // only those of the library child's children whose key it lacks. Library elements marked
        // tools:node="remove" are skipped.
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        DocumentBuilder db = f.newDocumentBuilder();
        Document app = db.parse(base.resolve("src/main/AndroidManifest.xml").toFile());
        Element root = app.getDocumentElement();
        // The app manifest must contain an <application> element. Otherwise item(0) is null and
        // the children() call below fails.
        Element application = (Element) root.getElementsByTagName("application").item(0);
        Set<String> permissions = new HashSet<>();
        for (Element e : children(root, "uses-permission")) permissions.add(e.getAttributeNS(ANDROID_NS, "name"));
        Map<String, Element> components = new HashMap<>();
        // Keys look like "activity|com.example.Main". Elements without android:name share the key
        // "tag|", so only one of them per tag stays in the map.
        for (Element e : children(application, null)) components.put(key(e), e);
        for (Path aar : aars) {
            Path m = work.resolve("aar").resolve(name(aar)).resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            Document lib = db.parse(m.toFile());
            for (Element e : children(lib.getDocumentElement(), "uses-permission")) {
                // add returns false for a name already seen, in the app or an earlier library, so
                // each permission is inserted once.
                if (removed(e) || !permissions.add(e.getAttributeNS(ANDROID_NS, "name"))) continue;
                // Inserted before <application> so the imported permissions come ahead of it in
                // document order.
                root.insertBefore(app.importNode(e, true), application);
            }
            NodeList apps = lib.getDocumentElement().getElementsByTagName("application");
            // A library manifest without <application> contributes permissions only.
            if (apps.getLength() == 0) continue;
            for (Element e : children((Element) apps.item(0), null)) {
                if (removed(e)) continue;
                Element existing = components.get(key(e));
                if (existing == null) {
                    Element copy = (Element) app.importNode(e, true);
                    application.appendChild(copy);
                    components.put(key(e), copy);
                } else {
                    // The merge goes one level deep. Intent filters carry no android:name and all
                    // share the key "intent-filter|", so a library's intent filters are added only
                    // when the existing element has none.
                    Set<String> have = new HashSet<>();
                    for (Element c : children(existing, null)) have.add(key(c));
                    for (Element c : children(e, null)) {
                        if (!removed(c) && have.add(key(c))) existing.appendChild(app.importNode(c, true));
                    }
                }
            }
        }
        // Runs after the merge, so tools: attributes and unsupported android: attributes are also
        // stripped from the imported library elements.
        clean(root);
        StringWriter out = new StringWriter();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(app), new StreamResult(out));
        Path merged = work.resolve("manifest/AndroidManifest.xml");
        Files.createDirectories(merged.getParent());
        // The placeholder is replaced as plain text across the whole serialized document, in
        // attribute values and text alike.
        Files.writeString(merged, out.toString().replace("${applicationId}", APP_PACKAGE));
        return merged;
    }

    static boolean removed(Element e) {
        // The first test matches the literal qualified name "tools:node". The second matches by
        // namespace URI, whatever prefix the library used.
        return e.getAttribute("tools:node").equals("remove") || e.getAttributeNS("http://schemas.android.com/tools", "node").equals("remove");
    }

    /** Drops tools: attributes and the android: attributes that aapt v1 does not know. */
    static void clean(Element e) {
        // The loop runs backwards because the attribute map is live: removing item i shifts the
        // later indices down. The xmlns:tools declaration itself is removed too. The method then
        // recurses into each child element.
        NamedNodeMap attrs = e.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            boolean tools = "http://schemas.android.com/tools".equals(a.getNamespaceURI())
                    || (a.getName().startsWith("xmlns:") && a.getValue().equals("http://schemas.android.com/tools"));
            if (tools || (ANDROID_NS.equals(a.getNamespaceURI()) && AAPT1_UNKNOWN.contains(a.getLocalName()))) {
                e.removeAttributeNode(a);
            }
        }
        for (Element c : children(e, null)) clean(c);
    }

    static String key(Element e) {
        return e.getTagName() + "|" + e.getAttributeNS(ANDROID_NS, "name");
    }

    static List<Element> children(Element parent, String tag) {
        // Only direct element children are collected; a null tag accepts every tag. The list is a
        // snapshot, so callers can append to or remove from the DOM while looping over it.
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) out.add((Element) n);
        }
        return out;
    }

    // ── Resources ─────────────────────────────────────────────────────────────────────────────────

    static Set<String> frameworkAttrs() throws Exception {
        // Cached as a sorted file of names, one per line. The file is written only when missing,
        // so deleting it is the only way to refresh it after framework-res.apk changes.
        Path cache = work.resolve("framework-attrs.txt");
        if (!Files.exists(cache)) {
            String dump = output(List.of("aapt", "dump", "resources", FRAMEWORK));
            // Collects NAME from dump lines of the form "spec resource 0x01... android:attr/NAME",
            // meaning attributes in the framework's 0x01 package.
            Matcher m = Pattern.compile("spec resource 0x01[0-9a-f]+ android:attr/(\\w+)").matcher(dump);
            Set<String> names = new TreeSet<>();
            while (m.find()) names.add(m.group(1));
            Files.write(cache, names);
        }
        return new HashSet<>(Files.readAllLines(cache));
    }

    /**
     * aapt v1 reads neither {@code <id name="x"/>} nor android: attributes newer than its framework-res;
     * a fixed copy of the library's res is written once and used instead.
     */
    static Path fixLibraryRes(Path aar, Path res, Set<String> frameworkAttrs) throws IOException {
        Path fixed = res.resolveSibling("res-aapt1");
        // The stamp is written only after every file is rewritten, so an interrupted run rebuilds
        // the whole copy next time.
        if (Files.exists(res.resolveSibling(".res-aapt1.done"))) return fixed;
        Pattern androidName = Pattern.compile("android:(\\w+)");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Resolving the relative path as a string keeps the subfolder layout, for example
                // values-v21/values.xml under res-aapt1.
                Path out = fixed.resolve(res.relativize(p).toString());
                Files.createDirectories(out.getParent());
                // Files that are not XML are copied unchanged.
                if (!p.toString().endsWith(".xml")) {
                    Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
                    continue;
                }
                String xml = Files.readString(p, StandardCharsets.UTF_8);
                xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                Matcher m = androidName.matcher(xml);
                // Any "android:NAME" anywhere in the text counts, including attribute values and
                // style item names. Names are gathered into a set first, so each unknown name is
                // stripped once.
                Set<String> unknown = new HashSet<>();
                while (m.find()) if (!frameworkAttrs.contains(m.group(1))) unknown.add(m.group(1));
                for (String u : unknown) {
                    String q = Pattern.quote("android:" + u);
                    // For an unknown name such as "android:foo", four things are dropped: the
                    // <attr> declarations, <item name="android:foo"> style entries, even across
                    // lines, and attributes written as android:foo="...".
                    xml = xml.replaceAll("<attr name=\"" + q + "\"\\s*/>", "")
                            .replaceAll("<attr name=\"" + q + "\"[^>]*>.*?</attr>", "")
                            .replaceAll("(?s)<item name=\"" + q + "\"[^>]*>.*?</item>", "")
                            .replaceAll("\\s" + q + "=\"[^\"]*\"", "");
                }
                Files.writeString(out, xml, StandardCharsets.UTF_8);
            }
        }
        Files.createFile(res.resolveSibling(".res-aapt1.done"));
        return fixed;
    }

    static Path mergeAssets(List<Path> aars) throws IOException {
        // Sources are copied in order: src/main/assets, then each AAR's assets in list order. A
        // file at the same relative path is overwritten by the later source, so libraries override
        // the app. The output directory is always created, so aapt's -A gets an existing folder
        // even when nothing is copied.
        Path out = work.resolve("assets");
        List<Path> sources = new ArrayList<>();
        sources.add(base.resolve("src/main/assets"));
        for (Path aar : aars) sources.add(work.resolve("aar").resolve(name(aar)).resolve("assets"));
        Files.createDirectories(out);
        for (Path src : sources) {
            if (!Files.isDirectory(src)) continue;
            try (Stream<Path> s = Files.walk(src)) {
                for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    Path dest = out.resolve(src.relativize(p).toString());
                    Files.createDirectories(dest.getParent());
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return out;
    }

    /** R.java's fields by type: name → id. */
    static Map<String, Map<String, Integer>> appR() throws IOException {
        // Each nested class must close with a brace indented exactly four spaces. Only fields
        // written as "public static int NAME = DECIMAL;" are read; any other form is absent from
        // the map.
        String src = Files.readString(base.resolve("src/main/java/com/sellavel/app/R.java"));
        Map<String, Map<String, Integer>> out = new TreeMap<>();
        Matcher type = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(src);
        while (type.find()) {
            Map<String, Integer> fields = new TreeMap<>();
            Matcher f = Pattern.compile("public static int (\\w+) = (\\d+);").matcher(type.group(2));
            while (f.find()) fields.put(f.group(1), Integer.parseInt(f.group(2)));
            out.put(type.group(1), fields);
        }
        return out;
    }

    /** Names src/main/res defines, by type (as R names them: dots become underscores). */
    static Map<String, Map<String, String>> definedResources() throws Exception {
        // The type is the folder name before the first dash, so "drawable-hdpi" gives "drawable"
        // and "values-night" gives "values". Every entry in res must be a directory, and every
        // file in a values folder must parse as XML.
        Map<String, Map<String, String>> out = new HashMap<>();
        Path res = base.resolve("src/main/res");
        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        try (Stream<Path> dirs = Files.list(res)) {
            for (Path dir : dirs.collect(Collectors.toList())) {
                String type = dir.getFileName().toString().split("-")[0];
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path file : files.collect(Collectors.toList())) {
                        String fn = file.getFileName().toString();
                        if (!type.equals("values")) {
                            // A file resource is named up to its first dot, so "icon.9.png" gives
                            // "icon".
                            String n = fn.substring(0, fn.indexOf('.'));
                            out.computeIfAbsent(type, k -> new HashMap<>()).put(n, n);
                            continue;
                        }
                        for (Element e : children(db.parse(file.toFile()).getDocumentElement(), null)) {
                            String t = e.getTagName();
                            // Only top-level elements count. <item type="x"> counts as type x, and
                            // "string-array" or "integer-array" counts as "array".
                            // "declare-styleable" keeps its tag, so it never matches R's
                            // "styleable" class, and styleable fields are neither pinned nor
                            // checked.
                            if (t.equals("item")) t = e.getAttribute("type");
                            if (t.endsWith("-array")) t = "array";
                            String n = e.getAttribute("name");
                            // The key is the R field name and the value is the name aapt expects:
                            // style "Theme.App" is stored under "Theme_App".
                            out.computeIfAbsent(t, k -> new HashMap<>()).put(n.replace('.', '_'), n);
                        }
                    }
                }
            }
        }
        return out;
    }

    static Path writePublicXml() throws Exception {
        // Rewritten on every run. Only fields of R.java whose resource src/main/res still defines
        // get an entry, so aapt is never asked to pin a missing resource.
        Map<String, Map<String, String>> defined = definedResources();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, Map<String, Integer>> type : appR().entrySet()) {
            Map<String, String> names = defined.getOrDefault(type.getKey(), Map.of());
            for (Map.Entry<String, Integer> f : type.getValue().entrySet()) {
                String resName = names.get(f.getKey());
                if (resName == null) continue;
                // The id is printed as eight hex digits, so R.java's 2131755008 becomes
                // id="0x7f100000". The name is the original dotted one.
                xml.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type.getKey(), resName, f.getValue()));
            }
        }
        xml.append("</resources>\n");
        Path dir = work.resolve("public-res");
        Files.createDirectories(dir.resolve("values"));
        Files.writeString(dir.resolve("values/public.xml"), xml);
        return dir;
    }

    /** aapt's R.txt: "type name" → value ("0x7f12001b" or "{ 0x..., ... }"). */
    static Map<String, String> readSymbols(Path rTxt) throws IOException {
        // A line such as "int string app_name 0x7f100000" gives the key "string app_name". The
        // limit of 4 keeps an array value like "{ 0x1, 0x2 }", which contains spaces, whole in the
        // last part. Lines with fewer parts are ignored, and a repeated key keeps its last value.
        Map<String, String> out = new HashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) out.put(p[1] + " " + p[2], p[3]);
        }
        return out;
    }

    static void checkPinnedIds(Map<String, String> ids) throws Exception {
        // Checks exactly the fields that writePublicXml pinned. Every mismatch is collected before
        // throwing, with lines like "string.app_name R.java=2131755008 aapt=0x7f100001", or
        // "aapt=null" when aapt produced no such symbol.
        Map<String, Map<String, String>> defined = definedResources();
        List<String> drift = new ArrayList<>();
        for (Map.Entry<String, Map<String, Integer>> type : appR().entrySet()) {
            for (Map.Entry<String, Integer> f : type.getValue().entrySet()) {
                if (!defined.getOrDefault(type.getKey(), Map.of()).containsKey(f.getKey())) continue;
                String got = ids.get(type.getKey() + " " + f.getKey());
                if (got == null || Integer.decode(got) != f.getValue().intValue()) {
                    drift.add(type.getKey() + "." + f.getKey() + " R.java=" + f.getValue() + " aapt=" + got);
                }
            }
        }
        if (!drift.isEmpty()) throw new IllegalStateException("resource ids drifted from R.java:\n" + String.join("\n", drift));
    }

    // ── Library R classes ─────────────────────────────────────────────────────────────────────────

    static void writeLibraryRClasses(List<Path> aars, Path mergedRTxt, Map<String, String> ids) throws Exception {
        // An AAR contributes only if it ships both an R.txt and a manifest. Its package is the
        // first package="..." in the manifest text, and the app's own package is skipped. AARs
        // sharing a package are merged into one R class, whose sorted sets remove duplicate
        // fields.
        Path srcRoot = target.resolve("generated-sources/library-r");
        List<File> sources = new ArrayList<>();
        Map<String, Map<String, Set<String>>> byPackage = new TreeMap<>();
        for (Path aar : aars) {
            Path dir = work.resolve("aar").resolve(name(aar));
            Path rTxt = dir.resolve("R.txt");
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (!Files.exists(rTxt) || !Files.exists(manifest)) continue;
            Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            if (!pm.find() || pm.group(1).equals(APP_PACKAGE)) continue;
            Map<String, Set<String>> types = byPackage.computeIfAbsent(pm.group(1), k -> new TreeMap<>());
            for (String line : Files.readAllLines(rTxt)) {
                String[] p = line.split(" ", 4);
                // Each entry is stored as "JAVATYPE name", for example "int app_name" or "int[]
                // Foo", grouped by the resource type in the second column.
                if (p.length == 4) types.computeIfAbsent(p[1], k -> new TreeSet<>()).add(p[0] + " " + p[2]);
            }
        }
        for (Map.Entry<String, Map<String, Set<String>>> pkg : byPackage.entrySet()) {
            StringBuilder java = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, Set<String>> type : pkg.getValue().entrySet()) {
                java.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (String entry : type.getValue()) {
                    String[] p = entry.split(" ");
                    String value = ids.get(type.getKey() + " " + p[1]);
                    if (value == null && type.getKey().equals("styleable") && p[1].contains("_android_")) {
                        // An android: attribute that framework-res lacks (dropped from the res): read the app attribute
                        // of the same name in its place.
                        value = ids.get("styleable " + p[1].replace("_android_", "_"));
                    }
                    // A field with no merged value, even after the styleable fallback, is left out
                    // of the class rather than given its library value.
                    if (value == null) continue;
                    // Array values from R.txt become "new int[] { ... }" initializers. Fields are
                    // not declared final.
                    java.append("    public static ").append(p[0].equals("int[]") ? "int[] " : "int ").append(p[1])
                            .append(" = ").append(value.startsWith("{") ? "new int[] " + value : value).append(";\n");
                }
                java.append("  }\n");
            }
            java.append("}\n");
            // For example, package a.b is written to generated-sources/library-r/a/b/R.java.
            Path file = srcRoot.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java);
            sources.add(file.toFile());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            // Compiled straight into target/classes, where the rest of the Maven build finds them
            // alongside the unpacked library classes.
            List<String> options = List.of("-d", target.resolve("classes").toString(), "-nowarn", "--release", "17");
            Files.createDirectories(target.resolve("classes"));
            if (!javac.getTask(null, fm, null, options, null, fm.getJavaFileObjectsFromFiles(sources)).call()) {
                throw new IllegalStateException("library R classes did not compile");
            }
        }
    }

    static void writeTestConfig(Path manifest, Path apk, Path assets) throws IOException {
        // Every path written here is absolute, because base was made absolute in main. The merged
        // resources entry is src/main/res alone; library resources appear only inside the
        // resources.ap_ named by android_resource_apk.
        Path file = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "android_merged_manifest=" + manifest + "\n"
                + "android_merged_resources=" + base.resolve("src/main/res") + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static void run(List<String> cmd) throws Exception {
        // inheritIO sends aapt's output straight to the build log. A nonzero exit throws with the
        // full command line.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static String output(List<String> cmd) throws Exception {
        // stderr is merged into stdout and read to the end before waiting, so a full pipe cannot
        // block the child process. On failure the message includes that output.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd) + "\n" + out);
        return out;
    }
}
