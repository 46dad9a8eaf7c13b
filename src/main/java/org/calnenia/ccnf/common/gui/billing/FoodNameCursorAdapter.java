package org.calnenia.ccnf.common.gui.billing;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.database.util.DatabaseUtil;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * Cursor adapter to display food names in a locale-aware manner.
 */
class FoodNameCursorAdapter extends ResourceCursorAdapter {

    private static final int rowLayoutId = R.layout.foodname_list_row;
    private final AppLocale locale;

    FoodNameCursorAdapter(final Context context, final Cursor c, final AppLocale locale) {
        super(context, rowLayoutId, c, 0);
        this.locale = locale;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // These indices bind the cursor's column order: brand at 1, then names en, de, es, fr, it
        // at 2 to 6. The query must keep that order.
        final int colIndexBrand = 1;
        final int colIndexNameEn = 2;
        final int colIndexNameDe = 3;
        final int colIndexNameEs = 4;
        final int colIndexNameFr = 5;
        final int colIndexNameIt = 6;

        //Get locale-dependent column index:
        final int colIndexNameThisLanguage;
        switch (locale) {
            case DE:
                colIndexNameThisLanguage = colIndexNameDe;
                break;
            case EN:
                colIndexNameThisLanguage = colIndexNameEn;
                break;
            case ES:
                colIndexNameThisLanguage = colIndexNameEs;
                break;
            case FR:
                colIndexNameThisLanguage = colIndexNameFr;
                break;
            case IT:
                colIndexNameThisLanguage = colIndexNameIt;
                break;
            // A locale outside these five reads the English column.
            default:
                colIndexNameThisLanguage = colIndexNameEn;
        }

        // If no name is provided for this language we use English as fallback:
        String foodNameThisLanguage = cursor.getString(colIndexNameThisLanguage);
        // The fallback order is the requested language, then en, de, es, fr, it, skipping the
        // requested one. For FR with empty fr and en but a filled de, the German name is shown. If
        // every column is empty, null reaches the name extraction.
        if ((foodNameThisLanguage == null || foodNameThisLanguage.isEmpty())
                && !AppLocale.EN.equals(locale)) {
            foodNameThisLanguage = cursor.getString(colIndexNameEn);
        }

        // If English was not requested (and is not available), we use German as fallback:
        if ((foodNameThisLanguage == null || foodNameThisLanguage.isEmpty())
                && !AppLocale.DE.equals(locale)) {
            foodNameThisLanguage = cursor.getString(colIndexNameDe);
        }

        // If German was not requested (and is not available), we use Spanish as fallback:
        if ((foodNameThisLanguage == null || foodNameThisLanguage.isEmpty())
                && !AppLocale.ES.equals(locale)) {
            foodNameThisLanguage = cursor.getString(colIndexNameEs);
        }

        // If Spanish was not requested (and is not available), we use French as fallback:
        if ((foodNameThisLanguage == null || foodNameThisLanguage.isEmpty())
                && !AppLocale.FR.equals(locale)) {
            foodNameThisLanguage = cursor.getString(colIndexNameFr);
        }

        // If French was not requested (and is not available), we use Italian as fallback:
        if ((foodNameThisLanguage == null || foodNameThisLanguage.isEmpty())
                && !AppLocale.IT.equals(locale)) {
            foodNameThisLanguage = cursor.getString(colIndexNameIt);
        }

        // Combining name and brand:
        final String foodBrand = cursor.getString(colIndexBrand);
        String foodName = DatabaseUtil.extractNameFromNameAndBrand(foodNameThisLanguage, foodBrand);
        // A non-empty brand is appended after a comma and space to whatever the extraction
        // returned.
        if ((foodBrand != null) && !foodBrand.isEmpty()) {
            foodName += ", " + foodBrand;
        }

        // Display
        final TextView textView = (TextView)view.findViewById(R.id.label);
        textView.setText(foodName);
    }

}
