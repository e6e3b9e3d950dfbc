/*
 * Builds a JSON array from the files held by FileList instance 0. Each entry holds the path "p",
 * the size in bytes "s" and the last-modified time in seconds "lm".
 */
package me.hada.share.pc;

import java.io.File;
import java.util.ArrayList;

import me.hada.util.LogEx;
import me.hada.util.file.FileList;
import me.hada.util.file.IFileList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class FileManager {
	public static JSONArray getFiles(boolean do_refresh) {
		JSONArray files = new JSONArray();
		IFileList file_list = FileList.getInstance(0);
		ArrayList<File> tmp_files = file_list.getFiles();
		// The list is fetched before refresh is called.
		if (do_refresh) {
			file_list.refresh();
		}

		try {
			for (File file : tmp_files) {
				JSONObject obj = new JSONObject();
				obj.put("p", file.getPath());
				obj.put("s", file.length());
				obj.put("lm", file.lastModified() / 1000);
				files.put(obj);
			}
		} catch (Exception e) {
			LogEx.w(e.toString());
		}
		
		return files;
	}
}
