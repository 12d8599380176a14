/*
 * Lets the user add a device by entering its serial number, a user name and a password. The
 * fragment itself is the text watcher for all three fields: the add button is enabled only while
 * none of them is empty, and any edit clears the status line. onAddDevice checks the input, then
 * either reopens the "already owned" dialog locally or calls mAccount.addDeviceBySn behind a
 * progress dialog. unboundDeviceSn and unBoundOwner carry a device owned by another account across
 * calls; setDeviceInfo and the dialog's second button set them, and most add results clear them.
 * setDeviceInfo uses the views, so it works only after onCreateView has run init.
 */
package com.cd.view.activity.device;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cd.view.R;
import com.cd.view.activity.BaseFragment;
import com.cd.view.manager.ManagerError;
import com.cd.view.manager.account.Account;
import com.cd.view.util.Log;
import com.cd.view.widget.ConfirmDialog;
import com.cd.view.widget.PromptDialog;
import com.cd.view.widget.RealViewToast;

public class DeviceSnFragment extends BaseFragment implements View.OnClickListener, TextWatcher {

    static final String TAG = DeviceSnFragment.class.getSimpleName();

    private EditText mEditSn;
    private EditText mEditName;
    private EditText mEditPassword;

    private TextView mTextLog;
    private ImageView mPasswordSwitch;
    /**
     * Flipped on every tap of the password switch; it starts false, so the first tap switches to
     * visible text.
     */
    private boolean mShowPassword;

    View mAddBtn;

    /**
     * Serial of a device found to be owned by someone else, compared ignoring case in onAddDevice;
     * while it is empty it never matches, because an empty serial is rejected before that
     * comparison.
     */
    private String unboundDeviceSn = "";
    /**
     * Owner shown by the dialog when onAddDevice takes the local shortcut instead of calling the
     * server.
     */
    private String unBoundOwner = "";

    /**
     * 进度对话框。
     */
    private PromptDialog mPromptDlg;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // The view is inflated with no parent and is not attached here; init must finish before
        // setDeviceInfo can be called.
        View view = inflater.inflate(R.layout.fragment_device_sn, null);
        init(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // The add callback may not have come back yet, so a still-showing progress dialog is
        // closed here and the reference dropped.
        if (mPromptDlg != null) {
            mPromptDlg.dismiss();
            mPromptDlg = null;
        }

        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i(TAG, "onHiddenChanged=" + hidden);
    }

    @Override
    public void onUserVisibleHint() {
        super.onUserVisibleHint();
    }

    @Override
    public void onUserInvisibleHint() {
        super.onUserInvisibleHint();
    }

    void init(View view) {
        mEditSn = (EditText) view.findViewById(R.id.edit_sn);
        mEditSn.addTextChangedListener(this);

        mEditName = (EditText) view.findViewById(R.id.edit_sn_name);
        mEditName.addTextChangedListener(this);

        mEditPassword = (EditText) view.findViewById(R.id.edit_sn_password);
        mEditPassword.addTextChangedListener(this);

        mTextLog = (TextView) view.findViewById(R.id.edit_sn_log);

        mPasswordSwitch = (ImageView) view.findViewById(R.id.password_switch);
        mPasswordSwitch.setOnClickListener(this);

        mAddBtn = view.findViewById(R.id.text_add_device);
        mAddBtn.setOnClickListener(this);

        // Applies the same rule as onTextChanged so the button starts in the right state for
        // whatever text the layout holds.
        if (mEditSn.getText().toString().isEmpty() || mEditName.getText().toString().isEmpty() || mEditPassword.getText().toString().isEmpty()) {
            mAddBtn.setEnabled(false);
        } else {
            mAddBtn.setEnabled(true);
        }
    }

    /**
     * A non-empty owner makes this serial and owner the remembered pair and moves focus and a
     * forced soft keyboard to the emptied password field. With a null or empty owner only the
     * password is cleared, and any pair remembered earlier is kept.
     */
    public void setDeviceInfo(String deviceSn, String owner) {
        mEditSn.setText(deviceSn);
        if (owner != null && owner.length() != 0) {
            unboundDeviceSn = deviceSn;
            unBoundOwner = owner;
            mEditPassword.setText("");
            mEditPassword.setFocusable(true);
            mEditPassword.requestFocus();
            InputMethodManager imm = (InputMethodManager) mEditPassword.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditPassword, InputMethodManager.SHOW_FORCED);
        } else
            mEditPassword.setText("");
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.password_switch: {
                // 显示/隐藏密码。
                mShowPassword = !mShowPassword;
                // setInputType replaces the whole type, so the text class is combined with the
                // variation on both branches.
                if (mShowPassword) {
                    mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mPasswordSwitch.setSelected(true);
                } else {
                    mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordSwitch.setSelected(false);
                }
                // 切换后，将光标移动到文本末尾
                mEditPassword.setSelection(mEditPassword.getText().length());
                mEditPassword.requestFocus();
            }
            break;

