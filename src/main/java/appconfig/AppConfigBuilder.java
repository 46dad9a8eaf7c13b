package appconfig;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Collects the app-wide switches (crash reporting, analytics, ads, logging) set when the application
 * delegate starts. {@link #build()} turns crash report collection on or off accordingly and returns the
 * switches as an {@link AppConfig}.
 */
public final class AppConfigBuilder {
    private boolean crashReporting;
    private boolean analytics;
    private boolean adsEnabled;
    private boolean logging;

    private AppConfigBuilder() {
    }

    public static AppConfigBuilder create() {
        return new AppConfigBuilder();
    }

    public AppConfigBuilder setCrashReporting(final boolean crashReporting) {
        this.crashReporting = crashReporting;
        return this;
    }

    public AppConfigBuilder setAnalytics(final boolean analytics) {
        this.analytics = analytics;
        return this;
    }

    public AppConfigBuilder setAdsEnabled(final boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
        return this;
    }

    public AppConfigBuilder setLogging(final boolean logging) {
        this.logging = logging;
        return this;
    }

    public AppConfig build() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(this.crashReporting);
        return new AppConfig(this.crashReporting, this.analytics, this.adsEnabled, this.logging);
    }

    /** The switches that {@link AppConfigBuilder#build()} applied. */
    public static final class AppConfig {
        public final boolean crashReporting;
        public final boolean analytics;
        public final boolean adsEnabled;
        public final boolean logging;

        AppConfig(final boolean crashReporting, final boolean analytics, final boolean adsEnabled, final boolean logging) {
            this.crashReporting = crashReporting;
            this.analytics = analytics;
            this.adsEnabled = adsEnabled;
            this.logging = logging;
        }
    }
}
