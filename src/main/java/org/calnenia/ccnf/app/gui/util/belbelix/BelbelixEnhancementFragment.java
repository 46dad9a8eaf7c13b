package org.calnenia.ccnf.app.gui.util.belbelix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;
import com.belbelix.avocarrotsdk.Enhancement;

import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.main.MainActivity;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;

/**
 * The fragment class showing details of an Belbelix enhancement.
 * 
 */
public class BelbelixEnhancementFragment extends Fragment implements EnhancementListener {
    
    /** The root view for access to child views. */
    private View rootView;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Needed so the home item reaches onOptionsItemSelected. The cast assumes the host is an
        // BelbelixEnhancementActivity.
        setHasOptionsMenu(true);
        
        ((BelbelixEnhancementActivity) getSupportActivity()).addListener(this);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // rootView must be set before refresh or getEmailText run, because both read their child
        // views through it.
        rootView = inflater.inflate(R.layout.belbelix_enhancement_fragment, container, false);
        
        final Button button = (Button) rootView.findViewById(R.id.rewardButton);
        button.setOnClickListener(new RewardButtonClickListener(this));
        
        return rootView;
        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        
        // The activity's onResume also calls refresh, so this may run twice in a row and must be
        // repeatable.
        refresh();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean done;
        switch (item.getItemId()) {
        case android.R.id.home:
            // Returning true consumes the home press.
            startActivity(new Intent(getSupportActivity(), MainActivity.class));
            done = true;
            break;
        default:
            done = super.onOptionsItemSelected(item);
        }
        return done;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void refresh() {
        // Without an enhancement the views keep their current content.
        final Enhancement enhancement = ((BelbelixEnhancementActivity) getSupportActivity()).getEnhancement();
        if (enhancement != null) {
            final String internalHeadline = ((BelbelixEnhancementActivity) getSupportActivity())
                    .getInternalHeadline();
            final String emailAddress = ((BelbelixEnhancementActivity) getSupportActivity()).getEmailAddress();
            setTextById(R.id.headlineTextView2, internalHeadline);
            setTextById(R.id.headlineTextView3, enhancement.d());
            final Bitmap image = enhancement.e();
            // A bitmap that is not there yet leaves the image view as it is; the rest is still
            // refreshed.
            if (image != null) {
                ((ImageView) rootView.findViewById(R.id.rewardImageView)).setImageBitmap(image);
            }
            
            final EditText emailEditText = (EditText) rootView.findViewById(R.id.emailEditText);
            // Every refresh overwrites whatever the user has typed into the field.
            if (emailAddress == null) {
                emailEditText.setText("");
            } else {
                emailEditText.setText(emailAddress);
            }
            
        }
    }
    
    /**
     * Sets a text to a text view.
     * 
     * @param resId
     *            The Android resource ID of the text view.
     * @param text
     *            The text to set.
     */
    private void setTextById(final int resId, final String text) {
        // Null text is shown as an empty view.
        String cleanText = text;
        if (cleanText == null) {
            cleanText = "";
        }
        final TextView tv = (TextView) rootView.findViewById(resId);
        tv.setText(cleanText);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final String getEmailText() {
        // Returns the text as typed, untrimmed and possibly empty; never null here, so it always
        // ends the activity's search.
        return ((EditText) rootView.findViewById(R.id.emailEditText)).getText().toString();
    }
    
}
