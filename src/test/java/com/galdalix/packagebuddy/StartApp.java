package com.galdalix.packagebuddy;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * The start command (see README): opens Main as a user does on a fresh install, with the
 * stand-in server, accepts the licence, and writes what the main screen shows and a PNG of it to
 * target/. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		prefs.edit().clear().commit();
		Main main = startMain();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		if (eula != null && eula.isShowing()) {
			System.out.println("Dialog: " + org.robolectric.Shadows.shadowOf(eula).getTitle() + " -> Accept");
			eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		main.refreshLists(false);
		waitUntil(() -> true);
		View screen = main.getWindow().getDecorView();
		System.out.println("Main screen shows: " + texts(screen));

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
