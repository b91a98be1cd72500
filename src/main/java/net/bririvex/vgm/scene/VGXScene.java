/*
 * Prepares a "vgx" scene in three steps. extract() empties or creates the temporary folder, copies
 * the source file into it, and then runs DecompressFast on the source with that folder as the
 * target. loadScene() passes the copied file's path to the native library, so it needs a
 * successful extract() first.
 */
package net.bririvex.vgm.scene;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.bririvex.util.DecompressFast;
import net.bririvex.vgm.JNILibrary;

public class VGXScene extends Scene {

	private String tempVGXPath;

	public VGXScene(String filePath, String tempFolderPath) {
		super(filePath, tempFolderPath);
	}

	@Override
	public void loadScene() {

		JNILibrary.loadVGXFile(tempVGXPath);

	}

	public boolean extract() {

		File tempFolder = new File(sTempFolderPath);
		if (tempFolder.exists()) {
			File[] fileList = tempFolder.listFiles();
			for (File child : fileList) {
				child.delete();
			}
		} else {
			tempFolder.mkdir();
		}

		File sourceFile = new File(fFilePath);
		if (sourceFile.exists()) {
			// Duplicate file before decompressing
			tempVGXPath = sTempFolderPath + "/" + sourceFile.getName();
			File dstFile = new File(tempVGXPath);
			try {
				copyFile(sourceFile, dstFile);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			// Then decompress file
			DecompressFast d = new DecompressFast(fFilePath, sTempFolderPath + "/");
			d.unzip();
			return true;
		}
		return false;
	}

	public static void copyFile(File src, File dst) throws IOException {
		FileInputStream inStream = new FileInputStream(src);
		try {
			FileOutputStream outStream = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[1024];
				int length;
				// read() returns -1 at end of stream, which ends the loop; the nested finally
				// blocks close the output before the input, even when a read or write throws.
				while ((length = inStream.read(buffer)) > 0) {
					outStream.write(buffer, 0, length);
				}
			} finally {
				outStream.close();
			}
		} finally {
			inStream.close();
		}
	}

}
