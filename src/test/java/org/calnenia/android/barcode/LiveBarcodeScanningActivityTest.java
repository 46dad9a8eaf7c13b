package org.calnenia.android.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import kotlin.Pair;

import org.calnenia.android.common.util.barcode.BarcodeChecker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import barcode.BarcodeConverter2;

/**
 * The scanner hands its code back the way the screens read it: RESULT_OK with SCAN_RESULT and
 * SCAN_RESULT_FORMAT, and a scanned UPC-A becomes the EAN-13 the food database stores.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveBarcodeScanningActivityTest {

    private static Activity start(final Intent intent) {
        final ActivityController<LiveBarcodeScanningActivity> controller =
                Robolectric.buildActivity(LiveBarcodeScanningActivity.class, intent);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        return controller.setup().get();
    }

    @Test
    public void codeGivenToTheScannerComesBackAsScanResult() {
        final Intent intent = new Intent().putExtra("SCAN_RESULT", "036000291452");
        final Activity scanner = start(intent);

        assertTrue(scanner.isFinishing());
        final Intent result = org.robolectric.Shadows.shadowOf(scanner).getResultIntent();
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(scanner).getResultCode());
        assertEquals("036000291452", result.getStringExtra("SCAN_RESULT"));
        assertEquals("UPC_A", result.getStringExtra("SCAN_RESULT_FORMAT"));

        // The result path of the food screens: UPC-A is converted to an EAN-13 that passes the check.
        final BarcodeFormat format = BarcodeFormat.Companion.fromName(result.getStringExtra("SCAN_RESULT_FORMAT"));
        final Pair<String, BarcodeFormat> converted = BarcodeConverter2.INSTANCE.convert(result.getStringExtra("SCAN_RESULT"), format);
        assertNotNull(converted);
        assertEquals("0036000291452", converted.getFirst());
        assertEquals(BarcodeChecker.Result.VALID_EAN13, BarcodeChecker.Companion.isBarcodeValid(converted.getFirst()));
    }

    @Test
    public void typedCodeIsHandedBack() {
        final Activity scanner = start(new Intent());
        ((EditText) scanner.findViewById(R.id.barcode_input)).setText("4006381333931");
        scanner.findViewById(R.id.product_search_button).performClick();

        assertTrue(scanner.isFinishing());
        final Intent result = org.robolectric.Shadows.shadowOf(scanner).getResultIntent();
        assertEquals("4006381333931", result.getStringExtra("SCAN_RESULT"));
        assertEquals("EAN_13", result.getStringExtra("SCAN_RESULT_FORMAT"));
    }
}
