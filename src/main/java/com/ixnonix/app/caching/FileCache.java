package com.ixnonix.app.caching;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.ixnonix.app.crypto.Encryption;
import com.ixnonix.app.types.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The files downloaded while online, kept per account for offline use: cache/<account hash>/<fileserver
 * label>/<path>. Files handed to other apps are copied to a public folder, which cleanPublicFiles
 * empties.
 */
public class FileCache {
	/**
	 * Must be set with setContext before initialize, open or cleanPublicFiles uses it.
	 */
	private static Context context;
	private static File root;

	public static void setContext(Context c) {
		context = c;
	}

	/*
	 * Opens the cache folder of the account.
	 * */
	public static void initialize(String account, String password) {
		// Each account has its own folder named by the MD5 of the account, whatever characters the
		// account name holds.
		root = new File(new File(context.getFilesDir(), "cache"), Encryption.md5(account));
		root.mkdirs();
	}

	public static void shutdown() {
		// With no root, getFiles returns an empty list.
		root = null;
	}

	/*
	 * The open account's cache folder, or null.
	 * */
	public static File getRoot() {
		return root;
	}

	/*
	 * Keeps the bytes of a file downloaded from the fileserver with this label.
	 * */
	public static File store(String label, FileInfo file, byte[] data) throws IOException {
		// Joins label and the file's path, which FileInfo ends with "/"; e.g. label "Docs", path
		// "/a/", name "b.txt" gives <root>/Docs/a/b.txt.
		File target = new File(new File(root, label + file.getPath()), file.getName());
		target.getParentFile().mkdirs();
		// An earlier file of the same name is overwritten.
		FileOutputStream out = new FileOutputStream(target);
		out.write(data);
		out.close();
		return target;
	}

	/*
	 * Every file in the open cache.
	 * */
	public static List<File> getFiles() {
		List<File> files = new ArrayList<File>();
		collect(root, files);
		return files;
	}

	private static void collect(File dir, List<File> files) {
		// A null or unlistable folder adds nothing instead of failing.
		File[] children = dir == null ? null : dir.listFiles();
		if (children == null)
			return;
		for (File f : children) {
			if (f.isDirectory())
				collect(f, files);
			else
				files.add(f);
		}
	}

	private static File publicDir() {
		return new File(context.getExternalFilesDir(null), "public");
	}

	/*
	 * Hands a public copy of the cached file to the app that views its type.
	 * */
	public static void open(Context from, File cached) throws IOException {
		// Copies are named by file name only, so cached files of the same name share one public
		// copy, the later replacing the earlier.
		File copy = new File(publicDir(), cached.getName());
		copy.getParentFile().mkdirs();
		Files.copy(cached.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(copy).toString());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.fromFile(copy), type == null ? "*/*" : type);
		from.startActivity(view);
	}

	/*
	 * Removes the copies handed to other apps.
	 * */
	public static void cleanPublicFiles() {
		// Deletes only files directly in the public folder; an absent folder gives null and
		// nothing is done.
		File[] copies = publicDir().listFiles();
		if (copies != null) {
			for (File f : copies)
				f.delete();
		}
	}
}
