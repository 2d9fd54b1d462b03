package com.seltatro.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Small helpers shared by the service, the screens and the installers.
 */
public class Util {

    /** The service that answers the intent, or null when none does. */
    public static ResolveInfo resolveService(Context context, Intent intent) {
        // Flags 0: no extra match filtering.
        return context.getPackageManager().resolveService(intent, 0);
    }

    /** The lower-case hex MD5 of the string's UTF-8 bytes. */
    public static String EncodeMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff keeps each byte positive so it gives two digits, e.g. -1 gives ff.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    /** Unpacks every entry of the zip under the folder. */
    public static void unzip(File zip, String folder) throws IOException {
        // Entry names are resolved under the canonical form of the folder.
        File root = new File(folder).getCanonicalFile();
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(root, entry.getName());
                // Folders of file entries are also created in inputStreamToFile, so zips without
                // directory entries unpack too.
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(target);
                } else {
                    // Each entry's stream is closed before the next one is opened.
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        inputStreamToFile(in, target);
                    }
                }
            }
        }
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void deleteFile(File file) {
        // Never throws: a missing file or a failed delete is ignored.
        FileUtils.deleteQuietly(file);
    }

    /** Deletes the copy that backupFolder made of the folder. */
    public static void deleteFile(File folder, String suffix) {
        // The suffix goes after the full path, the same way backupFolder names the copy.
        deleteFile(new File(folder.getPath() + suffix));
    }

    /** Copies the folder beside itself, its name followed by the suffix. */
    public static void backupFolder(File folder, String suffix) {
        // Nothing is copied when the folder is missing or a plain file, and an older backup stays.
        if (!folder.isDirectory()) {
            return;
        }
        try {
            File backup = new File(folder.getPath() + suffix);
            // The old backup goes first so no files of an earlier copy remain.
            deleteFile(backup);
            FileUtils.copyDirectory(folder, backup);
        } catch (IOException e) {
            android.util.Log.e("Util", "backup of " + folder + " failed", e);
        }
    }

    public static void inputStreamToFile(InputStream in, File file) throws IOException {
        File parent = file.getParentFile();
        // A bare relative name has no parent.
        if (parent != null) {
            FileUtils.forceMkdir(parent);
        }
        // An existing file is overwritten; the input stream stays open for the caller.
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /** The bytes a file or a folder holds; 0 for one that does not exist. */
    public static long getFileSizes(File file) {
        if (!file.exists()) {
            return 0;
        }
        // Counts every file beneath the folder.
        return file.isDirectory() ? FileUtils.sizeOfDirectory(file) : file.length();
    }

    /** A black-on-white QR code of the text, or null when it can't be encoded. */
    public static Bitmap createQRCode(String text, int width, int height, int margin) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // The margin is counted in QR modules.
            hints.put(EncodeHintType.MARGIN, margin);
            // Empty text or a bad size fails with IllegalArgumentException, caught below.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row by row: with width 200, the pixel at x 3, y 2 is index 403.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The pairs of a query string (a=1&b=2, with or without a leading ?); empty for none. */
    public static Map<String, String> parseGetStrings(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        // Without a '?' the index is -1, so substring(0) keeps the whole string.
        int start = query.indexOf('?');
        // Values are not URL-decoded, and a repeated name keeps its last value.
        for (String pair : query.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            // "?a=1&&b" gives a=1 and b with an empty value; the empty piece between the two & is
            // skipped.
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            } else if (!pair.isEmpty()) {
                params.put(pair, "");
            }
        }
        return params;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // The package is not installed for this user.
            return false;
        }
    }

    /**
     * Loads a native library kept outside the APK: it is copied into the app's own library
     * folder first, since a library can only be loaded from there.
     */
    public static void dynamicLoad(Context context, File library) throws IOException {
        if (!library.isFile()) {
            throw new FileNotFoundException(library.getPath());
        }
        File copy = new File(context.getDir("libs", Context.MODE_PRIVATE), library.getName());
        // The copy is refreshed only when missing or of a different length.
        if (!copy.exists() || copy.length() != library.length()) {
            FileUtils.copyFile(library, copy);
        }
        try {
            System.load(copy.getAbsolutePath());
        } catch (UnsatisfiedLinkError e) {
            // A file that is no loadable library fails like a missing one, so callers report it.
            throw new IOException(e);
        }
    }

    /** Whether the pattern occurs in the text. */
    public static boolean containsMatch(String regex, String text) {
        // find(), so a match anywhere counts; null text gives false; the pattern is compiled on
        // each call.
        return text != null && Pattern.compile(regex).matcher(text).find();
    }
}
