/*
 * Manages image files in two app-private folders, "hmi" and "list", where each file's name is its
 * integer image number. The constructor ensures both folders exist and scans them. The two list
 * methods decode each numerically named file into an OwnImageInfo, and deleteImage removes a
 * number from both folders. getNewName picks the next number from the highest number on disk and a
 * value stored in shared preferences by saveNewName.
 */
package cz.tallevio.s7plchmi.ownimage;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * 
 * Utility for all operation with image files
 *
 */
public class OwnImageUtility {

	private static final String TAG = "S7Driver";

	public final static String DIR_HMI = "hmi";
	public final static String DIR_LIST = "list";
	
	/**
	 * Refreshed by getFileSets; setAllImage gathers numbers from both folders.
	 */
	private Set<Integer> setImageHmi = new TreeSet<Integer>();
	private Set<Integer> setImageList = new TreeSet<Integer>();
	private Set<Integer> setAllImage = new TreeSet<Integer>();

	private Context context;
	
	public OwnImageUtility(Context context) {
		this.context = context;
		
		// Folders are created first so the scan that follows has directories to list.
		createFolders();
		getFileSets();
	}
	
	//****************************************************
	// public methods
	//****************************************************

	public ArrayList<OwnImageInfo> getHmiOwnImageInfo() {
		ArrayList<OwnImageInfo> listImageInfo = new ArrayList<OwnImageInfo>();
		
		ContextWrapper cw = new ContextWrapper(context);
		File directory = cw.getDir(DIR_HMI, Context.MODE_PRIVATE);
		for (File file : directory.listFiles()) {
			// Only names made of an optional minus sign and digits pass; a digit string beyond int
			// range still matches and makes Integer.valueOf throw NumberFormatException.
			if (file.getName().matches("^-?\\d+$")) {
				OwnImageInfo image = new OwnImageInfo();
				Log.d(TAG, "fileName " + file.getName());
				// decodeFile yields null for a file it cannot decode as an image, so the bitmap
				// may be null.
				image.setBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
				image.setName(Integer.valueOf(file.getName()));
				listImageInfo.add(image);
			}
		} 
		
		return listImageInfo;
	}

	public ArrayList<OwnImageInfo> getHmiListImageInfo() {
		ArrayList<OwnImageInfo> listImageInfo = new ArrayList<OwnImageInfo>();
		
		ContextWrapper cw = new ContextWrapper(context);
		File directory = cw.getDir(DIR_LIST, Context.MODE_PRIVATE);
		for (File file : directory.listFiles()) {
			if (file.getName().matches("^-?\\d+$")) {
				OwnImageInfo image = new OwnImageInfo();
				Log.d(TAG, "fileName " + file.getName());
				image.setBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
				image.setName(Integer.valueOf(file.getName()));
				listImageInfo.add(image);
			}
		} 
		
		return listImageInfo;
	}
	
	public void deleteImage(Integer imageName) {
		// A number may exist in either folder or in both, so both are tried.
		deleteImage(DIR_HMI, imageName);
		deleteImage(DIR_LIST, imageName);
	}

	private void deleteImage(String subDirName, Integer imageName) {
		ContextWrapper cw = new ContextWrapper(context);
		File directory = cw.getDir(subDirName, Context.MODE_PRIVATE);
		File file = new File(directory, String.valueOf(imageName));
		
		// A missing file is skipped, and the result of delete is not checked.
		if (file.exists()) {
			file.delete();
		}
	}
	
	public void saveNewName(Integer newImageName) {
		SharedPreferences sp = 
				context.getSharedPreferences(S7_PLC_HMI_NEW_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit(); 
		ed.putInt("newName", newImageName);
		// commit writes before returning, so a later getNewName reads the saved value.
		ed.commit();
	}	
	
	private Integer getShareName() {
		SharedPreferences sp = 
				context.getSharedPreferences(S7_PLC_HMI_NEW_NAME, Context.MODE_PRIVATE);
		
		// With no saved value this yields 99, below the minimum of 101 from the file scan, so the
		// file-based number wins.
		return sp.getInt("newName", 99);
	}
	
	public Integer getNewName() {
		Integer shareImageName = getShareName();
		// Rescans both folders; with no numbered files this is 100 + 1 = 101.
		Integer fileImageName = getFileSets() + 1;
		
		// The larger value wins: saved 150 with files up to 120 gives 150; saved 99 with files up
		// to 120 gives 121.
		if (shareImageName > fileImageName) {
			return shareImageName;

		} else {
			return fileImageName;
		}

	}
		

	private void createFolders() {
		ContextWrapper cw = new ContextWrapper(context);
		File directory = cw.getDir(DIR_HMI, Context.MODE_PRIVATE);
		if (!directory.exists()) {
			directory.mkdirs();
		}

		directory = cw.getDir(DIR_LIST, Context.MODE_PRIVATE);
		if (!directory.exists()) {
			directory.mkdirs();
		}

	}
	
	// Collects image numbers of both folders and returns the highest one, at least 100
	private Integer getFileSets() {
		setImageHmi = getFileSet(DIR_HMI);
		setImageList = getFileSet(DIR_LIST);
		
		// Starting at 100 keeps the result at least 100, so negative or small numbers never raise
		// the maximum.
		Integer maxNumber = 100;
		
		for (Integer item : setImageHmi) {

			if (item > maxNumber) {
				maxNumber = item;
			}
			// The TreeSet drops duplicate numbers that appear in both folders.
			setAllImage.add(item);
		}
		for (Integer item : setImageList) {
			if (item > maxNumber) {
				maxNumber = item;
			}
			setAllImage.add(item);
		}

		return maxNumber;
	}
	
	private Set<Integer> getFileSet(String subDirName) {
		ContextWrapper cw = new ContextWrapper(context);
		File directory = cw.getDir(subDirName, Context.MODE_PRIVATE);
		File[] listFiles = directory.listFiles();

		Set<Integer> setIn = new TreeSet<Integer>();
		
		for (int i = 0; i < listFiles.length; i++) {
			if (listFiles[i].getName().matches("^-?\\d+$")) {
				setIn.add(Integer.parseInt(listFiles[i].getName()));
			}
		}

		return setIn;
	}

	private final static String S7_PLC_HMI_NEW_NAME = "s7plchminewimagename";

}
