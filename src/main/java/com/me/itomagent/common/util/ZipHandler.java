package com.me.itomagent.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips folders under the root directory and unzips archives into whitelisted locations, enforcing
 * file-count, size and depth limits.
 */
public class ZipHandler {

    private static final Logger LOGGER = Logger.getLogger("rcout");

    private static ZipHandler instance = null;

    private static List<String> whitelistedPaths = new ArrayList<>();

    /**
     * 150 * 1024 * 1024 = 157,286,400 bytes. This is the total limit when zipping, the size limit
     * for an input zip, and the extracted-total limit when unzipping.
     */
    private long maxBufferSize = 150 * 1024 * 1024; // Maximum Buffer Size that can be handled for 150MB

    /**
     * Counts directory levels entered below the source folder. source/a/b/file is accepted, but
     * any entry inside source/a/b/c/ throws.
     */
    private static final int MAX_DEPTH = 3;

    private static final int BUFFER_SIZE = 4096;

    private ZipHandler() {
        addWhitelistedPaths();
    }

    /**
     * Created on first call. The constructor reads CommonUtil's root dir and shared folder at that
     * moment, so both must be set before the first call for the whitelist to include them.
     */
    public static ZipHandler getInstance() {
        if (instance == null) {
            instance = new ZipHandler();
        }
        return instance;
    }
    
    public void setAllowedMaxBufferSize(long buffersize){
        maxBufferSize = buffersize;
    }

    public void zipFiles(File sourceFolder, String zipFileName, File fileDestFolder,  Properties fileProps, int depth) throws IOException {
        int MAX_FILES = 50;  // Maximum number of files to zip
        long MAX_FILE_SIZE = 140 * 1024 * 1024;  // 140MB individual file limit
        long MAX_TOTAL_SIZE = maxBufferSize; // Total size limit
        try {
            LOGGER.log(Level.SEVERE, "fileProps :: {0}", fileProps);
            String rootDir = CommonUtil.getInstance().getRootDir();
            String rootCanonicalPath = new File(rootDir).getCanonicalPath();

            // Verify both source and destination folders are under the allowed root directory
            String sourceCanonicalPath = sourceFolder.getCanonicalPath();
            String fileDestCanonicalPath = fileDestFolder.getCanonicalPath();

            // Appending the separator makes the prefix test match whole path components. A root of
            // /opt/app does not admit /opt/app2, and the root itself is rejected.
            if (!sourceCanonicalPath.startsWith(rootCanonicalPath + File.separator)) {
                LOGGER.severe("Source folder is outside the root directory: ");
                throw new IOException("Source folder is outside the root directory: " + rootDir); // Prevent Path Traversal
            }
            if (!fileDestCanonicalPath.startsWith(rootCanonicalPath + File.separator)) {
                LOGGER.severe("Dest folder is outside the root directory: ");
                throw new IOException("Dest folder is outside the root directory: " + rootDir);  // Prevent Path Traversal
            }
            // Create zip file in the destination folder
            File zipFile = new File(fileDestFolder, zipFileName); // Properly create the zip file path
            // The archive is created before the contents are checked. An exception from zipFile
            // closes the streams and leaves the partly written file in place.
            try (FileOutputStream fos = new FileOutputStream(zipFile); ZipOutputStream zos = new ZipOutputStream(fos)) {

                // Track total zipped file size
                long[] totalSizeHolder = {0};  // Use a mutable object to track the totalZippedSize

                // Zip the source folder recursively
                int fileCount = zipFile(sourceFolder, sourceFolder.getName(), zos, 0,
                        MAX_FILES, MAX_FILE_SIZE, MAX_TOTAL_SIZE, totalSizeHolder , 0);
                LOGGER.log(Level.SEVERE, "Total files zipped: {0}, Total size: {1} bytes", new Object[]{fileCount, totalSizeHolder[0]});

                // If properties are provided, add them inside the zip file
                if (fileProps != null && fileCount < MAX_FILES && totalSizeHolder[0] < MAX_TOTAL_SIZE) {
                    LOGGER.log(Level.INFO, "Adding file properties to zip: {0}", fileProps);

                    // Create a zip entry for the properties file and write it inside the zip
                    ZipEntry propsEntry = new ZipEntry("fileProps.properties"); // Entry name inside zip
                    zos.putNextEntry(propsEntry);

                    // Write properties to the zip stream directly
                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        fileProps.store(baos, null);
                        byte[] propsBytes = baos.toByteArray();
                        
                        // Check if adding fileProps will exceed totalZippedSize limit
                        if (totalSizeHolder[0] + propsBytes.length > MAX_TOTAL_SIZE) {
                            LOGGER.warning("Skipping fileProps.properties: exceeds total allowed zip size.");
                        } else {
                            zos.write(propsBytes);
                            totalSizeHolder[0] += propsBytes.length;
                            zos.closeEntry();
                        }
                    }
                    LOGGER.log(Level.SEVERE, "File properties added to zip. Total size now: {0} bytes", totalSizeHolder[0]);
                }

                LOGGER.log(Level.SEVERE, "Zipping completed successfully. Zip file created at: {0}", zipFile.getCanonicalPath());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error zipping files", e);
            throw e;  // Re-throw the exception to allow calling code to handle it
        }
    }

