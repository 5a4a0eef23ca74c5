package ir.mahdi.mzip.zip;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;

/**
 * Stand-in for the mzip zip helper, built on zip4j: zips a file or folder with an optional
 * password (AES-256) and unzips an archive into a folder. Errors are printed, not thrown, as in
 * the library it stands in for.
 */
public class ZipArchive {

    public static void zip(String targetPath, String destinationFilePath, String password) {
        try {
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            boolean encrypted = password != null && password.length() > 0;
            if (encrypted) {
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(EncryptionMethod.AES);
                parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
            }
            ZipFile zipFile = encrypted
                    ? new ZipFile(destinationFilePath, password.toCharArray())
                    : new ZipFile(destinationFilePath);
            File target = new File(targetPath);
            if (target.isFile()) {
                zipFile.addFile(target, parameters);
            } else if (target.isDirectory()) {
                zipFile.addFolder(target, parameters);
            }
        } catch (ZipException e) {
            e.printStackTrace();
        }
    }

    public static void unzip(String targetZipFilePath, String destinationFolderPath, String password) {
        try {
            ZipFile zipFile = new ZipFile(targetZipFilePath);
            if (zipFile.isEncrypted() && password != null) {
                zipFile.setPassword(password.toCharArray());
            }
            zipFile.extractAll(destinationFolderPath);
        } catch (ZipException e) {
            e.printStackTrace();
        }
    }
}
