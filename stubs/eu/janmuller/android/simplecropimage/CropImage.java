// Stand-in for the simple-crop-image library's CropImage screen, which cannot be had here.
// No crop frame to drag: the image file at "image-path" is cropped, centred, to aspectX:aspectY,
// scaled to outputX x outputY (when "scale", the default), and written back to the same file as
// JPEG. Finishes with RESULT_OK, or RESULT_CANCELED when the file cannot be read or written.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(crop() ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

	private boolean crop() {
		String path = getIntent().getStringExtra("image-path");
		// A missing or empty file counts as unreadable even where a decoder would fake a bitmap
		// for it (Robolectric's legacy graphics does).
		Bitmap source = path == null || new File(path).length() == 0 ? null
				: BitmapFactory.decodeFile(path);
		if (source == null) return false;
		int outputX = getIntent().getIntExtra("outputX", 0);
		int outputY = getIntent().getIntExtra("outputY", 0);
		int aspectX = getIntent().getIntExtra("aspectX", outputX);
		int aspectY = getIntent().getIntExtra("aspectY", outputY);
		int width = source.getWidth();
		int height = source.getHeight();
		if (aspectX > 0 && aspectY > 0) {
			if ((long) width * aspectY > (long) height * aspectX) {
				width = (int) Math.max(1, (long) height * aspectX / aspectY);
			} else {
				height = (int) Math.max(1, (long) width * aspectY / aspectX);
			}
		}
		Bitmap result = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
				(source.getHeight() - height) / 2, width, height);
		if (getIntent().getBooleanExtra("scale", true) && outputX > 0 && outputY > 0) {
			result = Bitmap.createScaledBitmap(result, outputX, outputY, true);
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			return result.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			return false;
		}
	}
}
