/*
 * Builds an OSGi framework in a temporary folder and installs in place every class path entry that
 * carries a bundle manifest, plus the batik jars of runtime.dir. It then starts those bundles in
 * three passes, core runtime bundles first. getBundle later looks classes up in the path-to-bundle
 * map filled during installation. start() must run before any test touches Platform.
 */
package org.talend.license.gui;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Starts Equinox inside the test JVM, once: every bundle of the test class path and the plug-in's own folder,
 * sharing the JVM's classes (parent class loader, boot delegation of all packages). As a FrameworkUtilHelper it
 * tells the platform which bundle a class comes from.
 */
public class TestPlatform implements FrameworkUtilHelper {

    /**
     * Keyed by absolute path, to match the path that getBundle builds from a class's code source.
     */
    private static final Map<String, Bundle> BUNDLES_BY_PATH = new HashMap<>();

    /**
     * Non-null once startup has run; start() uses it as its done flag.
     */
    private static BundleContext context;

    /**
     * Synchronized and guarded, so concurrent or repeated calls start the framework only once.
     */
    public static synchronized void start() throws Exception {
        if (context != null) {
            return;
        }
        // A fresh folder for each JVM, so configuration and workspace state never carry over
        // between runs.
        File area = Files.createTempDirectory("licence-test").toFile();
        Map<String, String> properties = new HashMap<>();
        properties.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
        properties.put("osgi.instance.area", new File(area, "workspace").toURI().toString());
        properties.put("osgi.install.area", area.toURI().toString());
        properties.put("osgi.parentClassloader", "app");
        // "*" lets bundles load any package from the parent (app) class loader.
        properties.put("org.osgi.framework.bootdelegation", "*");
        // The framework comes up without running an application and stays up with no shutdown
        // afterwards.
        properties.put("eclipse.ignoreApp", "true");
        properties.put("osgi.noShutdown", "true");
        EclipseStarter.setInitialProperties(properties);
        // Secure storage gets its keyring and its password file inside the temporary folder.
        File password = new File(area, "secure_storage.password");
        Files.writeString(password.toPath(), "test");
        context = EclipseStarter.startup(new String[] { "-eclipse.keyring", new File(area, "secure_storage").getPath(),
                "-eclipse.password", password.getPath() }, null);

        // runtime.dir must name an existing folder, or the loop below throws.
        List<String> paths = new ArrayList<>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
        for (File file : new File(System.getProperty("runtime.dir")).listFiles()) {
            if (file.getName().endsWith("-batik.jar")) {
                paths.add(file.getPath());
            }
        }
        List<Bundle> bundles = new ArrayList<>();
        for (String path : paths) {
            File file = new File(path).getAbsoluteFile();
            String name = symbolicName(file);
            // The framework itself is already running and is left out; its header may carry
            // directives after a semicolon.
            if (name != null && !name.startsWith("org.eclipse.osgi;") && !name.equals("org.eclipse.osgi")) {
                // "reference:" installs the jar or folder where it lies, without making a copy.
                Bundle bundle = context.installBundle("reference:" + file.toURI());
                BUNDLES_BY_PATH.put(file.getPath(), bundle);
                // Fragments attach to their host and are never started themselves.
                if (bundle.getHeaders().get("Fragment-Host") == null) {
                    bundles.add(bundle);
                }
            }
        }
        List<String> first = List.of("org.eclipse.equinox.common", "org.apache.felix.scr", "org.eclipse.equinox.registry",
                "org.eclipse.equinox.preferences", "org.eclipse.core.runtime");
        // List.sort is stable, so the listed bundles come first in that order and the rest keep
        // class path order; rank gives 1 for org.apache.felix.scr and 5 for any bundle not listed.
        bundles.sort((a, b) -> rank(first, a) - rank(first, b));
        // A bundle that fails because something it needs is not active yet is tried again on the
        // next pass. Starting an already active bundle does nothing, and only failures on the
        // third pass are printed.
        for (int pass = 0; pass < 3; pass++) {
            for (Bundle bundle : bundles) {
                try {
                    bundle.start();
                } catch (Exception e) {
                    if (pass == 2) {
                        System.err.println("Not started: " + bundle.getSymbolicName());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static int rank(List<String> first, Bundle bundle) {
        int index = first.indexOf(bundle.getSymbolicName());
        return index < 0 ? first.size() : index;
    }

    /**
     * Null for a path that is neither a folder nor a file, or that has no manifest or no such
     * header.
     */
    private static String symbolicName(File file) throws Exception {
        Manifest manifest = null;
        if (file.isDirectory()) {
            File manifestFile = new File(file, "META-INF/MANIFEST.MF");
            if (manifestFile.isFile()) {
                try (var in = Files.newInputStream(manifestFile.toPath())) {
                    manifest = new Manifest(in);
                }
            }
        } else if (file.isFile()) {
            try (JarFile jar = new JarFile(file)) {
                manifest = jar.getManifest();
            }
        }
        return manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
    }

    /**
     * Finds a class's bundle from where the class was loaded; a class with no code source, or a
     * location that is not a file URI, ends in the catch and gives empty.
     */
    @Override
    public Optional<Bundle> getBundle(Class<?> type) {
        try {
            File file = new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
            return Optional.ofNullable(BUNDLES_BY_PATH.get(file.getAbsolutePath()));
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
