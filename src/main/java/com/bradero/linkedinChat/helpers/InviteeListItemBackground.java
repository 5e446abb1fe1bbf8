/*
 * A LinearLayout row that keeps its own checked flag so a list in a choice mode can mark it,
 * showing the selection drawable while checked and a transparent background otherwise.
 */
package com.bradero.linkedinChat.helpers;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.bradero.linkedinChat.R;

public class InviteeListItemBackground extends LinearLayout implements Checkable {

    /**
     * Starts false, and the background is not touched until setChecked is first called, so a new
     * row keeps whatever background its layout gives it.
     */
    private boolean isChecked;
    
    public InviteeListItemBackground(Context context) {
        super(context);
    }
    
    public InviteeListItemBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean isChecked) {
    	this.isChecked = isChecked;    	
    	if ( isChecked )	
    		setBackgroundResource(R.drawable.invitee_list_selected_drawable);
    	else
    		setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public boolean isChecked() {
		return isChecked;
    }

    @Override
    public void toggle() {
    	// Goes through setChecked so the background always follows the flag.
    	setChecked(!isChecked);
    }

}
