/*
 * These tests run ZipHandler against a temp tree whose root and shared folder are registered once
 * on the CommonUtil singleton. The zipping test checks the file filter, the stored properties and
 * the limits on root, depth and file count. The unzipping tests check the allowed destinations,
 * entries that escape the destination, the allowed-name lists, the entry count and the size
 * limits. All tests share one handler and one temp directory, so each test uses distinct file
 * names. The writeZip helper builds archives directly so inputs that zipFiles would never produce
 * can be tested.
 */
package com.me.itomagent.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipHandlerTest {

    /**
     * This is static, so one directory lives for the whole class and is shared by every test.
     */
    @TempDir
    static File tmp;

    static File root;

    static File shared;

    static ZipHandler handler;

    @BeforeAll
    static void setUp() throws IOException {
        // Canonical forms keep these paths consistent with the canonical files derived from them
        // later.
        root = new File(tmp, "root").getCanonicalFile();
        shared = new File(tmp, "shared").getCanonicalFile();
        root.mkdirs();
        shared.mkdirs();
        // This changes process-wide state seen by every test using the singleton.
        CommonUtil.getInstance().setRootDir(root.getPath());
        CommonUtil.getInstance().setSharedFolder(shared.getPath());
        handler = ZipHandler.getInstance();
    }

    @Test
    void zipsAllowedFilesWithPropertiesAndUnzipsThemBack() throws IOException {
        File logs = new File(root, "logs");
        write(new File(logs, "sub/a.log"), "alpha");
        write(new File(logs, "sub/b.csv"), "x,y");
        write(new File(logs, "sub/c.json"), "{}");
        // The test expects the .exe file and the dot-prefixed file to be skipped.
        write(new File(logs, "tool.exe"), "binary");
        write(new File(logs, ".hidden.txt"), "secret");
        Properties props = new Properties();
        props.setProperty("sensor", "11");

        File zip = zip(logs, props);
        // Entry names start at the folder's own name ("logs/..."). The properties file sits at the
        // top of the archive.
        assertEquals(new HashSet<>(Arrays.asList("logs/sub/a.log", "logs/sub/b.csv", "logs/sub/c.json",
                "fileProps.properties")), entryNames(zip));
        Properties stored = new Properties();
        try (ZipFile zf = new ZipFile(zip); InputStream in = zf.getInputStream(zf.getEntry("fileProps.properties"))) {
            stored.load(in);
        }
        assertEquals(props, stored);

        File dest = new File(root, "unzipped");
        handler.unZipFiles(zip, dest);
        assertEquals("alpha", read(new File(dest, "logs/sub/a.log")));
        assertEquals("x,y", read(new File(dest, "logs/sub/b.csv")));
        assertEquals("{}", read(new File(dest, "logs/sub/c.json")));
        assertTrue(new File(dest, "fileProps.properties").isFile());
        assertFalse(new File(dest, "logs/tool.exe").exists());
    }

    @Test
    void zipStopsAtRootDepthAndFileCountLimits() throws IOException {
        Properties props = new Properties();
        File outside = new File(tmp, "outside");
        write(new File(outside, "x.txt"), "x");
        assertThrows(IOException.class, () -> zip(outside, props));
        assertFalse(new File(root, "out/outside.zip").exists());

        File deep = new File(root, "deep");
        write(new File(deep, "a/b/c/x.txt"), "x");
        // Three directory levels below the folder exceed the allowed depth and raise an error,
        // unlike the count limit below.
        assertThrows(IOException.class, () -> zip(deep, props));

        File many = new File(root, "many");
        // The inclusive bound makes 51 files, one over the cap.
        for (int i = 0; i <= 50; i++) {
            write(new File(many, "f" + i + ".txt"), "n" + i);
        }
        Set<String> names = entryNames(zip(many, props));
        // The cap truncates silently at 50 entries, and it ends zipping before
        // fileProps.properties is added.
        assertEquals(50, names.size());
        assertFalse(names.contains("fileProps.properties"));
    }

    @Test
    void unzipRefusesUnsafeOrOversizedInput() throws IOException {
        File ok = writeZip("ok.zip", "ok.txt", "fine");
        File other = new File(tmp, "other");
        // This base lies outside root and the shared folder, so the test expects a refusal even
        // though dest sits under it, and nothing may be created.
        assertThrows(IOException.class, () -> handler.unZipFiles(ok, new File(other, "dest"), other.getPath()));
        assertFalse(new File(other, "dest").exists());
        // The two-argument form refuses a destination outside root.
        assertThrows(IOException.class, () -> handler.unZipFiles(ok, new File(tmp, "elsewhere")));
        assertFalse(new File(tmp, "elsewhere").exists());

        // The entry name climbs out of "trap". The test expects a refusal and no file written
        // beside it in root.
        File up = writeZip("up.zip", "../x.txt", "evil");
        assertThrows(IOException.class, () -> handler.unZipFiles(up, new File(root, "trap")));
        assertFalse(new File(root, "x.txt").exists());

        File allowedOnly = new File(root, "allowed");
        List<String> allowed = Collections.singletonList("other.txt");
        // "ok.txt" is missing from the allowed-name list, so the whole unzip fails and nothing is
        // extracted.
        assertThrows(IOException.class, () -> handler.unZipFiles(ok, allowedOnly, root.getPath(), allowed));
        assertFalse(new File(allowedOnly, "ok.txt").exists());

        // The 102 slots hold 51 name/content pairs. That is one entry over 50, so unzipping fails
        // where zipping would truncate.
        String[] entries = new String[102];
        for (int i = 0; i < 51; i++) {
            entries[2 * i] = "e" + i + ".txt";
            entries[2 * i + 1] = "v";
        }
        File crowded = writeZip("crowded.zip", entries);
        IOException tooMany = assertThrows(IOException.class, () -> handler.unZipFiles(crowded, new File(root, "crowded")));
        assertEquals("TOO_MANY_FILES_TO_UNZIP", tooMany.getMessage());

        // 20000 identical bytes compress to far less. The check therefore has to catch the 20000
        // uncompressed bytes exceeding the 8192 limit.
        char[] zeros = new char[20000];
        Arrays.fill(zeros, '0');
        File bomb = writeZip("bomb.zip", "big.txt", new String(zeros));
        handler.setAllowedMaxBufferSize(8192);
        try {
            IOException tooBig = assertThrows(IOException.class, () -> handler.unZipFiles(bomb, new File(root, "bomb")));
            assertEquals("FILE_BEING_UNZIPED_IS_TOO_BIG", tooBig.getMessage());

            File large = writeZip("large.zip", "ok.txt", "fine");
            // A limit one byte below the archive's length shows that the size of the zip file
            // itself is also checked.
            handler.setAllowedMaxBufferSize(large.length() - 1);
            IOException tooLarge = assertThrows(IOException.class, () -> handler.unZipFiles(large, new File(root, "large")));
            assertEquals("FILE_BEING_UNZIPED_IS_TOO_BIG", tooLarge.getMessage());
        } finally {
            // Restoring 150 MiB (157286400 bytes) keeps this limit from affecting later tests on
            // the shared handler.
            handler.setAllowedMaxBufferSize(150 * 1024 * 1024);
        }
    }

    @Test
    void unzipsIntoTheSharedFolder() throws IOException {
        File dest = new File(shared, "in");
        handler.unZipFiles(writeZip("shared.zip", "ok.txt", "fine"), dest, shared.getPath());
        assertEquals("fine", read(new File(dest, "ok.txt")));
    }

    /**
     * This writes root/out/<folder>.zip and returns that path, the same way Example does.
     */
    private static File zip(File folder, Properties props) throws IOException {
        File out = new File(root, "out");
        out.mkdirs();
        handler.zipFiles(folder, folder.getName() + ".zip", out, props, 0);
        return new File(out, folder.getName() + ".zip");
    }

    /**
     * Arguments alternate name, content. An odd count throws at i + 1. Archives land in tmp,
     * outside root, which unzipping does not reject.
     */
    private static File writeZip(String name, String... namesAndContents) throws IOException {
        File zip = new File(tmp, name);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndContents[i]));
                zos.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return zip;
    }

    private static Set<String> entryNames(File zip) throws IOException {
        Set<String> names = new HashSet<>();
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(zf.entries())) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    private static void write(File file, String content) throws IOException {
        // Parent directories are created first so that nested paths such as sub/a.log can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
