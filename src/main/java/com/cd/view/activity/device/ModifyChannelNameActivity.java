/*
 * Renames one channel of a device. The device serial arrives in the REQUEST_DEVICE_SN extra and
 * the channel index in "position", which defaults to 0. init wires the views and reads position
 * before onGetInitIntent looks up the device through mAccount, loads its channels and fills the
 * name field, so that order must be kept. Save checks the length, shows a progress dialog and
 * calls Channel.setName; success leaves through onBackPressed and failure shows the error as a
 * toast. A text watcher enables save and shows the clear button only while the field is not empty.
 */
package com.cd.view.activity.device;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cd.view.R;
import com.cd.view.activity.BaseActivity;
import com.cd.view.manager.ManagerError;
import com.cd.view.manager.device.Channel;
import com.cd.view.manager.device.Device;
import com.cd.view.util.Log;
import com.cd.view.widget.PromptDialog;

import java.util.List;

public class ModifyChannelNameActivity extends BaseActivity {
    public final static String REQUEST_DEVICE_SN = "DeviceSn";

    /**
     * Longest name accepted on save, counted with String.length, so 16 characters triggers the
     * prompt and no request is sent.
     */
    final static int CHANNEL_NAME_LENGTH_MAX = 15;

    final static String TAG = ModifyChannelNameActivity.class.getSimpleName();

    Device mDevice;
    EditText mChannelName;
    TextView mSaveBtn;
    View mDeleteBtn;
    InputMethodManager mInputManager;
    private List<Channel> mChannels;

    private int position;

    /**
     * 进度对话框。
     */
    private PromptDialog mPromptDlg;

    public ModifyChannelNameActivity() {
        mDevice = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modify_channel_name);
        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // onGetInitIntent reads position and mChannelName, which init sets, so it must run second.
        init();
        onGetInitIntent();
    }

    @Override
    protected void onDestroy() {
        if (mPromptDlg != null) {
            mPromptDlg.dismiss();
            mPromptDlg = null;
        }

        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is returned on every exit through back, including the back arrow and leaving
        // without saving.
        setResult(RESULT_OK);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    void init() {
        ((TextView) findViewById(R.id.title_center)).setText(R.string.device_modify_channel_name);
        View menuBack = findViewById(R.id.menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        position = getIntent().getIntExtra("position", 0);

        mChannelName = (EditText) findViewById(R.id.device_name);
        mSaveBtn = (TextView) findViewById(R.id.save);
        String channelName = mChannelName.getText().toString();
        // Only disables save when the layout starts empty; the loaded channel name is put in later
        // by onGetInitIntent.
        if (channelName.isEmpty()) {
            mSaveBtn.setEnabled(false);
            mSaveBtn.setTextColor(Color.parseColor("#89d2fa"));
        }

        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChannelName.getText().toString().length() > CHANNEL_NAME_LENGTH_MAX) {
                    Toast.makeText(ModifyChannelNameActivity.this, getResources().getString(R.string.device_devicename_prompt), Toast.LENGTH_SHORT).show();
                } else {
                    mPromptDlg = PromptDialog.show(ModifyChannelNameActivity.this, R.string.device_modifying, false);
                    // Uses the channel list loaded in onGetInitIntent, indexed by the position
                    // read in init.
                    Channel channel = mChannels.get(position);
                    channel.setName(mChannelName.getText().toString(), new Channel.SetNameCallback() {
                        @Override
                        public void onSetName(final int error, Object tag) {
                            // Results are applied in a Runnable posted through mChannelName, so
                            // the dialog, navigation and toast run on the UI thread.
                            mChannelName.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mPromptDlg != null) {
                                        mPromptDlg.dismiss();
                                        mPromptDlg = null;
                                    }
                                    if (error == 0) {
                                        onBackPressed();
                                    } else {
                                        String text = ManagerError.getErrorMessage(ModifyChannelNameActivity.this, error);
                                        Toast.makeText(ModifyChannelNameActivity.this, text, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }, null);
                }
            }
        });


        mDeleteBtn = findViewById(R.id.delete_btn);
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the watcher, which disables save and hides this button.
                mChannelName.setText("");
            }
        });

        mChannelName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Empty text disables save, dims its colour and hides the clear button; any other
                // text reverses all three.
                if ("".equals(mChannelName.getText().toString())) {
                    mSaveBtn.setEnabled(false);
                    mSaveBtn.setTextColor(Color.parseColor("#89d2fa"));
                    mDeleteBtn.setVisibility(View.GONE);
                } else {
                    mSaveBtn.setEnabled(true);
                    mSaveBtn.setTextColor(Color.parseColor("#ffffff"));
                    mDeleteBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    void onGetInitIntent() {
        Intent intent = getIntent();
        String deviceSn = intent.getStringExtra(REQUEST_DEVICE_SN);
        Log.i(TAG, "接收初始化参数：deviceSn=" + deviceSn);
        // A serial unknown to the account, or a missing extra, closes the screen with the same
        // slide used for back.
        mDevice = mAccount.findDeviceBySn(deviceSn);
        if (mDevice == null) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            mChannels = mDevice.getChannels();
            String channelName = mChannels.get(position).getName();
            // setText fires the watcher, which enables save; the check below disables it again, so
            // an unchanged name cannot be saved until the user edits it.
            mChannelName.setText(channelName);
            mChannelName.setSelection(channelName.length());
            if (mChannelName.getText().toString().equals(channelName)) {
                mSaveBtn.setEnabled(false);
                mSaveBtn.setTextColor(Color.parseColor("#89d2fa"));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only touches not consumed by a child view reach here; a press on empty space hides the
        // soft keyboard for the focused view.
        if (MotionEvent.ACTION_DOWN == ev.getAction()) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                mInputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(ev);
    }
}
