import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build helper (JDK only): unpacks the AARs onto the class paths, merges their manifests into the
 * app's, compiles all resources with Debian's aapt and tells Robolectric where the result is.
 * Usage: java build/Prep.java BASEDIR TARGETDIR
 */
public class Prep {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        Path work = target.resolve("aar-res");
        List<String> res = new ArrayList<>(List.of(base.resolve("src/main/res").toString()));
        Set<String> packages = new TreeSet<>();
        Document app = parse(Files.readAllBytes(base.resolve("src/main/AndroidManifest.xml")));
        for (String scope : new String[] {"compile", "runtime", "test"}) {
            Path dir = target.resolve("aar").resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            Path classes = target.resolve(scope.equals("test") ? "test-classes" : "classes");
            List<Path> aars = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.aar")) { ds.forEach(aars::add); }
            Collections.sort(aars);
            for (Path aar : aars) {
                Path libRes = work.resolve(aar.getFileName().toString().replace(".aar", ""));
                boolean hasR = false;
                Document manifest = null;
                try (ZipFile z = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(z.entries())) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unjar(z.getInputStream(e), classes);
                        } else if (n.startsWith("res/")) {
                            byte[] b = z.getInputStream(e).readAllBytes();
                            if (n.endsWith(".xml")) b = fixXml(new String(b, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                            Path p = libRes.resolve(n);
                            Files.createDirectories(p.getParent());
                            Files.write(p, b);
                        } else if (n.equals("AndroidManifest.xml")) {
                            manifest = parse(z.getInputStream(e).readAllBytes());
                        } else if (n.equals("R.txt")) {
                            hasR = e.getSize() != 0;
                        }
                    }
                }
                if (Files.isDirectory(libRes.resolve("res"))) res.add(libRes.resolve("res").toString());
                if (manifest != null) {
                    if (hasR) packages.add(manifest.getDocumentElement().getAttribute("package"));
                    merge(app, manifest);
                }
            }
        }
        Path merged = target.resolve("AndroidManifest.xml");
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(app), new StreamResult(merged.toFile()));

        Path gen = target.resolve("generated-sources/r"), apk = target.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", merged.toString(), "-I", FRAMEWORK, "-F", apk.toString(),
                "-J", gen.toString(), "-A", base.resolve("src/main/assets").toString()));
        packages.remove("ru.norrador.client");
        if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        for (String r : res) cmd.addAll(List.of("-S", r));
        Files.createDirectories(gen);
        Files.createDirectories(base.resolve("src/main/assets"));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The app's own R.java is committed; only the libraries' R classes are compiled here.
        List<String> sources = new ArrayList<>();
        try (var walk = Files.walk(gen)) {
            walk.filter(f -> f.toString().endsWith("R.java") && !f.endsWith(Paths.get("ru/norrador/client/R.java")))
                .forEach(f -> sources.add(f.toString()));
        }
        List<String> javac = new ArrayList<>(List.of("-d", target.resolve("classes").toString(), "-nowarn"));
        javac.addAll(sources);
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac of library R classes failed");
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + merged + "\nandroid_resource_apk=" + apk
                + "\nandroid_merged_assets=" + base.resolve("src/main/assets")
                + "\nandroid_custom_package=ru.norrador.client\n");
    }

    /** aapt2-only forms and attributes that API 29's framework lacks. */
    static String fixXml(String s) {
        return s.replaceAll("<id\\s+name=", "<item type=\"id\" name=")
                .replaceAll("\\s+android:lStar=\"[^\"]*\"", "")
                .replaceAll("\\s*<item name=\"android:lStar\">[^<]*</item>", "")
                .replaceAll("\\s*<attr name=\"android:lStar\"/>", "");
    }

    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/") && e.getName().endsWith(".SF")) continue;
            Path p = out.resolve(e.getName());
            Files.createDirectories(p.getParent());
            Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** Library permissions and components into the app's manifest; a component met twice gets the children of both. */
    static void merge(Document app, Document lib) {
        Element appRoot = app.getDocumentElement();
        Element appApplication = (Element) appRoot.getElementsByTagName("application").item(0);
        for (Node n = lib.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element e = (Element) n;
            if (e.getTagName().equals("uses-permission") && find(appRoot, e) == null) {
                appRoot.insertBefore(copy(app, e), appApplication);
            } else if (e.getTagName().equals("application")) {
                for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (!(c instanceof Element)) continue;
                    Element existing = find(appApplication, (Element) c);
                    if (existing == null) {
                        appApplication.appendChild(copy(app, c));
                    } else {
                        for (Node cc = c.getFirstChild(); cc != null; cc = cc.getNextSibling()) {
                            if (cc instanceof Element) existing.appendChild(copy(app, cc));
                        }
                    }
                }
            }
        }
    }

    static Element find(Element parent, Element like) {
        String name = like.getAttributeNS(ANDROID, "name");
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(like.getTagName())
                    && ((Element) n).getAttributeNS(ANDROID, "name").equals(name)) return (Element) n;
        }
        return null;
    }

    /** A deep copy without tools: attributes, with the application id filled in. */
    static Node copy(Document app, Node n) {
        Node c = app.importNode(n, true);
        clean(c);
        return c;
    }

    static void clean(Node n) {
        if (!(n instanceof Element)) return;
        NamedNodeMap attrs = n.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if ("http://schemas.android.com/tools".equals(a.getNamespaceURI())
                    || "http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI()) && a.getValue().endsWith("/tools")) {
                ((Element) n).removeAttributeNode(a);
            } else {
                a.setValue(a.getValue().replace("${applicationId}", "ru.norrador.client"));
            }
        }
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) clean(c);
    }
}