    /**
     * Recursively zips a file or directory, and tracks the file count and total size.
     *
     * @param fileToZip The file or folder to zip.
     * @param fileName The name to use inside the zip file.
     * @param zos The ZipOutputStream object to write the zipped data.
     * @param fileCount The current count of zipped files.
     * @param maxFiles The maximum number of files allowed to be zipped.
     * @param allowedsingleFileSize Maximum allowed size for a single file in bytes.
     * @param maxTotalZippedSize Maximum allowed total size of all zipped files in bytes.
     * @param totalZippedSizeReference Holder for the total size of all files added to the zip so far.
     * @param currentDepth The current folder depth.
     * @return The updated file count after adding the file/folder to the zip.
     * @throws IOException If an error occurs during zipping.
     */
    private int zipFile(File fileToZip, String fileName, ZipOutputStream zos, int fileCount, int maxFiles,
            long allowedsingleFileSize, long maxTotalZippedSize, long[] totalZippedSizeReference, int currentDepth) throws IOException {
        // Hidden entries are skipped before the depth check, so a deep hidden folder does not fail
        // the run.
        if (fileToZip == null || fileToZip.isHidden()) {
            return fileCount; // Skip missing and hidden files
        }

        if (currentDepth > MAX_DEPTH) {
            String errorMsg = "File exceeds maximum allowed depth (" + MAX_DEPTH + "): " + fileToZip.getName();
            LOGGER.warning(errorMsg);
            throw new IOException(errorMsg);
        }

        // Step 1: Path Traversal Prevention for source files
        String rootDir = CommonUtil.getInstance().getRootDir();
        // Recomputed for every entry. Canonical paths resolve symbolic links, so a link inside the
        // source that points outside the root aborts the whole zip.
        String rootCanonicalPath = new File(rootDir).getCanonicalPath();
        String fileCanonicalPath = fileToZip.getCanonicalPath();

        if (!fileCanonicalPath.startsWith(rootCanonicalPath + File.separator)) {
            String errorMsg = "File is outside the allowed root directory: " + fileCanonicalPath;
            LOGGER.severe(errorMsg);
            throw new IOException(errorMsg);  // Prevent path traversal
        }

        // Step 2: Filename Sanitization (ensure entry name doesn't go outside of intended paths)
        if (fileName.contains("..")) {
            String errorMsg = "Illegal file name in zip entry: " + fileName;
            LOGGER.severe(errorMsg);
            throw new IOException(errorMsg);
        }

        if (fileToZip.isDirectory()) {
            currentDepth++;  // Increase the depth for subdirectories
            // Recursive call for directories
            File[] childFiles = fileToZip.listFiles();
            if (childFiles != null) {
                for (File childFile : childFiles) {
                    // Checked before every child, so reaching either limit skips the rest of the
                    // folder with a warning instead of an error. listFiles order is unspecified,
                    // so which files make the cut can vary.
                    if (fileCount >= maxFiles || totalZippedSizeReference[0] >= maxTotalZippedSize) {
                        LOGGER.warning("Limit reached. Skipping directory children.");
                        break;
                    }
                    String childZipEntryName = fileName + "/" + childFile.getName();
                    fileCount = zipFile(childFile, childZipEntryName, zos, fileCount, maxFiles, allowedsingleFileSize, maxTotalZippedSize, totalZippedSizeReference , currentDepth);
                }
            }
        } else {
            // Length is taken before reading. The total is charged with this value, not with the
            // bytes actually copied.
            long fileSize = fileToZip.length();

            // Step 3: Check if adding the file would exceed the maximum number of files allowed
            if (fileCount >= maxFiles) {
                String errorMsg = "Exceeded max file count limit: " + fileCount;
                LOGGER.warning(errorMsg);
                throw new IOException(errorMsg);
            }

            // Step 4: Check if the single file size exceeds the allowed limit
            if (fileSize > allowedsingleFileSize) {
                String errorMsg = "File exceeds individual file size limit: " + fileToZip.getName() + " (" + fileSize + " > " + allowedsingleFileSize + ")";
                LOGGER.warning(errorMsg);
                throw new IOException(errorMsg);
            }

            // Step 5: Check if adding the file would exceed the total allowed zip size
            if (totalZippedSizeReference[0] + fileSize > maxTotalZippedSize) {
                String errorMsg = "Adding file would exceed total allowed zip size. File: " + fileToZip.getName();
                LOGGER.warning(errorMsg);
                throw new IOException(errorMsg);
            }
            // Runs after the limit checks, so an oversized file of a disallowed type still throws
            // instead of being skipped.
            if (!isFormatAllowed(fileToZip)) {
                String errorMsg = "Unsupported file format: " + fileToZip.getName();
                LOGGER.severe(errorMsg);
                return fileCount;
            }
            // If all checks pass, zip the file
            try (FileInputStream fis = new FileInputStream(fileToZip)) {
                byte[] buffer = new byte[BUFFER_SIZE];

                ZipEntry zipEntry = new ZipEntry(fileName.replace(File.separatorChar, '/'));  // Replace platform-specific separators
                zos.putNextEntry(zipEntry);

                int length;
                while ((length = fis.read(buffer)) != -1) {
                    zos.write(buffer, 0, length);
                }

                zos.closeEntry();
                totalZippedSizeReference[0] += fileSize;
                fileCount++;
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Error zipping file: " + fileToZip.getAbsolutePath(), e);
                throw e;  // Re-throw the exception
            }
        }

        return fileCount;
    }

