/*
 * Reads and writes bitmaps and text as files in the app's private internal storage, through static
 * helpers that take a Context and a bare file name. Text reads and writes are serialized on one
 * shared lock, while bitmap calls take no lock. Errors are swallowed and reach the caller only as
 * a null bitmap, an empty string or a file that was not written.
 */
package jp.gartador.copro.common.filestorage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class FileStorage {

	/**
	 * Monitor shared by saveText and loadText only, so a text read or write through this class
	 * never overlaps another one.
	 */
	private static Object lock = new Object();

	/** loadBitmap
	 *	
	 *	Notes:	loads bitmap from internal storage
	 */
	public static Bitmap loadBitmap(Context context, String filename) {
		Bitmap bitmap = null;
		try {
			File f = context.getFileStreamPath(filename);
			// A missing file returns null before openFileInput can throw; any later exception also
			// ends with null, as does a stream BitmapFactory cannot decode.
			if (!f.exists()) {
				return null;
			}
			
			FileInputStream inputStream = context.openFileInput(filename);
			bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (Exception e) {}
		
		return bitmap;
	}
	
	/** saveBitmap
	 *	
	 *	Notes:	stores bitmap to internal storage
	 */
	public static void saveBitmap(Context context, String filename, Bitmap bitmap) {
		try {
			// Save file in png format
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument 0 has no effect on the bytes produced.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
			byte[] b = outputStream.toByteArray();


			// MODE_PRIVATE replaces any existing file of that name rather than appending to it.
			FileOutputStream fOut = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				fOut.write(b);
				fOut.flush();
			} finally {
				fOut.close();
			}
		} catch (Exception e) {}
	}
	
	/** saveText
	 *	
	 *	Notes:	stores string to internal storage
	 */
	public static void saveText(Context context, String filename, String text) {
		synchronized(lock) {
			try {
				PrintWriter outputWriter = new PrintWriter(new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"));
				outputWriter.append(text);
				outputWriter.close();
			} catch (IOException e) {}
		}
	}
	
	/** deleteFile
	 *	
	 *	Notes:	returns true if file is deleted
	 */
	public static boolean deleteFile(Context context, String filename) {
		File f = context.getFileStreamPath(filename);
		if (!f.exists()) {
			return false;
		}
		f.delete();
		return true;
	}

	/** loadText
	 *	
	 *	Notes:	returns an empty string if the file can't be read
	 *			caution, doesn't handle large files!
	 */
	public static String loadText(Context context, String filename) {
		synchronized(lock) {
			try {
				FileInputStream inputStream = context.openFileInput(filename);
				byte[] buffer;
				try {
					// The whole file goes into one array sized by available(), so memory use grows
					// with the file's size.
					buffer = new byte[inputStream.available()];
					inputStream.read(buffer);
				} finally {
					inputStream.close();
				}
				String text = new String(buffer);
				
				return text;
			} catch (FileNotFoundException e) {
				return "";
			} catch (IOException e) {
				return "";
			} catch (Throwable t) {
				return "";
			}
		}
	}
}
