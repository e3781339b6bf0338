package stubs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import app.core.constants.AppConstants;
import app.core.data.forum.ForumModule;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's stand-in for README's start command (it is no test): starts the stub forum server on
 * the port of the first module's address, starts MainActivity under Robolectric with the launch
 * extras of -Dextras=KEY=VALUE,... (signed in with -Daccount=USER:PASSWORD when given), lets the
 * first list load, prints the rows the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneLauncher {

    @Test
    public void launch() throws Exception {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        ForumModule module = app.moduleManager.modules.get(0);
        ForumServer server = new ForumServer(Uri.parse(module.url).getPort());

        String account = System.getProperty("account", "");
        if (account.contains(":"))
            app.accountStore.store(module, account.split(":")[0], account.substring(account.indexOf(':') + 1));

        Intent intent = new Intent(app, MainActivity.class);
        for (String extra : System.getProperty("extras", "").split(",")) {
            String[] kv = extra.split("=", 2);
            if (kv[0].equals("ARG_MODULE_ID"))
                intent.putExtra(kv[0], Long.parseLong(kv[1]));
            else if (kv[0].equals("ARG_DISPLAY_MODE"))
                intent.putExtra(kv[0], AppConstants.DisplayMode.valueOf(kv[1]));
            else if (kv.length == 2)
                intent.putExtra(kv[0], kv[1]);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
        server.stop();
    }

    /** Prints each shown row of each shown list, its texts joined by " | ". */
    static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(list.getChildAt(i), row);
                if (row.length() > 0)
                    System.out.println(row);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + ((TextView) view).getText() + "]");
        }
    }

    static void texts(View view, StringBuilder row) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            row.append(row.length() > 0 ? " | " : "").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), row);
        }
    }
}
