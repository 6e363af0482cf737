/*
 * Static factories that build, show and return Android dialogs: indeterminate and horizontal
 * progress dialogs, OK/Cancel and Yes/No alerts, a text-input alert, single-button OK alerts and a
 * custom three-button layout. Each factory first checks that the owning Activity is not finishing
 * and returns null if it is, so callers must null-check the result. Clicks go to one
 * OnDialogBtnListener whose empty methods the caller overrides; a null listener leaves the buttons
 * with no callback. The standard alerts colour their buttons green after show().
 */
package ru.ralrovik.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ru.ralrovik.app.R;

public class DialogHelper {

    /**
     * The Context must really be an Activity, because the cast throws ClassCastException for any
     * other context. Every factory calls this first and returns null without showing anything when
     * the activity is finishing.
     */
    private static boolean canShowDialog(Context context) {
        return !((Activity) context).isFinishing();
    }

    public static ProgressDialog showProgress(Context activity) {
        // Shows a spinner dialog with a fixed loading title and message; the last argument true
        // makes it indeterminate, so no progress value is tracked. The caller keeps the returned
        // dialog in order to dismiss it later.
        return !canShowDialog(activity) ? null : ProgressDialog.show(activity, "Загрузка", "Пожалуйста, подождите...", true);
    }

