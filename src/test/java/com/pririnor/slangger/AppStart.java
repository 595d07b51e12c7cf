package com.pririnor.slangger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start command (README): the host's part of starting the app as Android does. The app's files
 * are kept in target/device between starts; the manifest's Application is created, the
 * MAIN/LAUNCHER activity is resolved from the manifest and launched, and the screen that shows is
 * printed and saved to target/screens/start.png. Run with: mvn -B test -Dtest=AppStart
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        File device = new File("target/device");
        File files = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("com.pririnor.slangger-dataDir").toFile(), "files");
        copy(device, files);

        Application application = app();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
        ResolveInfo info = application.getPackageManager().resolveActivity(launcher, 0);
        Activity activity = launch(launcher.setClassName(application, info.activityInfo.name));
        // An activity that finishes at once hands over to the one it started.
        Intent next;
        while (activity.isFinishing() && (next = shadowOf(application).getNextStartedActivity()) != null) {
            activity = launch(next);
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing: " + activity.getClass().getName() + " (target/screens/start.png)");
        copy(application.getFilesDir(), device);
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent pIntent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(pIntent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, pIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void copy(File pFrom, File pTo) throws IOException {
        File[] children = pFrom.listFiles();
        if (children == null) {
            return;
        }
        pTo.mkdirs();
        for (File child : children) {
            if (child.isDirectory()) {
                copy(child, new File(pTo, child.getName()));
            } else {
                Files.copy(child.toPath(), new File(pTo, child.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
