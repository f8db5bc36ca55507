package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Real APK files for the upgrade checks: linked by Debian's aapt, signed by the JDK's jarsigner. */
final class Apks {

    static File build(File dir, String pkg, int versionCode) throws Exception {
        File folder = new File(dir, pkg + "-" + versionCode);
        File manifest = new File(folder, "AndroidManifest.xml");
        TestHost.write(manifest, ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"v" + versionCode
                + "\"><application/></manifest>").getBytes());
        File apk = new File(folder, "app.apk");
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        return apk;
    }

    /** Signs the APK with the key of that name, made once in the APK's parent folder. */
    static File sign(File apk, String signer) throws Exception {
        String bin = System.getProperty("java.home") + "/bin/";
        File keystore = new File(apk.getParentFile().getParentFile(), signer + ".jks");
        if (!keystore.isFile()) {
            run(bin + "keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storepass", "secret1",
                    "-keypass", "secret1", "-alias", signer, "-dname", "CN=" + signer, "-keyalg", "RSA");
        }
        run(bin + "jarsigner", "-keystore", keystore.getPath(), "-storepass", "secret1", apk.getPath(), signer);
        return apk;
    }

    /** The first signer's certificate, read and verified by the JDK. */
    static Signature signatureOf(File apk) throws Exception {
        JarFile jar = new JarFile(apk, true);
        JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
        InputStream in = jar.getInputStream(entry);
        in.readAllBytes();
        in.close();
        jar.close();
        return new Signature(entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0).getEncoded());
    }

    /**
     * Robolectric's package parser reads an archive's package and version but can't verify its
     * signature (the platform's verifier needs native code): the archive's parsed info is handed
     * to the package manager with its signature, as the device reports it.
     */
    static void registerSigned(Context context, File apk) throws Exception {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
        info.signatures = new Signature[] {signatureOf(apk)};
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), info);
    }

    /** The installed app signed as the given APK is. */
    static void signInstalledApp(Context context, File apk) throws Exception {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {signatureOf(apk)};
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        }
    }
}
