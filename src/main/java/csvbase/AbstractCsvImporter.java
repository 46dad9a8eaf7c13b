package csvbase;

import android.content.Context;

import java.io.InputStream;

import org.calnenia.android.common.dataimport.DataImportResult;

/**
 * An importer of one table's CSV file into a database or a list.
 */
public abstract class AbstractCsvImporter extends CsvPreferencesImporterBase {

    protected AbstractCsvImporter(final Context context, final InputStream inputStream) {
        super(context, inputStream);
    }

    /**
     * Imports all records.
     *
     * @param importMedium the database to insert into, or a list to add the records to
     */
    public abstract DataImportResult importData(Object importMedium);

    public DataImportResult readItems(final Object importMedium) {
        return importData(importMedium);
    }
}
