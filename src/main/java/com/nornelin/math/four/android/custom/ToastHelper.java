/*
 * Shows a custom toast with a colored background and a message, placed below the action bar. The
 * constructor creates the Toast and fixes its duration. show inflates a fresh layout and displays
 * it, and hide cancels the toast and hides the last message view.
 */
package com.nornelin.math.four.android.custom;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nornelin.math.four.android.Globals;
import com.nornelin.math.four.android.R;

public class ToastHelper {

    private TextView messageView = null ;
    private Button button = null ;
    private Toast toast = null ;
    private Activity activity = null ;
    private int duration = Toast.LENGTH_LONG ;
    /**
     * Holds a color resource ID, not a color value; show resolves it with getColor.
     */
    private int backgroundColor = R.color.red ;
    private String text = null ;

    public ToastHelper (Activity activity){
        this.activity = activity ;
        toast = new Toast(Globals.instance);
        this.duration = Toast.LENGTH_LONG ;
    }

    public ToastHelper (Activity activity, int duration){
        this.activity = activity ;
        toast = new Toast(Globals.instance);
        this.duration = duration ;
    }

    public void hide (){
        if (toast != null){
            toast.cancel();
        }

        if (messageView != null){
            messageView.setVisibility(View.GONE);
        }
    }

    /**
     * Takes a color resource ID, which is applied on the next call to show.
     */
    public void  setBackgroundColor (int color){
        backgroundColor = color ;
    }

    public void show (String text){
        LayoutInflater inflater = (LayoutInflater)Globals.instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated on every call, so messageView and button refer only to the latest
        // toast.
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.custom_toast_layout, null);
        layout.setBackgroundColor(Globals.instance.getResources().getColor(backgroundColor));
        messageView = (TextView) layout.findViewById(R.id.toast_mes_text);
        button = (Button) layout.findViewById(R.id.toast_button);
        messageView.setText(text);

        TypedArray ta =  activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        // Resolves the theme's action bar height in pixels, or 0 if the theme has none, and uses
        // it to offset the toast from the top.
        int actionBarHeight = (int) ta.getDimension(0, 0);
        ta.recycle();

        toast.setGravity(Gravity.TOP | Gravity.START | Gravity.FILL_HORIZONTAL, 0, actionBarHeight);

        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }


}
