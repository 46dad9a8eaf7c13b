package app.weightchart;

import app.ui.callbacks.EditFoodListener;
import datetime.LoadingListener;

import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.BodyWeight;

/**
 * The activity that hosts a weight entry fragment: it holds the edited BodyWeight and tells the
 * fragment when to show it and when to write its fields back.
 */
public interface WeightHost {

    ICcnfAppContext getAppContext();

    BodyWeight getBodyWeight();

    ShortDateWithDayOfWeekFormat getDateFormatOptions();

    void setDateProvider(DateProvider dateProvider);

    void addLoadingListener(LoadingListener listener);

    void removeLoadingListener(LoadingListener listener);

    void addDateListener(EditFoodListener listener);

    void removeDateListener(EditFoodListener listener);
}
