/*
 * Shows a grid of tappable cards whose contents and click handling come from the hosting activity,
 * which must implement ClickableCardsCallbacks. onCreateView inflates the layout and hides the
 * floating OK button when the activity asks for that. It then works out how many columns fit the
 * screen width and hands the activity's card list to CardGridAdapter. The adapter binds each
 * CardConfig to a card view and puts the card's tag on every clickable child, so a tap anywhere on
 * a card reaches clickedCard with that tag. Ads are switched off for this fragment.
 */
package org.calnenia.android.common.app;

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

public class ClickableCardsFragment extends AbstractCalneNiaFragment {

    /**
     * Contract the host activity must fulfil; onCreateView throws IllegalArgumentException when
     * the activity does not implement it.
     */
    public static interface ClickableCardsCallbacks {

        public boolean isFinishing();

        public void clickedCard(String cardTag);

        /**
         * Raw list read by CardGridAdapter, whose getView casts every element to CardConfig.
         */
        public List getCardConfigList();

        public boolean isOkButtonVisible();

        public void pressedOkButton(View view);
    }

    /**
     * Immutable description of one card: icon, header and message resource ids, plus the tag
     * reported back when the card is tapped.
     */
    public static class CardConfig implements Parcelable {

        private final int iconRes;
        private final String tag;
        private final int messageRes;
        private final int headerRes;

