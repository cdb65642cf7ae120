/*
 * Collects characters from hardware key events into an off-screen EditText and, when Enter is
 * released, hands the trimmed text to a listener and clears the buffer. Key-down and key-up events
 * go through one shared TextKeyListener, which edits that EditText as if it had focus.
 * ACTION_MULTIPLE events, which carry a whole string at once, are appended directly. The view
 * itself must hold focus to receive the events, so it is made focusable in touch mode.
 */
package com.bririvo.Modules.posScanner;

import android.content.Context;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class KeyListenView extends View{
	public KeyListenView(Context context)
	{
		super(context);
		_editText=new EditText(context);
		// Both focus flags are needed so that dispatchKeyEvent reaches this view.
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	}
	
	EditText _editText;
	TextKeyListener _TextKeyListener=TextKeyListener.getInstance();
	
	public void setText(String text)
	{
		_editText.setText(text);
		// Keeps the cursor at the end, so the next character from TextKeyListener or
		// ACTION_MULTIPLE is appended rather than inserted.
		_editText.setSelection(text.length());
	}
	
	public String getText(){
		return _editText.getText().toString();
	}
	
	@Override     
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		boolean rs=true;
		    
        int keyCode = event.getKeyCode();  
        // Back keeps its default handling; every other key is consumed, because rs stays true.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
        	rs=super.dispatchKeyEvent(event);
        }
        else 
        {
	        if (event.getAction() == KeyEvent.ACTION_DOWN)
	        {
	            // Enter is skipped on key down so it never enters the buffer; its key up triggers
	            // the scan instead.
	            if(keyCode!=KeyEvent.KEYCODE_ENTER)
	            	_TextKeyListener.onKeyDown(_editText, _editText.getText(), keyCode, event);
	        }
	        else if(event.getAction() == KeyEvent.ACTION_MULTIPLE)
	        {   
	        	String text=event.getCharacters();
	        	if(text!=null && text.length()>0)
	        		setText(this.getText()+text);
	        }
	        else if (event.getAction() == KeyEvent.ACTION_UP)
	        {
	            if (keyCode == KeyEvent.KEYCODE_ENTER)
	            {
	            	String s = getText().trim();
	            	// Empty or whitespace-only input is dropped without calling the listener, and
	            	// the buffer is kept.
	            	if (s.length() > 0)
	            	{
	            		setText("");
	            		if (_listener != null)
	            		{
	            			// Listener exceptions are swallowed, so a failing handler cannot break
	            			// key dispatch.
	            			try
							{
								_listener.OnScan(this, s);
							}
							catch (Exception e)
							{
							}
	            		}
	            	}
	            }
	            else
	            	_TextKeyListener.onKeyUp(_editText, _editText.getText(), keyCode, event);
	        }
        } 
        return rs;
	}
	
	public interface OnScanListener
	{
		void OnScan(KeyListenView sender,String value);
	}
	
	OnScanListener _listener;

	public void setOnScanListener(OnScanListener listener)
	{
		this._listener = listener;
	}

}