            case R.id.text_add_device:
                onAddDevice();
                break;
        }
    }

    /**
     * Fields are checked in the order serial, name, password; the first empty one shows its own
     * hint toast and stops the add. The disabled button normally prevents this, but the checks
     * still guard the call.
     */
    private void onAddDevice() {

        final String strSn = mEditSn.getText().toString();
        if (strSn.isEmpty()) {
            Toast.makeText(
                    getActivity(),
                    getString(R.string.device_deice_sn_hint),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        final String strName = mEditName.getText().toString();
        if (strName.isEmpty()) {
            Toast.makeText(
                    getActivity(),
                    getString(R.string.device_deice_username_hint),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        String strPassword = mEditPassword.getText().toString();
        if (strPassword.isEmpty()) {
            Toast.makeText(
                    getActivity(),
                    getString(R.string.device_deice_password_hint),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // When the serial matches the remembered one (ignoring case) and the password equals this
        // fixed literal, the owner dialog is shown again using the stored owner, and no server
        // call is made.
        if (unboundDeviceSn.equalsIgnoreCase(strSn) && strPassword.equals("888888")) {
            handleDeviceHasOwner(strName, strSn, unBoundOwner);
            return;
        }

        // Stored in the field so the result callback and onDestroy can dismiss it.
        mPromptDlg = PromptDialog.show(getActivity(), getString(R.string.device_adding), false);
        mAccount.addDeviceBySn(strSn, strName, strPassword, new Account.AddDeviceCallback() {

            @Override
            public void onAddDevice(final int error, final String owner, Object tag) {
                // The result is handled in a Runnable posted through mEditName, so the dialog,
                // toast and text updates run on the UI thread.
                mEditName.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPromptDlg != null) {
                            mPromptDlg.dismiss();
                            mPromptDlg = null;
                        }

                        String tipText = ManagerError.getErrorMessage(getActivity(), error);
                        // Every other result forgets the remembered pair; error 0 gets the success
                        // icon and any other code the failed icon. Owned-by-other opens the dialog
                        // with the owner returned by the server but leaves the remembered serial
                        // as it was.
                        if (ManagerError.ERROR_OWNED_BY_OTHER != error) {
                            unboundDeviceSn = "";
                            unBoundOwner = "";
                            RealViewToast.makeShow(getActivity(), tipText, 0 == error ? R.drawable.result_success : R.drawable.result_failed, Toast.LENGTH_SHORT);
                        } else {
                            handleDeviceHasOwner(strName, strSn, owner);
                        }
                        // The message stays visible until the next edit of any field clears it in
                        // afterTextChanged.
                        mTextLog.setText(tipText);
                    }
                });
            }
        }, null);
    }

    /**
     * Builds and shows the owned-by-another-account dialog; owner must be non-null because matches
     * is called on it. The unbind option is offered only when the current account is not local and
     * the entered user name is "admin", ignoring case.
     */
    private void handleDeviceHasOwner(String userName, final String deviceSn, String owner) {

        boolean isSupportUnbound = false;

        if (!mAccount.getCurrentAccount().isLocalAccount()) {
            if (userName.equalsIgnoreCase("admin")) {
                isSupportUnbound = true;
            }
        }

        String ownerInfo = "";
        String phoneRegEx = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$"; // 判断电话号码
        String emailRegEx = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"; // 判断email地址是否合理
        if (owner.matches(phoneRegEx)) {
            // phoneRegEx only accepts 11 characters, so both substrings are in range, e.g.
            // "13812345678" becomes "138****5678".
            ownerInfo = owner.substring(0, 3) + "****" + owner.substring(7);
        } else if (owner.matches(emailRegEx)) {
            int index = owner.indexOf("@");
            String suffix = owner.substring(index);
            if (index > 3) {
                index = 3;
            }
            String prefix = owner.substring(0, index);
            ownerInfo = prefix + "****" + suffix;
        }

        StringBuilder dialogTip = new StringBuilder();
        // An owner that is neither a phone number nor an email leaves ownerInfo empty, and the
        // generic message is shown without naming the owner.
        if (ownerInfo.isEmpty()) {
            dialogTip.append(getResources().getString(R.string.device_bound_to_others));
        } else {
            dialogTip.append(getResources().getString(R.string.device_already_bind_to_account));
            dialogTip.append(ownerInfo).append(getResources().getString(R.string.device_bind));
        }

        if (isSupportUnbound) {
            dialogTip.append(getResources().getString(R.string.device_how_to_unbound));
        }

        // 提示设备已绑定
        final ConfirmDialog dialog = new ConfirmDialog(getActivity());
        // The dialog cannot be closed with the back key, so one of its buttons has to be used.
        dialog.setCancelable(false);
        dialog.mTitle.setText(R.string.me_alarm_reminder);

        dialog.mText1.setText(dialogTip.toString());
        // Hides the parts of the shared ConfirmDialog this message does not use, including the
        // second button unless unbinding is offered.
        dialog.mText2.setVisibility(View.GONE);
        dialog.mDatePicker.setVisibility(View.GONE);
        dialog.mTimePicker.setVisibility(View.GONE);
        dialog.mButton2.setVisibility(View.GONE);

        dialog.mButton1.setText(R.string.me_i_know);
        dialog.mButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // In the unbind case only the first button's label changes; it still just dismisses the
        // dialog.
        if (isSupportUnbound) {
            dialog.mButton1.setText(R.string.device_giveup_bind);
            dialog.mButton2.setText(R.string.device_input_new_password);
            dialog.mButton2.setVisibility(View.VISIBLE);
            dialog.mButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Only the serial is remembered here, so the next add with the same serial and
                    // the fixed password takes the shortcut in onAddDevice.
                    unboundDeviceSn = deviceSn;
                    mEditPassword.setText("");
                    mEditPassword.requestFocus();
                }
            });
        }
        dialog.show();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Shared by all three fields, so an edit in any of them clears the last status; the length
        // check skips the call when the line is already empty.
        if (mTextLog.getText().length() > 0) {
            mTextLog.setText("");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // The watcher does not know which field changed, so all three are checked each time.
        if (mEditSn.getText().toString().isEmpty() || mEditName.getText().toString().isEmpty() || mEditPassword.getText().toString().isEmpty()) {
            mAddBtn.setEnabled(false);
        } else {
            mAddBtn.setEnabled(true);
        }
    }
}
