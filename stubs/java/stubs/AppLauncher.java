/*
 * Stand-in for the phone's launcher: under Robolectric, the host here, it starts the fleet server
 * replacement, points the app at it, installs the keystore stand-in, runs androidx.startup's
 * InitializationProvider as Android would, opens the manifest's launcher activity and saves a PNG
 * of the screen it shows. Run with: mvn -q test -Dtest=AppLauncher
 */
package stubs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        FleetServer server = FleetServer.start(Integer.getInteger("fleet.port", 0));
        System.setProperty("appfrota.api.url", server.baseUrl());
        AndroidKeyStoreStandIn.install();
        android.content.Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class,
                context.getPackageName() + ".androidx-startup");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        android.app.Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class),
                launch).setup().get();
        View screen = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screens/launch.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("App started against " + server.baseUrl() + "; screen saved to " + png.getAbsolutePath());
        server.stop();
    }
}
