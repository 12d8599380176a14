package com.cd.view.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.cd.view.R;
import com.cd.view.TestSupport;
import com.cd.view.activity.MainActivity;
import com.cd.view.manager.account.Account;
import com.cd.view.manager.device.Channel;
import com.cd.view.manager.device.Device;
import com.cd.view.widget.VideoGridPagerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {

    @Test
    public void smoke() throws Exception {
        Device d2 = TestSupport.addDevice("HB00000002", "admin", "654321");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final VideoGridPagerView pager = main.get().findViewById(R.id.video_grid_pager_view);
        TextView label = main.get().findViewById(R.id.chanelcount);
        System.out.println("rows=" + pager.getGridRowCount() + " page=" + pager.getCurrentPage() + "/" + pager.getPageCount() + " label=" + label.getText()
            + " cfg=" + Account.getInstance().getConfig().getDeviceGridSize("HB00000002"));
        TestSupport.waitFor(() -> {
            List<Channel> cs = pager.getCurrentPageChannels();
            for (Channel c : cs) if ((c.getVideoState() & 4) == 0) return false;
            return !cs.isEmpty();
        }, 8000);
        System.out.println("channels=" + pager.getCurrentPageChannels());
        View root = main.get().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/lv-smoke.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
