/*
 * Builds a themed modal alert from the pn_alert layout, with a message and one or two buttons
 * chosen by GarbevanAlertType. The click handlers installed in the constructor call the optional
 * listeners and then close the dialog. The positive button dismisses it and the negative button
 * cancels it.
 */
package com.garbevan.ui.parts;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garbevan.PlatformConfig;
import com.garbevan.R;

public class GarbevanAlertDialog extends Dialog {
    /**
     * Optional click callbacks that can be set at any time before a click, since the button
     * handlers read these fields only when pressed.
     */
    private View.OnClickListener positiveButtonListener = null;
    private View.OnClickListener negativeButtonListener = null;
    
    /**
     * Alert Type<br>
     * <br>
     * OK: Only display Positive button.<br>
     * OK_CANCEL: Display both Positive and Negative button.
     */
    public static enum GarbevanAlertType {
        OK,
        OK_CANCEL;
    }
    
    /**
     * Null button texts fall back to the PN_OK and PN_CANCEL strings; for type OK the negative
     * button is hidden and gets no handler.
     */
    public GarbevanAlertDialog(Activity activity, String positiveText, String negativeText, String title, String message, GarbevanAlertType type) {
        super(activity, R.style.Theme_GarbevanAlertDialog);
        
        setContentView(R.layout.pn_alert);
        setTitle(title);
        
        getMessageTextView().setText(message);
        
        getPositiveButton().setText(positiveText == null ? activity.getResources().getString(R.string.PN_OK) : positiveText);
        getPositiveButton().setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                
                if(positiveButtonListener != null) positiveButtonListener.onClick(v);
                
                dismiss();
            }
        });
        
        if (type == GarbevanAlertType.OK_CANCEL) {
            getNegativeButton().setText(negativeText == null ? activity.getResources().getString(R.string.PN_CANCEL) : negativeText);
            getNegativeButton().setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    
                    if(negativeButtonListener != null) negativeButtonListener.onClick(v);
                    
                    // Uses cancel rather than dismiss, so a cancel listener on the dialog also
                    // runs.
                    cancel();
                }
            });
        } else {
            getNegativeButton().setVisibility(View.GONE);
        }
        
        // When the platform config enables it, its alert button color is applied to each visible
        // button.
        if(PlatformConfig.getInstance().hasEnabledOriginalAleartButtonColor()) {
            getPositiveButton().setTextColor(PlatformConfig.getInstance().getOriginalAlertButtonColor());
            if (type == GarbevanAlertType.OK_CANCEL) {
                getNegativeButton().setTextColor(PlatformConfig.getInstance().getOriginalAlertButtonColor());
            }
        }
        
    }
    
    public void setOnPositiveButtonClickListener(View.OnClickListener listener) {
        this.positiveButtonListener = listener;
    }
    
    public void setOnNegativeButtonClickListener(View.OnClickListener listener) {
        this.negativeButtonListener = listener;
    }
    
    /**
     * A BadTokenException, raised when the owning activity's window can no longer host the dialog,
     * is logged and the dialog is not shown.
     */
    public void show() {
        try {
            super.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Back presses skip Dialog's own key handling, so the dialog is closed through its buttons.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) return false;
        return super.onKeyDown(keyCode, event);
    }
    
    // Common button
    private Button getPositiveButton() {
    	return (Button) findViewById(R.id.PositiveButton);
    }
    
    private Button getNegativeButton() {
    	return (Button) findViewById(R.id.NegativeButton);
    }
    
    private TextView getMessageTextView() {
    	return (TextView) findViewById(R.id.MessageTextView);
    }
}
