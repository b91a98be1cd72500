/*
 * Unpacks a "vwg" archive with zip4j into the temporary folder and records the paths of the
 * extracted ".vwscene", ".vwmaterials" and ".xml" files. loadScene() first parses the XML into the
 * inherited metadata field and notifies any listener. It then passes the scene and materials paths
 * to the native library, so extract() must succeed first.
 */
package net.bririvex.vgm.scene;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.bririvex.vgm.JNILibrary;
import net.bririvex.vwcommon.parser.MeasureDataXmlParser;

public class VWGScene extends Scene {

	private String scenePath;
	private String materialsPath;
	private String vwMetadataPath;

	public VWGScene(String filePath, String tempFolderPath) {
		super(filePath, tempFolderPath);
	}

	@Override
	public void loadScene() {

		parseXmlData();
		JNILibrary.loadScene(scenePath, materialsPath);

	}

	private void parseXmlData() {

		// No ".xml" file was found during extract(), so the metadata stays unset and no listener
		// fires.
		if (vwMetadataPath == null) {
			return;
		}
		MeasureDataXmlParser parser = new MeasureDataXmlParser();
		fFileMetadata = parser.processXmlFile(new File(vwMetadataPath));
		
		if(fMetadataLoadedListener != null){
			fMetadataLoadedListener.onMetadataLoaded(getVWMetadata());
		}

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

		try {
			decompress(fFilePath, sTempFolderPath);
		} catch (ZipException e) {
			return false;
		}

		File[] fileList = tempFolder.listFiles();
		// When several files share an ending, the last one listed wins, because each match
		// overwrites the path.
		for (File child : fileList) {
			if (child.getAbsolutePath().endsWith(".vwscene")) {
				scenePath = child.getAbsolutePath();
			} else if (child.getAbsolutePath().endsWith(".vwmaterials")) {
				materialsPath = child.getAbsolutePath();
			} else if (child.getAbsolutePath().endsWith(".xml")) {
				vwMetadataPath = child.getAbsolutePath();
			}
		}

		return true;
	}

	private static void decompress(String in, String out) throws ZipException {
		ZipFile zipFile = new ZipFile(in);
		String outPath;
		try {
			// The canonical form lets the prefix check below compare resolved paths instead of raw
			// names that contain "..".
			outPath = new File(out).getCanonicalPath();
		} catch (IOException e) {
			throw new ZipException(e);
		}
		List<?> headers = zipFile.getFileHeaders();
		if (headers != null) {
			for (Object header : headers) {
				String name = ((FileHeader) header).getFileName();
				String entryPath;
				try {
					entryPath = new File(outPath, name).getCanonicalPath();
				} catch (IOException e) {
					throw new ZipException(e);
				}
				// Every entry is checked before anything is written. A name such as "../x" that
				// resolves outside the output folder aborts the whole extraction with
				// ZipException, which extract() turns into false.
				if (!entryPath.equals(outPath) && !entryPath.startsWith(outPath + File.separator)) {
					throw new ZipException("Invalid entry: " + name);
				}
			}
		}
		zipFile.extractAll(out);
		System.out.println("File Decompressed");
	}

}
