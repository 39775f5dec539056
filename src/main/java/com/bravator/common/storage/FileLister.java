/*
 * Gathers every non-directory file beneath a folder, at any depth, into one list that the
 * recursive addFiles fills, then sorts that list oldest-modified first.
 */
package com.bravator.common.storage;

import android.content.Context;

import com.bravator.sdk.AdWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the files of a cache folder.
 */
public class FileLister {
	public FileLister(AdWebView adWebView, Context context) {
	}

	/**
	 * 列出目录下（含子目录）的所有文件，最早修改的在前
	 */
	public List<File> getAllFilesSortedByDate(File dir) {
		List<File> files = new ArrayList<File>();
		addFiles(dir, files);
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		return files;
	}

	private static void addFiles(File dir, List<File> files) {
		File[] children = dir.listFiles();
		// listFiles returns null for a missing path, a plain file or an I/O error, so such input
		// adds nothing and can yield an empty list.
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				addFiles(child, files);
			} else {
				files.add(child);
			}
		}
	}
}
