/*
 * Shows a prompt from a layout, with a message and left and right buttons whose text is fixed at
 * construction. The constructor inflates and fills the view; the dialog itself is built on the
 * first show(left, right) call, so dismiss, cancel, isShowing, show() and setCancelable need that
 * call to have run first.
 */
package com.selletor.library.app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selletor.library.app.R;

public class TipDialog {

    private Context context;
    private View view;
    private TextView title;
    private Button leftButton;
    public Button rightButton;
    private String message;
    private String buttonLeftText;
    private String buttonRightText;

    private AlertDialog dialog;

    public TipDialog(Context context, String message, String buttonLeftText,String buttonRightText) {
        super();
        this.context = context;
        this.message = message;
        this.buttonLeftText = buttonLeftText;
        this.buttonRightText = buttonRightText;
        init();
    }

    /**
     * Before the dialog exists this does nothing, so call it after show(left, right). One flag
     * sets both outside-touch and back-key cancelling.
     */
    public void setCancelable(boolean isCanceledOnTouchOutside) {
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
            dialog.setCancelable(isCanceledOnTouchOutside);
        }
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.dialog_tips, null);
        //获取控件
        title = (TextView) view.findViewById(R.id.dialog_title);
        leftButton = (Button) view.findViewById(R.id.dialog_cancel);
        rightButton = (Button) view.findViewById(R.id.dialog_sure);

        //初始化数据
        title.setText(message);
        leftButton.setText(buttonLeftText);
        rightButton.setText(buttonRightText);

        // A null label hides that button and the child at index 1 of its parent, the divider in
        // the button row.
        if (buttonLeftText == null) {
            leftButton.setVisibility(View.GONE);
            View divider = ((LinearLayout)leftButton.getParent()).getChildAt(1);
            divider.setVisibility(View.GONE);
        }

        if (buttonRightText == null) {
            rightButton.setVisibility(View.GONE);
            View divider = ((LinearLayout)rightButton.getParent()).getChildAt(1);
            divider.setVisibility(View.GONE);
        }



    }

    public TipDialog show(final View.OnClickListener left, final View.OnClickListener right) {

        // A built but hidden dialog is shown again; the first call builds it with the dialog style
        // and sets the content view after showing it. Errors are printed, and the listeners below
        // are still set.
        try {
            if (dialog != null) {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
            if (context != null && dialog == null) {
                dialog = new AlertDialog.Builder(context, R.style.dialog).show();
                dialog.setContentView(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each call replaces the listeners, so only the latest callbacks run. A click hides the
        // dialog before the caller's callback runs, and a null callback just closes it.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                cancel();
                if (left != null) {
                    left.onClick(v);
                }

            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                cancel();
                if (right != null) {
                    right.onClick(v);
                }
            }
        });

        return this;
    }

    /**
     * 使对话框消失
     */
    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * 使对话框消失
     */
    public void cancel() {
        dialog.cancel();
    }

    /**
     * 判断对话框是否正在显示
     * @return true or false
     */
    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * 显示该对话框
     */
    public void show() {
        dialog.show();
    }

}
