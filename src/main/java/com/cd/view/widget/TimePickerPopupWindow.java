/*
 * Shows a full-width, bottom-animated popup that holds a 24-hour time picker and OK and cancel
 * labels, all inflated from one layout resource. The constructor only builds the views and sets up
 * the window, so callers attach click handlers to the public fields, read the chosen time from the
 * picker, and show and dismiss the window themselves.
 */
package com.cd.view.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cd.view.R;

/**
 * 时间选择器弹出框
 */
public class TimePickerPopupWindow extends PopupWindow {

    /**
     * None of these three views gets a listener here, so tapping OK or cancel does nothing until
     * the caller adds one.
     */
    public TextView mOkBtn;
    public TextView mCancelBtn;
    public TimePicker mTimePicker;


    public TimePickerPopupWindow(Activity context) {
        super(context);
        //获取LayoutInflater实例
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //调用LayoutInflater实例的inflate();传入要弹出的页面布局，得到View实例
        View menuView = inflater.inflate(R.layout.time_picker_window, null);

        mOkBtn = (TextView) menuView.findViewById(R.id.btn_ok);
        mCancelBtn = (TextView) menuView.findViewById(R.id.btn_cancel);
        // These lookups return null if the layout lacks a matching id, which would fail on the
        // next call.
        mTimePicker = (TimePicker) menuView.findViewById(R.id.system_time_picker);

        //子控件不能获取焦点, 不能输入
        mTimePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        //时间为24小时格式
        mTimePicker.setIs24HourView(true);

        //设置弹出窗体内容View
        setContentView(menuView);
        //设置弹出窗体宽
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置弹出窗体高
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置弹出窗体可点击
        setFocusable(true);
        // Together with the focusable setting, this lets a touch outside the popup close it.
        setOutsideTouchable(true);
        //设置弹出窗体动画效果
        setAnimationStyle(R.style.bottom_menu_anim_style);
        //实例化一个透明的ColorDrawable
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        //setOutsideTouchable点击弹出框区域外会取消弹出窗口, 必须设置背景
        setBackgroundDrawable(dw);
    }

}
