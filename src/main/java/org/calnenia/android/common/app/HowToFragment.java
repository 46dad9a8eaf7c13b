/*
 * Shows a grid of read-only how-to cards built from a list of CardConfig objects in the host
 * activity's intent, under "extraCardConfigArray". onCreateView requires the activity to implement
 * OkButtonListener and inflates the layout. Only when the list is present does it size the grid
 * columns to the screen width and attach HowToCardAdapter. The adapter binds header, message and
 * icon resources to each card; the cards have no click handling. Ads are switched off for this
 * fragment.
 */
package org.calnenia.android.common.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import org.calnenia.android.common.R;

public class HowToFragment extends AbstractCalneNiaFragment {

    public static interface OkButtonListener {

        public void pressedOkButton(View view);
    }

    /**
     * Parcelable so that a list of cards can travel as an intent extra; it holds only icon, header
     * and message resource ids.
     */
    public static class CardConfig implements Parcelable {

        private final int iconRes;
        private final int messageRes;
        private final int headerRes;

        public CardConfig(int iconRes, int headerRes, int messageRes) {
            this.iconRes = iconRes;
            this.headerRes = headerRes;
            this.messageRes = messageRes;
        }

        /**
         * Must read icon, header and message in the same order writeToParcel writes them.
         */
        private CardConfig(Parcel parcel) {
            this.iconRes = parcel.readInt();
            this.headerRes = parcel.readInt();
            this.messageRes = parcel.readInt();
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getMessageRes() {
            return messageRes;
        }

        public int getHeaderRes() {
            return headerRes;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(iconRes);
            parcel.writeInt(headerRes);
            parcel.writeInt(messageRes);
        }

        public static final Parcelable.Creator<CardConfig> CREATOR = new Parcelable.Creator<CardConfig>() {

            public CardConfig createFromParcel(Parcel in) {
                return new CardConfig(in);
            }

            public CardConfig[] newArray(int size) {
                return new CardConfig[size];
            }
        };
    }

    @Override
    protected boolean supportsAds() {
        return false;
    }

    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        AppCompatActivity activity = (AppCompatActivity) this.getActivity();

        // Returns null without inflating when there is no activity or it is finishing.
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        this.devLog("HowToFragment", "onCreateView");

        if (!(activity instanceof OkButtonListener)) {
            throw new IllegalArgumentException("activity has to implement IHowtoActivity");
        }

        final Intent intent = activity.getIntent();
        List arrayList = null;
        if (intent != null) {
            // Stays null when the intent or the extra is missing, and in that case the grid is
            // left without an adapter.
            arrayList = intent.getParcelableArrayListExtra("extraCardConfigArray");
        }

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.howto_fragment, container, false);
        this.setFragmentView(view);

        if (arrayList != null) {

            // Get card width matching display
            final Resources resources = this.getResources();
            final int displayWidthInPx = resources.getDisplayMetrics().widthPixels;
            // Pixel width is converted to dp with 160 dpi as the baseline. For example, 1200 px at
            // 240 dpi is a factor of 1.5, giving 800 dp, and 800 / 280 gives two columns.
            final double densityDpi = resources.getDisplayMetrics().densityDpi / 160.0;
            final int displayWidthInDp = (int) (displayWidthInPx / densityDpi);
            final int minCardWidthDp = 280;
            // At least one column is kept when the screen is narrower than 280 dp.
            final int columnsCount = Math.max(1, displayWidthInDp / minCardWidthDp);

            final GridView gridView = (GridView) view.findViewById(R.id.gridview);
            gridView.setNumColumns(columnsCount);
            gridView.setAdapter(new HowToCardAdapter(inflater, arrayList));
        }

        return view;
    }

    private static class HowToCardAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private final List cardConfigList;

        /**
         * Rejects null arguments up front so getCount and getView can use the fields without
         * checks.
         */
        HowToCardAdapter(LayoutInflater inflater, List cardConfigList) {

            if (inflater == null) {
                throw new IllegalArgumentException("inflater was null");
            }
            if (cardConfigList == null) {
                throw new IllegalArgumentException("cardConfigList was null");
            }

            this.inflater = inflater;
            this.cardConfigList = cardConfigList;
        }

        @Override
        public int getCount() {
            return cardConfigList.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null, and getView then returns the view unbound.
            if (position < 0 || position >= cardConfigList.size()) {
                return null;
            } else {
                return cardConfigList.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            // All items share id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View localConvertView = convertView;
            // Recycled views are reused as they are; only the fields set below are rebound.
            if (localConvertView == null) {
                localConvertView = this.inflater.inflate(R.layout.howto_card, parent, false);
            }

            final CardConfig cardConfig = (CardConfig) this.getItem(position);
            if (cardConfig != null) {
                final int headerRes = cardConfig.getHeaderRes();
                // A header id of 0 leaves the header view untouched.
                if (headerRes != 0) {
                    final TextView cardHeaderTextView = (TextView) localConvertView.findViewById(R.id.card_header_textview);
                    cardHeaderTextView.setText(headerRes);
                }

                final int messageRes = cardConfig.getMessageRes();
                final TextView cardMessageTextView = (TextView) localConvertView.findViewById(R.id.card_message_textview);
                cardMessageTextView.setText(messageRes);
                // Draws the icon to the left of the message at its intrinsic size. The message
                // view must exist in the layout, because it is used without a null check.
                cardMessageTextView.setCompoundDrawablesWithIntrinsicBounds(cardConfig.getIconRes(), 0, 0, 0);
            }

            return localConvertView;

        }
    }
}
