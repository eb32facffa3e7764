package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Copies, lists and packs files.
 */
public class FileUtils {

    /**
     * Copies the stream into the cache directory under fileName, replacing an earlier file of that
     * name, and closes the stream. Files there can be shared through the FileProvider.
     */
    public static File copyToCacheFile(Context context, InputStream input, String fileName) throws IOException {
        File file = new File(context.getCacheDir(), fileName);
        copyStream(input, new FileOutputStream(file));
        return file;
    }

    public static File copyStreamToTempFile(Context context, InputStream input, String fileName) throws IOException {
        return copyToCacheFile(context, input, fileName);
    }

    /**
     * Copies everything from input to output and closes both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        try {
            copy(input, output);
        } finally {
            try {
                input.close();
            } finally {
                output.close();
            }
        }
    }

    /**
     * The files in dir that the filter accepts. When none does, or dir cannot be read, the array
     * holds just the file dir/name, so element 0 always exists.
     */
    public static File[] listFiles(File dir, String name, FilenameFilter filter) {
        File[] files = dir == null ? null : dir.listFiles(filter);
        if (files == null || files.length == 0) {
            return new File[] { new File(dir, name) };
        }
        return files;
    }

    /**
     * Packs the files into one zip stream, one entry per existing file, named by the file's name.
     * Files that do not exist are left out. The output stays open for the caller to close.
     */
    public static void writeFiles(OutputStream output, File... files) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(output);
        for (File file : files) {
            if (!file.exists()) {
                continue;
            }
            zip.putNextEntry(new ZipEntry(file.getName()));
            try (InputStream input = new FileInputStream(file)) {
                copy(input, zip);
            }
            zip.closeEntry();
        }
        zip.finish();
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }
}
