package com.telvevel.accountbook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import accountbook.server.AccountBookServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does (ClientApp, then the launcher MainActivity) beside the server
 * stand-in, prints what the home screen and the side menu show, saves both as PNGs under target/,
 * then opens each row of the side menu and prints the screen it opens. Run by the README's start
 * command, not by the test suite.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends RoboBase {

	@Test
	public void start() throws Exception {
		AccountBookServer.start(new File("target/server"), new File("src/main/assets/city.properties"));
		MainActivity main = startMain();
		idle();
		View screen = main.getWindow().getDecorView();
		System.out.println("Home screen: " + texts(screen));
		save(screen, "target/home.png");
		main.showMenu();
		idle();
		System.out.println("Side menu: " + texts(main.findViewById(android.R.id.list)));
		save(screen, "target/menu.png");
		String[] rows = {"首页", "明细", "分析", "预算", "设置"};
		for (int row = 1; row < rows.length; row++) {
			Activity opened = openFromMenu(main, row);
			System.out.println(rows[row] + " → " + opened.getTitle() + ": " + texts(opened.getWindow().getDecorView()));
		}
	}

	private static void save(View view, String path) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved " + new File(path).getAbsolutePath());
	}
}