    /**
     * Unlike showProgress, this builds a determinate horizontal bar that the caller advances with
     * setProgress on the returned dialog.
     */
    public static ProgressDialog showProgressWithProgress(Context activity) {
        if (!canShowDialog(activity)) {
            return null;
        }
        ProgressDialog pd = new ProgressDialog(activity);
        pd.setTitle("Загрузка");
        pd.setMessage("Пожалуйста, подождите...");
        // Indeterminate is switched off and the horizontal style is set before show(), because the
        // bar only displays a progress value when both are in place as it is created.
        pd.setIndeterminate(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.show();
        return pd;
    }

    /**
     * Message and title come from string resource ids. The positive button calls onOK() and the
     * negative one calls onCancel(), and both also close the dialog, as standard AlertDialog
     * buttons do.
     */
    public static AlertDialog showOKCancelDialog(final Context context, int dialogMessageRes, int dialogTitleRes, final OnDialogBtnListener onDialogBtnListener) {
        if (!canShowDialog(context)) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(dialogMessageRes)
                .setTitle(dialogTitleRes)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (onDialogBtnListener != null) {
                            onDialogBtnListener.onOK();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (onDialogBtnListener != null) {
                            onDialogBtnListener.onCancel();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        // getButton returns the buttons only once the dialog has been shown, so the green colour
        // is applied after show(); calling getButton first would give null and throw.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.green));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.green));
        return dialog;
    }

    /**
     * Same as the resource-id variant, but it takes plain strings, sets no title and lets the
     * caller label both buttons; the negative label comes before the positive one in the parameter
     * list.
     */
    public static AlertDialog showOKCancelDialog(final Context context, String dialogMessage, String dialogNegative, String dialogPositive, final OnDialogBtnListener onDialogBtnListener) {
        if (!canShowDialog(context)) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(dialogMessage)
                .setPositiveButton(dialogPositive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (onDialogBtnListener != null) {
                            onDialogBtnListener.onOK();
                        }
                    }
                })
                .setNegativeButton(dialogNegative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (onDialogBtnListener != null) {
                            onDialogBtnListener.onCancel();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.green));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.green));
        return dialog;
    }


    /**
     * Yes/No variant: the positive button calls onYes() and the negative one calls onNo(), so a
     * listener that only overrides onOK() gets no callback here.
     */
    public static AlertDialog showYesNoDialog(final Context context, int dialogMessageRes, int dialogTitleRes, final OnDialogBtnListener onDialogBtnListener) {
        if (!canShowDialog(context)) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(dialogMessageRes)
                .setTitle(dialogTitleRes)
                .setPositiveButton(R.string.dialog_btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (onDialogBtnListener != null) {
                            onDialogBtnListener.onYes();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (onDialogBtnListener != null) {
                            onDialogBtnListener.onNo();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.green));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.green));
        return dialog;
    }


    /**
     * Puts an EditText in the dialog's view and passes its text to onOK(String) when OK is tapped,
     * while cancel calls onCancel(). A resource id of 0 means not set: the hint falls back to
     * R.string.text_empty, and the message or title is skipped.
     */
    public static AlertDialog showOKCancelDialogWithTextEdit(final Context context, int dialogMessageRes, int inputHintRes, int dialogTitleRes, Object value, final OnDialogBtnListener onDialogBtnListener) {
        if (!canShowDialog(context)) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final EditText input = new EditText(context);
        input.setHint(inputHintRes == 0 ? R.string.text_empty : inputHintRes);

        if (value != null) {
            // The value is shown through toString(), so an Integer 5 pre-fills "5".
            input.setText(value.toString());
        }

        if (value instanceof Number) {
            // Numbers get a decimal keyboard; TYPE_NUMBER_FLAG_SIGNED is not set, so a minus sign
            // cannot be typed.
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        if (dialogMessageRes > 0) builder.setMessage(dialogMessageRes);
        if (dialogTitleRes > 0) builder.setTitle(dialogTitleRes);

        builder.setView(input);
        builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (onDialogBtnListener != null) {
                    // The captured final input is read at click time, so the listener gets the
                    // text as the user left it.
                    onDialogBtnListener.onOK(input.getText().toString());
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (onDialogBtnListener != null) {
                    onDialogBtnListener.onCancel();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.green));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.green));
        return dialog;
    }

    /**
     * Convenience overload with no initial value, which gives an empty plain-text field.
     */
    public static AlertDialog showOKCancelDialogWithTextEdit(final Context context, int dialogMessageRes, int inputHintRes, int dialogTitleRes, final OnDialogBtnListener onDialogBtnListener) {
        return showOKCancelDialogWithTextEdit(context, dialogMessageRes, inputHintRes, dialogTitleRes, null, onDialogBtnListener);
    }

    /**
     * Single OK button with a string message and a resource title; only the positive button
     * exists, so only it is coloured.
     */
    @SuppressWarnings("unused")
    public static AlertDialog showOKDialog(Context context, String dialogMessage, int dialogTitleRes, final OnDialogBtnListener onDialogBtnListener) {
        if (!canShowDialog(context)) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(dialogMessage)
                .setTitle(dialogTitleRes)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (onDialogBtnListener != null) {
                            onDialogBtnListener.onOK();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.green));
        return dialog;
    }

    /**
     * The same single-button alert, with both the message and the title given as strings.
     */
    public static AlertDialog showOKDialog(Context context, String dialogMessage, String dialogTitle, final OnDialogBtnListener onDialogBtnListener) {
        if (!canShowDialog(context)) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(dialogMessage)
                .setTitle(dialogTitle)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (onDialogBtnListener != null) {
                            onDialogBtnListener.onOK();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.green));
        return dialog;
    }


    /**
     * The same single-button alert, with both the message and the title given as resource ids.
     */
    public static AlertDialog showOKDialog(Context context, int dialogMessage, int dialogTitleRes, final OnDialogBtnListener onDialogBtnListener) {
        if (!canShowDialog(context)) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(dialogMessage)
                .setTitle(dialogTitleRes)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (onDialogBtnListener != null) {
                            onDialogBtnListener.onOK();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.green));
        return dialog;
    }

    /**
     * Takes an Activity because it inflates R.layout.dialog_igo through the activity's
     * LayoutInflater with no parent. The three layout buttons map to onYes(), onYesAndHide() and
     * onNo(). They are plain views rather than alert buttons, so a click does not close the
     * dialog; the listener has to dismiss the returned dialog itself. Returns null when the
     * activity is finishing.
     */
    public static AlertDialog showIGoDialog(final Activity context, final OnDialogBtnListener onDialogBtnListener) {
        AlertDialog dialog = null;
        if (canShowDialog(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View view = context.getLayoutInflater().inflate(R.layout.dialog_igo, null);
            // The layout must define dialogOkBtn, dialogOkHideBtn and dialogNoBtn; if any id is
            // absent, findViewById returns null and setOnClickListener throws.
            Button btn1 = (Button) view.findViewById(R.id.dialogOkBtn);
            btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onDialogBtnListener != null) {
                        onDialogBtnListener.onYes();
                    }
                }
            });

            Button btn2 = (Button) view.findViewById(R.id.dialogOkHideBtn);
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onDialogBtnListener != null) {
                        onDialogBtnListener.onYesAndHide();
                    }
                }
            });

            Button btn3 = (Button) view.findViewById(R.id.dialogNoBtn);
            btn3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onDialogBtnListener != null) {
                        onDialogBtnListener.onNo();
                    }
                }
            });

            builder.setView(view);
            dialog = builder.create();
            dialog.show();
        }
        return dialog;
    }

    /**
     * Callback base with empty bodies, so callers override only the events their dialog raises.
     * OK/Cancel alerts call onOK() and onCancel(), the text alert calls onOK(String) and
     * onCancel(), Yes/No alerts call onYes() and onNo(), and the custom layout calls onYes(),
     * onYesAndHide() and onNo().
     */
    public static class OnDialogBtnListener {
        public void onOK(String value) {
        }

        public void onOK() {
        }

        public void onYes() {
        }

        public void onYesAndHide() {
        }

        public void onNo() {
        }

        public void onCancel() {
        }

    }
}
