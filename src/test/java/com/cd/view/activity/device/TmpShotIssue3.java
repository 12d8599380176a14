package com.cd.view.activity.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.cd.view.R;
import com.cd.view.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpShotIssue3 {

    static void shot(View decor, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("/tmp/issue3-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void shots() throws Exception {
        Activity a = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        shot(a.getWindow().getDecorView(), "add-empty");
        ((EditText) a.findViewById(R.id.edit_sn)).setText("HB00000003");
        ((EditText) a.findViewById(R.id.edit_sn_name)).setText("admin");
        ((EditText) a.findViewById(R.id.edit_sn_password)).setText("888888");
        TestSupport.waitFor(() -> true, 100);
        shot(a.getWindow().getDecorView(), "add-filled");
        a.findViewById(R.id.text_add_device).performClick();
        TestSupport.waitFor(() -> ((android.widget.TextView) a.findViewById(R.id.edit_sn_log)).length() > 0, 5000);
        Dialog d = ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> true, 100);
        shot(d.getWindow().getDecorView(), "owner-dialog");
        shot(a.getWindow().getDecorView(), "add-after");
        TestSupport.addDevice("HB00000002", "admin", "654321");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ModifyChannelNameActivity.class)
                .putExtra("DeviceSn", "HB00000002").putExtra("position", 2);
        Activity m = Robolectric.buildActivity(ModifyChannelNameActivity.class, i).setup().get();
        TestSupport.waitFor(() -> true, 100);
        shot(m.getWindow().getDecorView(), "rename");
        ((EditText) m.findViewById(R.id.device_name)).setText("Lobby 2");
        TestSupport.waitFor(() -> true, 100);
        shot(m.getWindow().getDecorView(), "rename-edited");
    }
}
