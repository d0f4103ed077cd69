/*
 * Builds a dialog from one shared layout with an optional title, a message and up to two or three
 * buttons, and returns it without showing it. Each overload inflates the layout and fills or hides
 * each part depending on whether its text argument is null. It wires every shown button to run its
 * callback, then removes the window title and makes the window background transparent. The button
 * handlers only run callbacks, so showing and dismissing the dialog are left to the caller or the
 * callbacks.
 */
package com.jalvevan.poisharing.official;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class SystemDialog {

    /**
     * Callback run when a dialog button is clicked. It takes no arguments, so an implementation
     * that needs the dialog or to know which button fired must capture that itself.
     */
    public interface SystemDialogMethod  {
        void systemDialogOnClick();
    }

    /**
     * Two-button variant. The int colour arguments are colour resource ids resolved through the
     * context's resources, not ARGB values, so a raw colour int would not resolve. A null title
     * removes the title row with GONE and a null label removes that button. Content is set as
     * given. The neutral button in the layout is not touched here and keeps whatever state the
     * layout declares.
     */
    public static Dialog systemMessageDialog(Context c,
                                             String title,
                                             String content,
                                             String positiveBtn, int positiveBtnTextColor, final SystemDialogMethod positiveMethod,
                                             String negativeBtn, int negativeBtnTextColor, final SystemDialogMethod negativeMethod){
        Dialog dialog=new Dialog(c);
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.view_sys_msg_dialog, null);


        TextView titleTextView = dialogView.findViewById(R.id.sysMsgTitle);
        if(title == null)
            titleTextView.setVisibility(View.GONE);
        else {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(title);
        }

        TextView contentTextView = dialogView.findViewById(R.id.sysMsgContent);
        contentTextView.setText(content);


        Button positiveTextView = dialogView.findViewById(R.id.sysMsgPositive);
        if(positiveBtn != null) {
            positiveTextView.setText(positiveBtn);
            // The colour id is resolved only when the label is present, so the colour argument of
            // a hidden button is never looked up.
            positiveTextView.setTextColor(c.getResources().getColor(positiveBtnTextColor));
            positiveTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With a null callback the button stays visible but a click does nothing; the
                    // dialog is not dismissed here in either case.
                    if(positiveMethod != null)
                        positiveMethod.systemDialogOnClick();
                }
            });
            positiveTextView.setVisibility(View.VISIBLE);
        }
        else
            positiveTextView.setVisibility(View.GONE);

        Button negativeTextView = dialogView.findViewById(R.id.sysMsgNegative);
        if(negativeBtn != null) {
            negativeTextView.setText(negativeBtn);
            negativeTextView.setTextColor(c.getResources().getColor(negativeBtnTextColor));
            negativeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(negativeMethod != null)
                        negativeMethod.systemDialogOnClick();
                }
            });
            negativeTextView.setVisibility(View.VISIBLE);
        }
        else
            negativeTextView.setVisibility(View.GONE);

        // This must come before setContentView, because a window feature cannot be requested once
        // content has been added. It removes the default title bar so that only the layout's own
        // title row can appear.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);

        // Clears the window's default background so that only the inflated layout's own background
        // is drawn around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    /**
     * Three-button variant, which adds the neutral button to the steps of the two-button variant
     * under the same null and colour-id rules. Each of the three callbacks is independent and may
     * be null.
     */
    public static Dialog systemMessageDialog(Context c,
                                             String title,
                                             String content,
                                             String positiveBtn, int positiveBtnTextColor, final SystemDialogMethod positiveMethod,
                                             String negativeBtn, int negativeBtnTextColor, final SystemDialogMethod negativeMethod,
                                             String neutralBtn, int neutralBtnTextColor, final SystemDialogMethod neutralMethod){
        Dialog dialog=new Dialog(c);
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.view_sys_msg_dialog, null);


        TextView titleTextView = dialogView.findViewById(R.id.sysMsgTitle);
        if(title == null)
            titleTextView.setVisibility(View.GONE);
        else {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(title);
        }

        TextView contentTextView = dialogView.findViewById(R.id.sysMsgContent);
        contentTextView.setText(content);


        Button positiveTextView = dialogView.findViewById(R.id.sysMsgPositive);
        if(positiveBtn != null) {
            positiveTextView.setText(positiveBtn);
            positiveTextView.setTextColor(c.getResources().getColor(positiveBtnTextColor));
            positiveTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(positiveMethod != null)
                        positiveMethod.systemDialogOnClick();
                }
            });
            positiveTextView.setVisibility(View.VISIBLE);
        }
        else
            positiveTextView.setVisibility(View.GONE);

        Button negativeTextView = dialogView.findViewById(R.id.sysMsgNegative);
        if(negativeBtn != null) {
            negativeTextView.setText(negativeBtn);
            negativeTextView.setTextColor(c.getResources().getColor(negativeBtnTextColor));
            negativeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(negativeMethod != null)
                        negativeMethod.systemDialogOnClick();
                }
            });
            negativeTextView.setVisibility(View.VISIBLE);
        }
        else
            negativeTextView.setVisibility(View.GONE);

        // A null neutral label hides this button with GONE, and its colour id is resolved only
        // when the button is shown.
        Button neutralTextView = dialogView.findViewById(R.id.sysMsgNeutral);
        if(neutralBtn != null) {
            neutralTextView.setText(neutralBtn);
            neutralTextView.setTextColor(c.getResources().getColor(neutralBtnTextColor));
            neutralTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(neutralMethod != null)
                        neutralMethod.systemDialogOnClick();
                }
            });
            neutralTextView.setVisibility(View.VISIBLE);
        }
        else
            neutralTextView.setVisibility(View.GONE);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }
}
