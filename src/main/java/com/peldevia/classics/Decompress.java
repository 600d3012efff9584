/*
 * Extracts a zip file into a target folder, creating folders as needed and skipping entries whose
 * path has a ".." segment; the constructor creates the target folder and unzip does the
 * extraction.
 */
package com.peldevia.classics;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
	private String _zipFile;
	private String _location;

	public Decompress(String zipFile, String location) {
		_zipFile = zipFile;
		// Entry names are appended to this with no separator, so it must end with one.
		_location = location;

		_dirChecker("");
	}

	public void unzip() {
		try {
			FileInputStream fin = new FileInputStream(_zipFile);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				Log.v("Decompress", "Unzipping " + ze.getName());

				if (isUnsafeEntry(ze.getName())) {
					continue;
				}

				if (ze.isDirectory()) {
					_dirChecker(ze.getName());
				} else {
					// a file's folder may have no entry of its own
					new File(_location + ze.getName()).getParentFile().mkdirs();
					FileOutputStream fout = new FileOutputStream(_location
							+ ze.getName());
					for (int c = zin.read(); c != -1; c = zin.read()) {
						fout.write(c);
					}

					zin.closeEntry();
					fout.close();
				}

			}
			zin.close();
		} catch (Exception e) {
			Log.e("Decompress", "unzip", e);
		}

	}

	// entries with ".." segments could be written outside the target folder
	private static boolean isUnsafeEntry(String name) {
		// Splits on both slash kinds: "a/../b" is unsafe, "a..b" is not.
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				return true;
			}
		}
		return false;
	}

	private void _dirChecker(String dir) {
		File f = new File(_location + dir);

		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
