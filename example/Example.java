/*
 * Takes a folder path from the first argument and makes the folder's parent the shared agent root.
 * It zips the folder into root/out with a "source" property and lists the archive's entries, then
 * unzips that archive into root/unzipped and lists the extracted files. Finally it registers two
 * key versions for sensor 11 and prints the lookups made against them.
 */
import com.me.itomagent.common.util.CommonUtil;
import com.me.itomagent.common.util.ZipHandler;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

// Zips a folder under the agent root, unzips it again and stores versioned keys for a sensor.
public class Example {

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]).getCanonicalFile();
        File root = folder.getParentFile();
        CommonUtil util = CommonUtil.getInstance();
        util.setRootDir(root.getPath());
        ZipHandler handler = ZipHandler.getInstance();

        File out = new File(root, "out");
        out.mkdirs();
        Properties props = new Properties();
        props.setProperty("source", folder.getName());
        handler.zipFiles(folder, folder.getName() + ".zip", out, props, 0);
        // This rebuilds the path from the same name that was passed to zipFiles.
        File zip = new File(out, folder.getName() + ".zip");
        try (ZipFile zf = new ZipFile(zip)) {
            Collections.list(zf.entries()).forEach(e -> System.out.println("zipped:   " + e.getName()));
        }

        Path dest = new File(root, "unzipped").toPath();
        handler.unZipFiles(zip, dest.toFile());
        try (Stream<Path> files = Files.walk(dest)) {
            files.filter(Files::isRegularFile).forEach(p -> System.out.println("unzipped: " + dest.relativize(p)));
        }

        // ID 1 and then ID 5 are added for sensor 11, so the latest IDs are 5. A lookup at ID 3
        // falls back to the highest ID not above it, which gives "s1".
        util.addEncyptionKeys(11, "p1", "s1", 1, 1);
        util.addEncyptionKeys(11, "p5", "s5", 5, 5);
        System.out.println("latest server key ID: " + util.getLatestServerEncryptionKeyID(11));
        System.out.println("latest poller key ID: " + util.getLatestPollerEncryptionKeyID(11));
        System.out.println("RC key: " + util.getRCEncryptionKey(11));
        System.out.println("server key at ID 3: " + util.getServerEncryptionKey(11, 3));
    }
}
