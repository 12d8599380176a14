/*
 * Runs the add-device flow through the same screens a user sees, against the simulated devices.
 * open builds MainActivity, follows its no-device action and keeps the main controller in mMain,
 * so a test can bring that screen back. add types the fields, clicks add and waits for the message
 * line; ownerDialog builds on add for serials bound to another account. All tests share the
 * Account singleton, so devices added in one step are seen by later steps of the same test.
 */
package com.cd.view.activity.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cd.view.R;
import com.cd.view.TestSupport;
import com.cd.view.activity.MainActivity;
import com.cd.view.manager.account.Account;
import com.cd.view.manager.device.Device;
import com.cd.view.widget.ConfirmDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    /**
     * Set by open(); null until open() runs.
     */
    ActivityController<MainActivity> mMain;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshBroadcasts();
    }

    /** Opens the add screen as a new user does: the main screen's no-device action. */
    Activity open() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        mMain.get().findViewById(R.id.no_device_action).performClick();
        Intent next = shadowOf(mMain.get()).getNextStartedActivity();
        assertEquals(AddDeviceActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is paused and stopped as when another activity covers it, so the later
        // restart, start and resume follow the usual lifecycle.
        mMain.pause().stop();
        return Robolectric.buildActivity(AddDeviceActivity.class, next).setup().get();
    }

    static void type(Activity a, String sn, String user, String password) {
        ((EditText) a.findViewById(R.id.edit_sn)).setText(sn);
        ((EditText) a.findViewById(R.id.edit_sn_name)).setText(user);
        ((EditText) a.findViewById(R.id.edit_sn_password)).setText(password);
    }

    /** Types, clicks add and waits for the answer; returns the message shown under the button. */
    static String add(Activity a, String sn, String user, String password) throws InterruptedException {
        type(a, sn, user, password);
        a.findViewById(R.id.text_add_device).performClick();
        TextView log = a.findViewById(R.id.edit_sn_log);
        // Relies on the screen emptying this line on each click; otherwise a second add in the
        // same test would return the previous message at once.
        TestSupport.waitFor(() -> log.length() > 0, 5000);
        return log.getText().toString();
    }

    static String lastViewToast() {
        // The result toast has its own view, so its text is read from toast_text. The empty-field
        // toasts are read with getTextOfLatestToast instead.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Adds the owned device; returns the owner dialog that opens. */
    static ConfirmDialog ownerDialog(Activity a, String sn) throws InterruptedException {
        assertEquals("This device is bound to another account", add(a, sn, "admin", "888888"));
        // The cast makes the test fail with ClassCastException if the latest dialog is not a
        // ConfirmDialog.
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void addsADeviceThatJoinsTheAccountAndSurvivesARestart() throws Exception {
        Activity a = open();
        View addButton = a.findViewById(R.id.text_add_device);
        type(a, "HB00000001", "admin", "");
        // An empty password alone is enough to disable the button.
        assertFalse(addButton.isEnabled());
        assertEquals("Succeeded", add(a, "HB00000001", "admin", "123456"));
        assertEquals("Succeeded", lastViewToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // the progress dialog

        Account account = Account.getInstance();
        assertEquals(1, account.getMyDevices().size());
        Device device = account.getMyDevices().get(0);
        assertEquals("HB00000001", device.getDeviceSn());
        // The channel count is read only after the device is online.
        TestSupport.waitFor(() -> device.getConnectionState() == 1, 5000);
        assertEquals(4, device.getChannels().size());
        a.findViewById(R.id.add_device_back).performClick();
        assertTrue(a.isFinishing());
        // Back in the foreground, the main screen must hide its no-device view now that the
        // account holds a device.
        mMain.restart().start().resume();
        assertEquals(View.GONE, mMain.get().findViewById(R.id.no_device).getVisibility());

        // A restart reloads the account from the app's storage.
        account.init(RuntimeEnvironment.getApplication(), null, null);
        Device reloaded = account.findDeviceBySn("HB00000001");
        // A new Device object with the same serial and channel count shows the device was read
        // back, not kept in memory.
        assertNotSame(device, reloaded);
        assertEquals(4, reloaded.getChannels().size());
        TestSupport.waitFor(() -> reloaded.getConnectionState() == 1, 5000);
    }

    @Test
    public void emptyFieldsWrongPasswordUnknownAndKnownSerialsGiveTheirMessages() throws Exception {
        Activity a = open();
        View addButton = a.findViewById(R.id.text_add_device);
        String[][] empties = {{"", "admin", "1", "Please enter the serial number"},
                {"HB00000001", "", "1", "Please enter the user name"},
                {"HB00000001", "admin", "", "Please enter the password"}};
        for (String[] e : empties) {
            // The button is disabled while a field is empty; only a direct click reaches the toast.
            type(a, e[0], e[1], e[2]);
            assertFalse(addButton.isEnabled());
            addButton.performClick();
            assertEquals(e[3], ShadowToast.getTextOfLatestToast());
        }
        // Each failed request shows its message both under the button and as a toast.
        assertEquals("Wrong user name or password", add(a, "HB00000001", "admin", "000000"));
        assertEquals("Wrong user name or password", lastViewToast());
        assertEquals("Unknown serial number", add(a, "HB99999999", "admin", "123456"));
        assertEquals("Unknown serial number", lastViewToast());
        assertTrue(Account.getInstance().getMyDevices().isEmpty());
        // This adds the device straight through Account, so adding it again on the screen hits the
        // duplicate check and the list keeps one device.
        TestSupport.addDevice("HB00000002", "admin", "654321");
        assertEquals("This device is already in your list", add(a, "HB00000002", "admin", "654321"));
        assertEquals(1, Account.getInstance().getMyDevices().size());
    }

    @Test
    public void anOwnedDeviceOpensTheOwnerDialogWithTheOwnerMasked() throws Exception {
        Activity a = open();
        ConfirmDialog dialog = ownerDialog(a, "HB00000003");
        // The owner's account is shown masked, and the dialog has a single button that only closes
        // it.
        assertEquals("This device is already bound to the account 138****5678.", dialog.mText1.getText().toString());
        assertEquals(View.GONE, dialog.mButton2.getVisibility());
        dialog.mButton1.performClick();
        assertFalse(dialog.isShowing());

        dialog = ownerDialog(a, "HB00000004");
        assertEquals("This device is already bound to the account own****@example.com.", dialog.mText1.getText().toString());
        // Neither owned device was added to the account by these attempts.
        assertNull(Account.getInstance().findDeviceBySn("HB00000003"));
        assertNull(Account.getInstance().findDeviceBySn("HB00000004"));
    }

    @Test
    public void aSignedInAdminCanReenterThePasswordWithoutAnotherRequest() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes the preference before init reads it. This makes the account signed in
        // before the screen opens, which switches the owner dialog to its two-button take-over
        // form.
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("signed_in_user", "someone").commit();
        Account.getInstance().init(app, null, null);
        Activity a = open();
        ConfirmDialog dialog = ownerDialog(a, "HB00000003");
        assertTrue(dialog.mText1.getText().toString().endsWith("enter the device password again to take it over."));
        assertEquals("Give up", dialog.mButton1.getText().toString());
        assertEquals("Enter password", dialog.mButton2.getText().toString());
        // Enter password closes the dialog and empties the password field for a new entry.
        dialog.mButton2.performClick();
        assertFalse(dialog.isShowing());
        EditText password = a.findViewById(R.id.edit_sn_password);
        assertEquals("", password.getText().toString());

        // The same serial and the password again: the dialog opens at once, no progress dialog.
        password.setText("888888");
        a.findViewById(R.id.text_add_device).performClick();
        // Read straight after the click with no waitFor, so the new dialog must be built during
        // the click itself.
        ConfirmDialog again = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        assertEquals(View.VISIBLE, again.mButton2.getVisibility());
        assertTrue(again.mText1.getText().toString().endsWith("to take it over."));
    }
}
