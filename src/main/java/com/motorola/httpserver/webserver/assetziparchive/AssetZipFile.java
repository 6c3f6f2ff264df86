package com.motorola.httpserver.webserver.assetziparchive;

import com.motorola.httpserver.utility.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class extracts (explodes) a zip file onto the target directory. It
 * understands the file modification time and will not extract a file if it already
 * exists and the modification time is the same.
 */
public class AssetZipFile {
    private static final String TAG = "AssetZipFile";

    /**
     * The destination folder will be created if it does not exist.
     * 
     * @param inStream is the zip data to extract.
     * @param outputFolder is the destination directory.
     * @throws IOException if any file operations fail.
     */
    public static void explode(InputStream inStream, File outputFolder) throws IOException {
        byte[] buffer = new byte[8192];
        boolean fileExists = false;
        int len;
        String filler = "";
        boolean success = true;

        ZipInputStream zipStream = new ZipInputStream(inStream);
        ZipEntry zipEntry = zipStream.getNextEntry();

        if(!outputFolder.exists()) {
            success = outputFolder.mkdirs();
            if(!success)
                throw new IOException("Failed to create destination!");
        }

        // If the caller forgot the trailing slash make sure to add one here.
        if(!outputFolder.toString().endsWith("/")) {
            filler = "/";
        }

        String basePath = outputFolder.getCanonicalPath();

        while(zipEntry != null) {
            File outFile = new File(outputFolder + filler + zipEntry.getName());
            // Reject entries that would be written outside the destination folder.
            String targetPath = outFile.getCanonicalPath();
            if(!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
                throw new IOException("Invalid entry: " + zipEntry.getName());
            }
            if(outFile.exists() && (outFile.lastModified() == zipEntry.getTime()))
                fileExists = true;
            else
                fileExists = false;
            if(!fileExists) {
                if(zipEntry.isDirectory()) {
                    success = !outFile.exists() ? outFile.mkdir() : true;
                    if(!success) {
                        throw new IOException("Unable to create: " + outFile.toString());
                    }
                } else {
                    File parentFolder = outFile.getParentFile();
                    if(parentFolder != null) {
                        success = !parentFolder.exists() ? parentFolder.mkdirs() : true;
                        if(!success) {
                            throw new IOException("Failed to make directory path for:"
                                    + parentFolder.getPath());
                        }
                    }
                    success = !outFile.exists() ? outFile.createNewFile() : true;
                    if(!success) {
                        throw new IOException("Unable to create: " + outFile.toString());
                    }

                    long cl = zipEntry.getSize();
                    long total = 0;
                    FileOutputStream fos = new FileOutputStream(outFile);
                    try {
                        while(total < cl) {
                            len = zipStream.read(buffer);
                            if(len == -1) {
                                // Should never happen.
                                throw new IOException("End of buffer!");
                            } else {
                                fos.write(buffer, 0, len);
                                total += len;
                            }
                        }
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                }

                success = outFile.setLastModified(zipEntry.getTime());
                if(!success) {
                    Log.e(TAG, "Failed to set lastModified for: " + outFile.getPath());
                    throw new IOException("Failed to set last modified");
                }
            } else {
                fileExists = false;
            }

            zipEntry = zipStream.getNextEntry();
        }

        Log.v(TAG, "Explode complete");
    }
}
