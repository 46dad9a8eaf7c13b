/*
 * Checks the data exports and print pages. The CSV tests write through an exporter to a file in
 * the cache directory, then read the text back and look for the exported entry. The print tests
 * build a page or report, lay it out for A4 and search the page lines for SingleNutritionValues
 * rows by their label. Each share is expected to show with one decimal and a percent sign. The
 * points row of the analysis print is expected to carry the green state icon when the points are
 * on target.
 */
package export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.print.PrintAttributes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.criteria.print.EnergyDistributionPage;
import app.criteria.print.ReferenceCriteriaPrinter;
import app.criteria.print.ReferenceCriteriaReport;
import app.dataload.DecimalUtils;
import app.nutrition.MacroSplit;
import app.print.PageContent;
import app.print.PageContentLine;
import energy2.ReferenceCriteriaCalculator;
import org.calnenia.android.common.dataexport.DataExportResult;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.gui.analysis.AnalysisCollapsableSections;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.DaySummary;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.analysis.ReferenceCriteriaState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The CSV exports of My Day and of the energy distribution hold the exported entries; the printed energy
 * distribution shows each share under its own label.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportCsvTest {

    /**
     * A fresh preferences object for the full edition, used by the My Day exporter.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final CcnfPreferences prefs = new CcnfPreferences(app, CcnfEdition.FULL);

    /**
     * A4 media size, used by the report and analysis prints.
     */
    private final PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();

    /**
     * Reads the whole file as UTF-8 text.
     */
    private String read(final File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void myDayExportHoldsTheConsumption() throws IOException {
        final Food food = new Food();
        food.setName("Test bread");
        food.setAmountType(AmountType.GRAMS);
        food.setValue(FoodValueIndices.INDEX_ENERGY, 250.0);
        // 8:00 on the current day.
        final DateNoMilliseconds date = new DateNoMilliseconds(new DateNoTime().getTime() + 8 * 3600_000L);
        final Consumption consumption = new Consumption(120.0, 100002L, date, date);
        consumption.setFood(food);
        final ExportConsumption entry = ExportConsumption.FACTORY.create(consumption, "Breakfast", -1L, -1L, null,
                false, CcnfEdition.FULL, false);

        final File file = new File(app.getCacheDir(), "myday.csv");
        assertEquals(DataExportResult.SUCCESS, new MyDayCsvExporter(app, prefs, CcnfEdition.FULL, Uri.fromFile(file))
                .exportCollection(Collections.singletonList(entry)));
        final String csv = read(file);
        // The header begins with a hash and separates columns with semicolons. The meal column
        // comes just before the name column.
        assertTrue(csv, csv.startsWith("# date;meal;name"));
        assertTrue(csv, csv.contains("Breakfast;Test bread"));
        // The eaten amount of 120 g appears somewhere in the file.
        assertTrue(csv, csv.contains("120"));
    }

    @Test
    public void energyDistributionExportHoldsTheSplit() throws IOException {
        final ExportEnergyDistribution entry = ExportEnergyDistribution.FACTORY.create(
                MacroSplit.calculateSplit(10.0, 40.0, 20.0, 0.0), new Date(), "Lunch");
        final File file = new File(app.getCacheDir(), "energy.csv");
        assertEquals(DataExportResult.SUCCESS, new EnergyDistributionCsvExporter(app, Uri.fromFile(file))
                .exportCollection(Arrays.asList(entry)));
        // The meal label passed to the factory appears in the file.
        assertTrue(read(file).contains("Lunch"));
    }

    @Test
    public void energyDistributionPagePrintsEachShareUnderItsLabel() {
        final ExportEnergyDistribution entry = ExportEnergyDistribution.FACTORY.create(
                MacroSplit.calculateSplit(10.0, 40.0, 20.0, 0.0), new Date(), null);
        // A 10 by 10 bitmap stands in for the chart image.
        final EnergyDistributionPage page = new EnergyDistributionPage(app, new StartedApp().appContext, "energy.pdf",
                new Date(), null, entry, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // Pages are counted for A4 before the first page's lines are read.
        page.countPages(new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
        final Map<String, String> shares = new HashMap<>();
        // Maps each row's label to its first value. A later row with the same label replaces an
        // earlier one.
        for (final PageContentLine line : page.getPages().get(0).getLines()) {
            if (line.getContent() instanceof SingleNutritionValues) {
                final SingleNutritionValues row = (SingleNutritionValues) line.getContent();
                shares.put(row.getText(), row.getValue1());
            }
        }
        // Each share is formatted with one decimal plus " %". Carbohydrate uses the short label.
        assertEquals(DecimalUtils.formatClamped(entry.getFat(), 1, false) + " %", shares.get(app.getString(R.string.display_text_fat)));
        assertEquals(DecimalUtils.formatClamped(entry.getCarbohydrate(), 1, false) + " %", shares.get(app.getString(R.string.display_text_carb_short)));
        assertEquals(DecimalUtils.formatClamped(entry.getProtein(), 1, false) + " %", shares.get(app.getString(R.string.display_text_protein)));
    }

    @Test
    public void dailyReportPrintsADayWithoutStatistics() {
        // Apart from the date and the bitmap, every part of the day is null. The report is
        // expected to lay out at least one page anyway.
        final ExportSummary day = new ExportSummary(new Date(), null, null, null, null, null, null, null,
                Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        assertTrue(new ReferenceCriteriaReport(app, new StartedApp().appContext, "report.pdf", Arrays.asList(day))
                .countPages(a4) > 0);
    }

    @Test
    public void analysisPrintShowsThePointsStateBesideThePoints() {
        final ICcnfAppContext appContext = new StartedApp().appContext;
        final CcnfPreferences preferences = appContext.getPreferences();
        final DaySummary summary = new DaySummary();
        final ReferenceCriteriaCalculator calculator = new ReferenceCriteriaCalculator(app, summary, 1, 75.0, 0.0, 0.0, 0.0,
                preferences);
        // The points target for the preferences' points system, with both further arguments set to
        // 0.
        final double target = calculator.getCalculator().getWeightWatchersPoints(preferences.getWwPointsSystem(app), 0.0, 0.0);
        summary.setWwPoints(target); // points on target, water missing
        // The target appears twice among the arguments, beside the 2000 kcal.
        final DaySummaryEntry day = new DaySummaryEntry(new Date(), null, 0.0, target, target, 0.0, 0, 0.0, 0.0, 0.0,
                2000.0, null, calculator);
        final ReferenceCriteriaPrinter printer = new ReferenceCriteriaPrinter(app, appContext,
                Collections.singletonList(AnalysisCollapsableSections.SUPPLEMENTS), "analysis.pdf", Arrays.asList(day));
        printer.countPages(a4);
        // Stays null if no page holds a points row, which fails the assertion.
        Integer icon = null;
        for (final PageContent page : printer.getPages()) {
            for (final PageContentLine line : page.getLines()) {
                // Every page is searched. If several rows carry the points label, the last one
                // decides.
                if (line.getContent() instanceof SingleNutritionValues && ((SingleNutritionValues) line.getContent())
                        .getText().equals(app.getString(R.string.display_text_wwpoints))) {
                    icon = ((SingleNutritionValues) line.getContent()).getIconResId();
                }
            }
        }
        assertEquals(Integer.valueOf(ReferenceCriteriaState.GREEN.getResourceId()), icon);
    }
}
