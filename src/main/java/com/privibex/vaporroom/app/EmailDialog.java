/*
 * Shows a titleless newsletter signup dialog that collects an email address and a name and reports
 * the outcome through the ReadyListener given to the constructor. onCreate inflates the layout,
 * puts the dispensary name into the welcome text, gives each button its own ClickListener, and
 * gives both text fields a key listener that hides the soft keyboard on Enter. A button click
 * first reports to the listener, then cleanup detaches every listener and drops the view
 * references, and only then is the dialog dismissed.
 */
package com.privibex.vaporroom.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EmailDialog extends Dialog
{
  private String                 mDispensaryName;
  private ReadyListener          mReadyListener;

  private TextView               mEmailInstruction;
  private EditText               mEmailAddress;
  private EditText               mName;
  private Button                 mSubmit;
  private Button                 mCancel;

  public EmailDialog(Context context, 
                      String dispensaryName,
                      ReadyListener readyListener)
  {
    super(context);
    mDispensaryName = dispensaryName;
    mReadyListener = readyListener; 
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Window features must be requested before setContentView adds content, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.email_dialog);

    mEmailInstruction = (TextView)findViewById(R.id.email_instruction);
    mEmailInstruction.setText("Welcome to the " + mDispensaryName + " Mobile App! Signup to get the latest deals and menu items with our occasional newsletter.");
    
    mEmailAddress = (EditText)findViewById(R.id.email_address);
    mName = (EditText)findViewById(R.id.email_name);

    mSubmit = (Button)findViewById(R.id.email_buttonOK);
    mCancel = (Button)findViewById(R.id.email_buttonCancel);  
    mSubmit.setOnClickListener(new ClickListener());
    mCancel.setOnClickListener(new ClickListener());
    
    // handle enter key
    mEmailAddress.setOnKeyListener
    (
        new View.OnKeyListener()
        {
            // Only the key-down of Enter is consumed; every other key returns false so the
            // EditText still receives normal typing.
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
              boolean handled = false;

              if ( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) )
              {
                  // Hides the keyboard for the field's window but leaves focus and the typed text
                  // unchanged.
                  InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                  imm.hideSoftInputFromWindow(v.getWindowToken(), 0);            	
            	  handled = true;
              }
              return handled;
            }

        }
    );
    mName.setOnKeyListener
    (
        new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
              boolean handled = false;

              if ( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) )
              {
                  InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                  imm.hideSoftInputFromWindow(v.getWindowToken(), 0);            	
                  handled = true;
              }
              return handled;
            }

        }
    );    
  }

  public interface ReadyListener
  {
	  /**
	   * The submit button reports the raw field text, which is not validated, with fromSubmit
	   * true; the cancel button reports two empty strings with false.
	   */
	  public void ready(String email, String name, boolean fromSubmit);
  }

  /**
   * Nulls mEmailAddress and mName, so it must run only after their text has been read; once
   * listeners are detached, further clicks and keys no longer reach the callback.
   */
  private void cleanup()
  {
    mSubmit.setOnClickListener(null);
    mCancel.setOnClickListener(null);
    mEmailAddress.setOnKeyListener(null);
    mName.setOnKeyListener(null);
    mReadyListener = null;
    mEmailAddress = null;
    mName = null;
    mEmailInstruction = null;
    mSubmit = null;
    mCancel = null;
  }
  
  private class ClickListener implements android.view.View.OnClickListener
  {
	  public void onClick(View view)
	  {
        
        // Any view other than mCancel is treated as submit.
        if ( view == mCancel)
        	mReadyListener.ready("", "", false);
        else
        	mReadyListener.ready(mEmailAddress.getText().toString(), mName.getText().toString(), true);

        // cleanup precedes dismiss so no listener can fire on a view that is being torn down.
        cleanup();
        dismiss(); 
	  }
    
  }


}
