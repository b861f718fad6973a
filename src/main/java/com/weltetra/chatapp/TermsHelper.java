/*
 * Makes part of a label tappable so that it opens a terms dialog, and keeps a terms checkbox in
 * step with the user's choice in that dialog. createClickableArea puts a click span over the agree
 * statement, and a tap on it calls showTerms. showTerms shows the terms layout in an AlertDialog.
 * Agree ticks the checkbox and clears its error, and Disagree unticks it and sets an error
 * message.
 */
package com.weltetra.chatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.weltetra.chatapp.uk.R;

public class TermsHelper
{
	public static void createClickableArea(final Activity context, TextView termsLabel, final CheckBox checkboxTerms)
	{
		SpannableString span = new SpannableString(context.getString(R.string.terms_agree_statement));
		// The span covers characters 15 through 42, since the end index is exclusive, so the agree
		// statement string must be at least 43 characters long or setSpan throws.
		span.setSpan(new ClickableSpan()
		{	
			@Override
			public void onClick(View widget)
			{
				showTerms(context, checkboxTerms);
			}
		}, 15, 43, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		termsLabel.setText(span);
		// Without LinkMovementMethod, taps on the span never reach its onClick.
		termsLabel.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	public static void showTerms(final Activity context, final CheckBox checkboxTerms)
	{
		DialogInterface.OnClickListener termsChoiceListener = new DialogInterface.OnClickListener()
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which)
		    {
		        // Both buttons share one listener and are told apart by which. Dismissing the
		        // dialog without a button leaves the checkbox as it was.
		        switch (which)
		        {
		            case DialogInterface.BUTTON_POSITIVE:
		            	checkboxTerms.setChecked(true);
		            	checkboxTerms.setError(null);
		                break;
		            case DialogInterface.BUTTON_NEGATIVE:
		            	checkboxTerms.setChecked(false);
		            	checkboxTerms.setError(context.getString(R.string.terms_error));
		                break;
		        }
		    }
		};
		
		// The parent is null because the dialog supplies the container for the view.
		View termsView = context.getLayoutInflater().inflate(R.layout.layout_terms, null);
		TextView terms = (TextView)termsView.findViewById(R.id.textTerms);
		terms.setMovementMethod(LinkMovementMethod.getInstance());
		
		new AlertDialog.Builder(context)
		.setTitle(R.string.terms_and_conditions)
		.setView(termsView)
		.setPositiveButton(R.string.agree, termsChoiceListener)
		.setNegativeButton(R.string.disagree, termsChoiceListener)
		.show();
	}
}
