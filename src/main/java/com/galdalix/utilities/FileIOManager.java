package com.galdalix.utilities;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Provides a common method for creating IO.
 */
public class FileIOManager {
	public static final String TAG = "FileIOManager";

	/**
	 * Moves the files from the old location to the new location.
	 * Does this in a thread
	 * @param context Calling context.
	 * @param oldPath The old directory where the files were written
	 * @param newPath The new directory where they need to go
	 */
	public static void moveFiles(final Context context, final String oldPath, final String newPath) {
		final Thread moveThread = new Thread() {
			@Override
			public void run() {
				try {
					final String extStorage = Environment.MEDIA_MOUNTED;
					final String state = Environment.getExternalStorageState();
					if (extStorage.equals(state)) {
						// here we have access
						final File p = new File(newPath);
						if (!p.exists()) {
							p.mkdirs();
						}
					}          
				} catch (Exception e) {
					Logger.e(TAG, "Error checking for External Storage", e);
					return;
				}
				// check if anything has to be moved
				final File oldFile = new File(oldPath);
				final CharSequence[] list = getFiles(context,oldFile.listFiles());
				if (list != null) {
					Logger.d(TAG, "Moving files.");
					FileChannel inChannel = null;
					FileChannel outChannel = null;
					for (int i = 0; i < list.length; i++) {
						try {
							final FileInputStream fis = new FileInputStream(oldPath + list[i]);
							final FileOutputStream fos = new FileOutputStream(newPath + list[i]);
							inChannel = fis.getChannel();
							outChannel = fos.getChannel();
							// One call may copy less than the whole file
							long copied = 0;
							while (copied < inChannel.size())
								copied += inChannel.transferTo(copied, inChannel.size() - copied, outChannel);
							// try to delete the file now
							final File tempFile = new File(oldPath + list[i]);
							tempFile.delete();
						} catch (Exception e) {
						}
						try {
							if (inChannel != null) {
								inChannel.close();
							}
							if (outChannel != null) {
								outChannel.close();
							}
						} catch (IOException e) {
						}
					}
					// Finally delete the whole directory
					final File file = new File(oldPath);
					file.delete();
					Logger.d(TAG, "Finished moving " + list.length + " files to new dir.");
				}
			}
		};
		moveThread.start();
	}

	/**
	 * Helper function to return a list of all the file names within a listFiles listing
	 * @param context Calling context.
	 * @param files Array of Files to convert to strings
	 * @return list of filenames for use by listAdapters, etc.
	 */
	public static CharSequence[] getFiles(final Context context, final File[] files) {
		if (files != null) {
			final CharSequence[] list = new CharSequence[files.length];
			for (int i = 0; i < files.length; i++) {
				list[i] = files[i].getName();
			}
			return list;
		} else
			return null;
	}
	
	/**
	 * Creates an MD5 hash based on the given input string.
	 * @param s Input to hash.
	 * @return hash of the input string
	 */
	public static String md5(String s) {
		String md5 = "";
		try {
			final MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			final byte[] messageDigest = digest.digest();
			
			final StringBuffer hexString = new StringBuffer();
			for (int j = 0; j < messageDigest.length; j++) {
				hexString.append(Integer.toString((messageDigest[j] & 0xFF) + 0x100, 16).substring(1));
			}
			md5 = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			// not worth handling since we won't get here
		}
		return md5;
	}
	
	/**
	 * Reads the whole file into a string.
	 * Not very efficient when it comes to large files.
	 */
	public static String readFileAsString(final String filePath) throws java.io.IOException {
	    final byte[] buffer = new byte[(int) new File(filePath).length()];
	    BufferedInputStream f = null;
	    try {
	        f = new BufferedInputStream(new FileInputStream(filePath));
	        f.read(buffer);
	    } finally {
	        if (f != null) {
	        	try {
	        		f.close();
	        	} catch (IOException ignored) {
	        		//silently ignored...
	        	}
	        }
	    }
	    return new String(buffer);
	}	
}
