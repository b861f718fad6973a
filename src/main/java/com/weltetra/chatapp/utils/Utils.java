package com.weltetra.chatapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Patterns;

import com.weltetra.chatapp.ChatApp;
import com.weltetra.chatapp.models.Moment;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.webservice.helpers.BaseWebServiceHelper;
import com.weltetra.chatapp.webservice.helpers.ContactsHelper;
import com.weltetra.chatapp.webservice.helpers.MomentsHelper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers: dates, formats, bitmaps and the parsers for the raw bodies that WebServie
 * returns.
 */
public class Utils {
	/**
	 * The server's date format. Shared, so a caller that sets its time zone leaves it set.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Distances, with at most one decimal.
	 */
	public static DecimalFormat decimalFormat = new DecimalFormat("0.#");

	/**
	 * The same instant in the device's time zone.
	 */
	public static Calendar convertToLocal(Calendar cal) {
		Calendar local = Calendar.getInstance();
		local.setTimeInMillis(cal.getTimeInMillis());
		return local;
	}

	/**
	 * "just now", "5m ago", "3h ago", "yesterday" or the date; "" when there is no timestamp.
	 */
	public static String formatRelativeTimestamp(Calendar cal) {
		if (cal == null)
			return "";
		long minutes = (System.currentTimeMillis() - cal.getTimeInMillis()) / 60000;
		if (minutes < 1)
			return "just now";
		if (minutes < 60)
			return minutes + "m ago";
		if (minutes < 24 * 60)
			return (minutes / 60) + "h ago";
		if (minutes < 48 * 60)
			return "yesterday";
		return new SimpleDateFormat("MMM d, yyyy").format(cal.getTime());
	}

	public static boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Whole years since a "yyyy-MM-dd" birthday (any time part is ignored); 0 when there is none.
	 */
	public static int getAge(String birthday) {
		try {
			Calendar birth = Calendar.getInstance();
			birth.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(birthday));
			Calendar now = Calendar.getInstance();
			int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
			if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
					&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)))
				age--;
			return age;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Parses "yyyy-MM-dd"; today when the text is empty or unparsable.
	 */
	public static Date convertStringToDate(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(date);
		} catch (Exception e) {
			return new Date();
		}
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Turns the temporary image at filepath by degrees and writes it back, so the upload matches
	 * the rotated preview. The file itself is decoded, because the given bitmap is only the small
	 * preview; the bitmap is used when the file cannot be decoded.
	 */
	public static void saveTempRotatedBitmap(Bitmap bitmap, String filepath, int degrees) {
		try {
			Bitmap source = BitmapFactory.decodeFile(filepath);
			if (source == null)
				source = bitmap;
			Bitmap rotated = rotateBitmap(source, degrees);
			FileOutputStream out = new FileOutputStream(filepath);
			rotated.compress(filepath.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the temporary resized copy made when the image was picked. Only files in the app's
	 * cache folders are deleted, never an original elsewhere.
	 */
	public static void deleteTempResizedBitmap(String filepath) {
		if (filepath == null)
			return;
		File file = new File(filepath);
		File cache = ChatApp.getApp().getCacheDir();
		File externalCache = ChatApp.getApp().getExternalCacheDir();
		if (isInside(file, cache) || isInside(file, externalCache))
			file.delete();
	}

	private static boolean isInside(File file, File dir) {
		return dir != null && file.getAbsolutePath().startsWith(dir.getAbsolutePath() + File.separator);
	}

	/**
	 * The largest power of two that keeps both sides at least reqWidth by reqHeight.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
				inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Decodes a stream downsampled to about reqWidth by reqHeight. The stream is read into memory
	 * first, because it cannot be read twice. Returns null on failure.
	 */
	public static Bitmap decodeSampledBitmapFromResourceMemOpt(InputStream inputStream, int reqWidth, int reqHeight) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = inputStream.read(chunk)) != -1)
				buffer.write(chunk, 0, n);
			byte[] bytes = buffer.toByteArray();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A width by height copy of the bitmap with rounded corners.
	 */
	public static Bitmap workCorners(Bitmap bitmap, int width, int height) {
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, width, height);
		float radius = width / 8f;
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(scaled, rect, rect, paint);
		return output;
	}

	/**
	 * The server's data.message from a raw body, or null.
	 */
	public static String getErrorMessage(String responseData) {
		try {
			return BaseWebServiceHelper.getMessage(new JSONObject(responseData));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The moments in a moments/search body (data.moments.result), or null when it failed or
	 * cannot be parsed.
	 */
	public static Moment[] getMomentsFromJSONArr(String responseData) {
		try {
			JSONObject json = new JSONObject(responseData);
			if (!BaseWebServiceHelper.getSuccess(json))
				return null;
			return MomentsHelper.getMomentsFromJSONArr(BaseWebServiceHelper.getData(json)
					.getJSONObject("moments").getJSONArray("result"));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The users in a contacts/search body (data.contacts.result), or null when it failed or
	 * cannot be parsed.
	 */
	public static User[] getUsersFromJSONArray(String responseData) {
		try {
			JSONObject json = new JSONObject(responseData);
			if (!BaseWebServiceHelper.getSuccess(json))
				return null;
			return ContactsHelper.getUsersFromJSONArray(BaseWebServiceHelper.getData(json)
					.getJSONObject("contacts").getJSONArray("result"));
		} catch (Exception e) {
			return null;
		}
	}
}
