/*
 * Abstract base for a scene file that is unpacked into a temporary folder and then loaded.
 * createScene picks the subclass by the path's ending, "vwg" or "vgx", and returns null for any
 * other path, the same test isValid makes. extract() must run before loadScene(), because
 * extract() sets the paths that loadScene() reads. cleanUp() removes the temporary folder
 * afterwards.
 */
package net.bririvex.vgm.scene;

import java.io.File;

import net.bririvex.vwcommon.models.VWFileMetadata;

public abstract class Scene {
	
	String fFilePath;
	String sTempFolderPath;
	VWFileMetadata fFileMetadata;
	public interface MetadataLoadedListener {
		public void onMetadataLoaded(VWFileMetadata vwfileMeta);
	}
	/**
	 * Set by setOnMetadataLoadedListener and may stay null, so it is checked before it is fired.
	 */
	MetadataLoadedListener fMetadataLoadedListener;

	public Scene(String filePath, String tempFolderPath) {
		fFilePath = filePath;
		sTempFolderPath = tempFolderPath;
	}
	
	public abstract void loadScene();
	public abstract boolean extract();
	
	public static Scene createScene(String filePath, String tempFolderPath) {		
		
		if (filePath.endsWith("vwg")) {
			return new VWGScene(filePath, tempFolderPath);
		} else if (filePath.endsWith("vgx")) {
			return new VGXScene(filePath, tempFolderPath);
		}
		return null;
		
	}
	
	/**
	 * Removes the folder's contents, including subfolders, first, then the folder itself.
	 */
	public void cleanUp() {
		// Clean cache
		File tempFolder = new File(sTempFolderPath);
		if (tempFolder.exists()) {
			File[] fileList = tempFolder.listFiles();
			for (File child : fileList) {
				deleteRecursive(child);
			}
			tempFolder.delete();
		}
	}
	
	/**
	 * Children are deleted before the file itself because File.delete() fails on a non-empty
	 * folder; listFiles() returns null for a plain file, which ends the recursion.
	 */
	private static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}
	
	public static boolean isValid(String filePath) {
		
		return (filePath.endsWith("vwg") || filePath.endsWith("vgx"));
		
	}
	
	public String getName() {
		File f = new File(fFilePath);
		// Keeps the text after the last "/" and drops everything from the last ".", so
		// "/data/models/house.vwg" gives "house".
		String sceneName = f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("/") + 1);
		return sceneName.substring(0, sceneName.lastIndexOf("."));
	}
	
	public String getFilePath() {
		return fFilePath;
	}
	
	public void setOnMetadataLoadedListener(MetadataLoadedListener l) {
		fMetadataLoadedListener = l;
	}
	
	public VWFileMetadata getVWMetadata(){
		return fFileMetadata;
	}
	
}