    private boolean isFormatAllowed(File file) {
        // Lower-cased so extensions match in any case. The two exact names are the only other
        // files allowed.
        String name = file.getName().toLowerCase();
        return name.endsWith(".txt")
                || name.endsWith(".log")
                || name.endsWith(".csv")
                || name.endsWith(".json")
                || name.equals("manageengine.keystore")
                || name.equals("um_instance.config");
    }

    public void unZipFiles(File zipFile, File destFolder) throws IOException {
        unZipFiles(zipFile, destFolder, CommonUtil.getInstance().getRootDir());
    }

    public void unZipFiles(File zipFile, File destFolder, String parentDirToBeverified) throws IOException {
        unZipFiles(zipFile, destFolder,parentDirToBeverified,null);
    }
        
    /**
     * A null or empty allowed_files admits every entry name. Otherwise, a name not in the list
     * aborts the whole extraction rather than skipping that entry.
     */
    public void unZipFiles(File zipFile, File destFolder, String parentDirToBeverified,List<String> allowed_files) throws IOException {
        LOGGER.info("Starting to unzip file: " + zipFile.getName() + " to folder: " + destFolder.getName());
        int MAX_FILES = 50;  // Max allowed files to unzip
        long MAX_FILE_SIZE = 140 * 1024 * 1024;  // 140 MB max file size limit
        long MAX_TOTAL_SIZE = maxBufferSize; // Total size limit

        // Step 0: Check for path traversal prevention using canonical paths
        String parentCanonicalPath = new File(parentDirToBeverified).getCanonicalPath();
        boolean pathWhiteListed = false;
        for (String whitelistedPath : whitelistedPaths) {
            String whitelistedCanonicalPath = new File(whitelistedPath).getCanonicalPath();
            if (!whitelistedCanonicalPath.endsWith(File.separator)) {
                whitelistedCanonicalPath += File.separator;
            }
            // The separator is appended on both sides so the whitelisted folder itself matches,
            // while a sibling sharing its prefix does not.
            if ((parentCanonicalPath + File.separator).startsWith(whitelistedCanonicalPath)) {
                LOGGER.info(String.format("Parent directory is whitelisted: %s", parentCanonicalPath));
                pathWhiteListed = true;
                break;  // Stop checking once we have a match
            }
        }
        if (!pathWhiteListed) {
            LOGGER.severe("Parent directory is not whitelisted: " + parentCanonicalPath);
            throw new IOException("Parent directory is not whitelisted: " + parentCanonicalPath);
        }
        // The destination may equal the verified parent or lie below it.
        if (!(destFolder.getCanonicalPath() + File.separator).startsWith((parentCanonicalPath + File.separator))) {
            LOGGER.severe("Destination folder is outside the root directory: " + parentCanonicalPath + " :: destFolder: " + destFolder.getCanonicalPath());
            throw new IOException("Destination folder is outside the root directory: " + parentCanonicalPath + " :: destFolder: " + destFolder.getCanonicalPath());
        }

        // Step 1: Check the zip file size
        long fileSize = zipFile.length();
        // The input zip itself is capped at maxBufferSize. An oversized file is deleted, or
        // scheduled for deletion at exit, before throwing.
        if (fileSize > maxBufferSize) {
            LOGGER.log(Level.SEVERE, "Zip file too large: exceeds allowed buffer size");
            boolean isDeleted = zipFile.delete();
            if (!isDeleted) {
                zipFile.deleteOnExit(); // Ensure the file is deleted when the JVM exits
            }
            throw new IOException("FILE_BEING_UNZIPED_IS_TOO_BIG");
        }

        // Step 2: Ensure destination folder exists
        if (!destFolder.exists() && !destFolder.mkdirs()) { // mkdirs to ensure parent dirs exist
            throw new IOException("Failed to create destination directory: " + destFolder.getCanonicalPath());
        }

        int entries = 0; // To track the number of files unzipped
        long total = 0;  // To track the total size unzipped

        try ( ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry zipEntry;

            // Loop through each entry in the zip file
            while ((zipEntry = zis.getNextEntry()) != null) {
                LOGGER.info("Processing zip entry: " + zipEntry.getName());
                // Names are compared exactly, including any folder prefix inside the zip.
                if (allowed_files != null && !allowed_files.isEmpty() && !allowed_files.contains(zipEntry.getName())) {
                    LOGGER.warning("Skipping unallowed file: " + zipEntry.getName());
                    zis.closeEntry();
                    throw new IOException("Unallowed file in zip: " + zipEntry.getName());
                }

                // Step 3: Validate and prevent path traversal attacks (using canonical path)
                File outFile = new File(destFolder, zipEntry.getName());
                File canonicalOutFile = outFile.getCanonicalFile();

                String destCanonicalPath = destFolder.getCanonicalPath();
                // A strict prefix with the separator, so "../" names and absolute names resolving
                // outside the destination are rejected.
                if (!canonicalOutFile.getPath().startsWith(destCanonicalPath + File.separator)) {
                    zis.closeEntry();
                    LOGGER.severe("Blocked zip entry with invalid path: " + zipEntry.getName());
                    throw new IOException("Zip entry outside destination folder: " + zipEntry.getName());
                }

                // Step 4: Create directories if needed
                if (zipEntry.isDirectory()) {
                    if (!canonicalOutFile.exists() && !canonicalOutFile.mkdirs()) {
                        throw new IOException("Failed to create directory: " + canonicalOutFile.getPath());
                    }
                } else {
                    // Ensure the parent directories exist for files inside subdirectories
                    File parentDir = canonicalOutFile.getParentFile();
                    if (!parentDir.exists() && !parentDir.mkdirs()) {
                        throw new IOException("Failed to create parent directory: " + parentDir.getPath());
                    }

                    // Step 5: Write the file's content (with a buffer for large files)
                    try ( FileOutputStream fos = new FileOutputStream(canonicalOutFile)) {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int bytesRead;
                        // Each read is at most BUFFER_SIZE, so total never exceeds MAX_TOTAL_SIZE.
                        // Copying stops early, leaving the rest of the entry unread, once another
                        // full buffer might not fit.
                        while (total + BUFFER_SIZE <= MAX_TOTAL_SIZE && (bytesRead = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                            total += bytesRead;
                        }
                    }
                }

                // Step 6: File count and size validations
                entries++;

                // Directories count as entries too, and the check runs after writing, so the 51st
                // entry is already created before the exception.
                if (entries > MAX_FILES) {
                    zis.close();
                    LOGGER.severe("Too many files in zip: " + zipFile.getName());
                    throw new IOException("TOO_MANY_FILES_TO_UNZIP");
                }

                // Fails once the written content comes within one buffer of the limit. At the
                // default of 157,286,400 bytes, extracting more than 157,282,304 bytes throws, and
                // files written so far stay in place.
                if (total + BUFFER_SIZE > MAX_TOTAL_SIZE) {
                    zis.close();
                    LOGGER.severe("Unzipped content exceeds maximum allowed size: " + MAX_TOTAL_SIZE);
                    throw new IOException("FILE_BEING_UNZIPED_IS_TOO_BIG");
                }

                zis.closeEntry();  // Close the current entry
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error unzipping file: " + zipFile.getName(), e);
            throw e;  // Re-throw the exception to allow calling code to handle it
        }
        LOGGER.info("Finished unzipping file: " + zipFile.getName());
    }

    private void addWhitelistedPaths() {
        String rootDir = CommonUtil.getInstance().getRootDir();
        whitelistedPaths.add(rootDir + File.separator);
        // A sibling folder named Upgrade next to the root. The shared folder is added only if it
        // was set when the singleton was built. The list is static and only grows.
        whitelistedPaths.add((rootDir + File.separator + ".." + File.separator + "Upgrade" + File.separator));
        String sharedFolder = CommonUtil.getInstance().getSharedFolder();
        if(sharedFolder != null && !sharedFolder.isEmpty()){
            whitelistedPaths.add(sharedFolder);
        }
        LOGGER.log(Level.INFO, String.format("whitelistedPaths :: %s", whitelistedPaths));
    }

}