        public CardConfig(int iconRes, int headerRes, int messageRes, String tag) {
            this.iconRes = iconRes;
            this.headerRes = headerRes;
            this.messageRes = messageRes;
            this.tag = tag;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them (icon, header, message,
         * tag); changing one order without the other scrambles the values.
         */
        private CardConfig(Parcel parcel) {
            this.iconRes = parcel.readInt();
            this.headerRes = parcel.readInt();
            this.messageRes = parcel.readInt();
            this.tag = parcel.readString();
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getTag() {
            return tag;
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
            parcel.writeString(tag);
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
    protected String getAdMobUnitId() {
        return null;
    }

    @Override
    protected boolean supportsAds() {
        return false;
    }

    /**
     * Returns null when there is no activity or it is finishing, so nothing is inflated for a host
     * that is going away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        AppCompatActivity activity = (AppCompatActivity) this.getActivity();

        if (activity == null || activity.isFinishing()) {
            return null;
        }

        this.devLog("ClickableCardsFragment", "onCreateView");

        if (!(activity instanceof ClickableCardsCallbacks)) {
            throw new IllegalArgumentException("activity has to implement IClickableCardsActivity");
        }
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.clickable_cards_fragment, container, false);
        this.setFragmentView(view);

        ClickableCardsCallbacks callbackListener = (ClickableCardsCallbacks) activity;

        // The OK button stays visible by default and is hidden only when the host returns false; a
        // layout without the fab view is tolerated.
        if (!callbackListener.isOkButtonVisible()) {
            final View fab = view.findViewById(R.id.fab_clickable_cards);
            if (fab != null) {
                fab.setVisibility(View.GONE);
            }
        }

        // Get card width matching display
        final Resources resources = this.getResources();
        final int displayWidthInPx = resources.getDisplayMetrics().widthPixels;
        // Converts pixels to dp using 160 dpi as the baseline. For example, 1080 px at 420 dpi
        // gives a factor of 2.625 and 411 dp, and 411 / 280 yields one column. 1600 px at 320 dpi
        // gives 800 dp and two columns.
        final double densityDpi = resources.getDisplayMetrics().densityDpi / 160.0;
        final int displayWidthInDp = (int) (displayWidthInPx / densityDpi);
        final int minCardWidthDp = 280;
        // Math.max keeps at least one column on screens narrower than 280 dp, where the integer
        // division gives 0.
        final int columnsCount = Math.max(1, displayWidthInDp / minCardWidthDp);

        final GridView gridView = (GridView) view.findViewById(R.id.gridview);
        gridView.setNumColumns(columnsCount);
        gridView.setAdapter(new CardGridAdapter(callbackListener, inflater, callbackListener.getCardConfigList()));

        return view;

    }

    private static class CardGridAdapter extends BaseAdapter {

        /**
         * Held weakly so the adapter does not keep the host activity alive; once it has been
         * collected, clicks are dropped.
         */
        private final java.lang.ref.WeakReference<ClickableCardsCallbacks> listenerRef;
        private final LayoutInflater inflater;
        private final List cardConfigList;

        CardGridAdapter(ClickableCardsCallbacks listener, LayoutInflater inflater, List cardConfigList) {

            if (listener == null) {
                throw new IllegalArgumentException("activity was null");
            }
            if (inflater == null) {
                throw new IllegalArgumentException("inflater was null");
            }
            if (cardConfigList == null) {
                throw new IllegalArgumentException("cardConfigList was null");
            }

            this.listenerRef = new java.lang.ref.WeakReference<ClickableCardsFragment.ClickableCardsCallbacks>(listener);
            this.inflater = inflater;
            this.cardConfigList = cardConfigList;

        }

        /**
         * Shared click handler. The card tag is read from whichever child view was tapped, so
         * every clickable view of a card must carry the same tag. Clicks are ignored while the
         * host is finishing or when the view has no tag.
         */
        private void onCardViewClicked(View view) {
            final ClickableCardsCallbacks listener = listenerRef.get();
            if (listener != null && !listener.isFinishing()) {
                final String cardTag = (String) view.getTag();
                if (cardTag != null) {
                    listener.clickedCard(cardTag);
                }
            }
        }

        @Override
        public int getCount() {
            return cardConfigList.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions yield null rather than an exception, and getView then leaves
            // the view unbound.
            if (position < 0 || position >= cardConfigList.size()) {
                return null;
            } else {
                return cardConfigList.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final boolean createListener;
            View localConvertView = convertView;
            // Listeners are attached only when a new card view is inflated, because recycled views
            // already carry them; only tags and texts are rebound further down.
            if (localConvertView == null) {
                localConvertView = this.inflater.inflate(R.layout.clickable_card, parent, false);
                createListener = true;
            } else {
                createListener = false;
            }

            final View cardLinearLayoutView = localConvertView.findViewById(R.id.card);
            final View cardLayoutView = localConvertView.findViewById(R.id.card_layout);
            final TextView cardHeaderTextView = (TextView) localConvertView.findViewById(R.id.card_header_textview);
            final TextView cardMessageTextView = (TextView) localConvertView.findViewById(R.id.card_message_textview);

            if (createListener) {
                final View.OnClickListener onClickListener = v -> onCardViewClicked(v);
                if (cardLinearLayoutView != null) {
                    cardLinearLayoutView.setOnClickListener(onClickListener);
                }
                if (cardLayoutView != null) {
                    cardLayoutView.setOnClickListener(onClickListener);
                }
                if (cardHeaderTextView != null) {
                    cardHeaderTextView.setOnClickListener(onClickListener);
                }
                if (cardMessageTextView != null) {
                    cardMessageTextView.setOnClickListener(onClickListener);
                }
            }

            // Tags are rewritten on every bind so a recycled view reports the card it now shows,
            // not the one it showed before.
            CardConfig cardConfig = (CardConfig) this.getItem(position);
            if (cardConfig != null) {
                final String tag = cardConfig.getTag();
                if (cardLinearLayoutView != null) {
                    cardLinearLayoutView.setTag(tag);
                }

                if (cardLayoutView != null) {
                    cardLayoutView.setTag(tag);
                }

                if (cardHeaderTextView != null) {
                    int headerRes = cardConfig.getHeaderRes();
                    // A header id of 0 clears the text explicitly, so a recycled view does not
                    // keep the previous card's header.
                    if (headerRes == 0) {
                        cardHeaderTextView.setText("");
                    } else {
                        cardHeaderTextView.setText(headerRes);
                    }
                    cardHeaderTextView.setTag(tag);
                }

                if (cardMessageTextView != null) {
                    cardMessageTextView.setText(cardConfig.getMessageRes());
                    cardMessageTextView.setTag(tag);
                    // Places the card icon to the left of the message text, sized to the
                    // drawable's intrinsic bounds.
                    cardMessageTextView.setCompoundDrawablesWithIntrinsicBounds(cardConfig.getIconRes(), 0, 0, 0);
                }

            }

            return localConvertView;

        }
    }
}
