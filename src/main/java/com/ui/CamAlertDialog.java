/*
 * Custom dialog built by a fluent Builder from one inflated layout. Builder setters only record
 * text, listeners and flags; int resource ids are turned into strings at once through the context.
 * setView is the exception: it adds a view into the layout's custom_view container immediately.
 * create() turns that state into a CamAlertDialog: it shows or hides the title bar, the message
 * and each of the three buttons, tints the title, and wires each visible button to call its
 * listener and then dismiss. show() calls create() and displays the result only when the context
 * is an Activity that is not finishing.
 */
package com.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldano.dvsonghan.R;

/**
 * wapper the AlertDialog
 * 
 */
public class CamAlertDialog extends Dialog {

    private Context mContext;

    /**
     * With isFullscreen set, the context is cast to Activity and made the owner, so a non-Activity
     * context throws ClassCastException here.
     */
    public CamAlertDialog(Context context, int theme, boolean isFullscreen) {
        super(context, theme);
        this.mContext = context;
        if (isFullscreen) {
            setOwnerActivity((Activity) context);
        }
    }

    public CamAlertDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
    }

    public CamAlertDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     * Helper class for creating a custom dialog
     */
    public static class Builder {
        private Context mContext;
        private String mTitle;
        private String mMessage;
        private String mPositiveBtnText;
        private OnClickListener mPositiveBtnListener;
        private String mNegativeBtnText;
        private OnClickListener mNegativeBtnListener;
        private String mNeutralBtnText;
        private OnClickListener mNeutralBtnListener;
        /**
         * Passed to Dialog.setCancelable, which governs the back key; create() always turns off
         * cancelling by an outside touch.
         */
        private boolean mCancelable = true;
        /**
         * Inflated in the constructor so that setView can add into it before create();
         * replaceContentView swaps it out.
         */
        private View mContentView;
        /**
         * Selects the first colour over the second for the title text and its separator.
         */
        private boolean mIsError = false;
        /**
         * Read only in create(), where it goes to the dialog constructor, so it must be set before
         * create() or show().
         */
        private boolean mIsFullscreen = false;

        public boolean isIsFullscreen() {
            return mIsFullscreen;
        }

        public void setIsFullscreen(boolean mIsFullscreen) {
            this.mIsFullscreen = mIsFullscreen;
        }

        public Builder(Context context) {
            this.mContext = context;
            // Each Builder owns one layout instance. A second create() would hand the same view,
            // which is already the first dialog's content, to another dialog.
            this.mContentView = LayoutInflater.from(mContext).inflate(
                    R.layout.dialog_alert_general, null);
        }

        public Builder setIsError(boolean isError) {
            this.mIsError = isError;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.mCancelable = cancelable;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int message) {
            // Resolved through mContext at once, as are the other int overloads of the title and
            // button setters.
            mMessage = mContext.getString(message);
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            mTitle = mContext.getString(titleId);
            return this;
        }

        public Builder setPositiveButton(int textId, OnClickListener listener) {
            this.mPositiveBtnText = mContext.getString(textId);
            // The button appears whenever the text is non-null. A null listener still gives a
            // working button that just dismisses the dialog.
            this.mPositiveBtnListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveBtnText,
                OnClickListener listener) {
            this.mPositiveBtnText = positiveBtnText;
            this.mPositiveBtnListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, OnClickListener listener) {
            this.mNegativeBtnText = mContext.getString(textId);
            this.mNegativeBtnListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeBtnText,
                OnClickListener listener) {
            this.mNegativeBtnText = negativeBtnText;
            this.mNegativeBtnListener = listener;
            return this;
        }

        public Builder setNeutralButton(int textId, OnClickListener listener) {
            this.mNeutralBtnText = mContext.getString(textId);
            this.mNeutralBtnListener = listener;
            return this;
        }

        public Builder setNeutralButton(String neutralBtnText,
                OnClickListener listener) {
            this.mNeutralBtnText = neutralBtnText;
            this.mNeutralBtnListener = listener;
            return this;
        }

        /**
         * Set the dialog of Custom layout
         */
        public Builder setView(View v) {
            ((ViewGroup) mContentView.findViewById(R.id.custom_view))
                    .addView(v);
            return this;
        }

        /**
         * Replace the whole dialog custom layout, you need create the buttons
         * by yourself
         */
        public Builder replaceContentView(View mContentView) {
            // create() looks up the title, message, separator and button ids in this view and uses
            // them without null checks, so a replacement must contain all of them. Any setView
            // calls made earlier went into the discarded default layout.
            this.mContentView = mContentView;
            return this;
        }

        /**
         * Create the general alert Dialog
         */
        public CamAlertDialog create() {
            // Always uses the Dialog_General style; only the fullscreen flag varies between
            // dialogs.
            final CamAlertDialog dialog = new CamAlertDialog(mContext,
                    R.style.Dialog_General, mIsFullscreen);
            dialog.setContentView(mContentView);
            dialog.setCancelable(mCancelable);
            // Fixed regardless of mCancelable, so touching outside never closes the dialog; at
            // most the back key does.
            dialog.setCanceledOnTouchOutside(false);

            final View titleBar = mContentView.findViewById(R.id.title_bar);
            final TextView titleText = (TextView) mContentView
                    .findViewById(R.id.title);
            final View separator = mContentView
                    .findViewById(R.id.title_separator);

            // Both values are opaque ARGB colours; whichever is chosen tints both the title and
            // its separator.
            final int textColor = mIsError ? 0xffd11f30 : 0xff7ccb21;
            titleText.setTextColor(textColor);
            separator.setBackgroundColor(textColor);

            // A null title hides the whole title bar, not just the text.
            if (mTitle != null) {
                titleBar.setVisibility(View.VISIBLE);
                titleText.setText(mTitle);
            } else {
                titleBar.setVisibility(View.GONE);
            }

            // The message follows the same rule: null hides it, and any other string, even an
            // empty one, shows it.
            if (mMessage != null) {
                mContentView.findViewById(R.id.message)
                        .setVisibility(View.VISIBLE);
                ((TextView) mContentView.findViewById(R.id.message))
                        .setText(mMessage);
            } else {
                mContentView.findViewById(R.id.message)
                        .setVisibility(View.GONE);
            }
            final Button positiveBtn = (Button) mContentView
                    .findViewById(R.id.positive_btn);
            final Button neutralBtn = (Button) mContentView
                    .findViewById(R.id.Neutral_btn);
            final Button negativeBtn = (Button) mContentView
                    .findViewById(R.id.negative_btn);
            final LinearLayout layout_positive_btn = (LinearLayout) mContentView
                    .findViewById(R.id.layout_positive_btn);
            final LinearLayout layout_Neutral_btn = (LinearLayout) mContentView
                    .findViewById(R.id.layout_Neutral_btn);
            final LinearLayout layout_negative_btn = (LinearLayout) mContentView
                    .findViewById(R.id.layout_negative_btn);
            // For each of the three buttons, non-null text shows it; null text hides its wrapping
            // layout rather than the button itself.
            if (mPositiveBtnText != null) {
                positiveBtn.setVisibility(View.VISIBLE);
                positiveBtn.setText(mPositiveBtnText);

                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener runs before dismiss, so it still sees the dialog showing;
                        // with no listener the click only dismisses.
                        if (mPositiveBtnListener != null) {
                            mPositiveBtnListener.onClick(dialog,
                                    DialogInterface.BUTTON_POSITIVE);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                layout_positive_btn.setVisibility(View.GONE);
            }

            if (mNeutralBtnText != null) {
                neutralBtn.setVisibility(View.VISIBLE);
                neutralBtn.setText(mNeutralBtnText);
                neutralBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mNeutralBtnListener != null) {
                            mNeutralBtnListener.onClick(dialog,
                                    DialogInterface.BUTTON_NEUTRAL);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                layout_Neutral_btn.setVisibility(View.GONE);
            }

            if (mNegativeBtnText != null) {
                negativeBtn.setVisibility(View.VISIBLE);
                negativeBtn.setText(mNegativeBtnText);
                negativeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mNegativeBtnListener != null) {
                            mNegativeBtnListener.onClick(dialog,
                                    DialogInterface.BUTTON_NEGATIVE);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                layout_negative_btn.setVisibility(View.GONE);
            }

            // When the positive and negative buttons both show, the positive wrapper's padding is
            // cleared.
            if (mPositiveBtnText != null && mNegativeBtnText != null) {
                layout_positive_btn.setPadding(0, 0, 0, 0);
            }

            // With all three buttons shown, the neutral wrapper gets 14dp on each side, e.g. 28px
            // at 320dpi.
            if (mPositiveBtnText != null && mNeutralBtnText != null
                    && mNegativeBtnText != null) {
                layout_Neutral_btn.setPadding(
                        convertDpToPixel(mContext, 14), 0,
                        convertDpToPixel(mContext, 14), 0);
            }

            return dialog;
        }

        public CamAlertDialog show() {
            final CamAlertDialog dialog = create();

            // Only a live Activity shows the dialog. For any other context, or a finishing
            // Activity, the created dialog is returned unshown and its isShowing() is false.
            if (mContext instanceof Activity) {
                if (!((Activity) mContext).isFinishing()) {
                    dialog.show();
                }
            }
            return dialog;
        }
    }

    public static int convertDpToPixel(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density at which 1dp equals 1px, so 14dp at 480dpi gives 14 * 3
        // = 42px. The cast truncates fractions, e.g. 14dp at 213dpi gives 18.6375 and returns 18.
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }
}
