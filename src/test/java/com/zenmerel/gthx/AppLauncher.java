package com.zenmerel.gthx;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zenmerel.gthx.global.GThxApplication;
import com.zenmerel.gthx.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): the host's part of launching the app in Robolectric. Starts the stand-in server, sets the one
 * setting, lets Robolectric create the manifest's Application, launches the launcher activity with the launcher
 * intent, follows its routing, prints the screen reached and writes target/start.png.
 * With -Dgthx.signedIn=true a user is signed up first and the app restarts with the stored tokens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        StubServer server = TestApp.startServer();
        try {
            if (Boolean.getBoolean("gthx.signedIn")) {
                TestApp.signUp(server, "ann", "secret123");
                GThxApplication.getInstance().onCreate();
            }
            Activity reached = TestApp.launch();
            System.out.println("AppLauncher - reached " + reached.getClass().getName());
            View screen = reached.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("AppLauncher - screenshot target/start.png");
        } finally {
            server.stop();
        }
    }
}
