/*
 * Chooses which of the five supported app languages to use from the device's display locale, and
 * looks languages up by their stored acronym. getCurrentLocale asks the app context which
 * languages are supported and walks a fixed cascade: language-code prefixes first, then
 * whole-locale constants, then the locale's country, then a fixed preference order, so an earlier
 * match always wins over a later one. getLocaleForAcronym turns a stored acronym back into a
 * constant.
 */
package org.calnenia.ccnf.common.io.prefs;

import java.util.Locale;

import org.calnenia.android.common.util.CountryCode;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.ccnf.common.context.ICcnfAppContext;

public enum AppLocale {

    /**
     * Each acronym equals its constant's name, so getAcronym() and name() give the same string for
     * every value here.
     */
    EN("EN"), DE("DE"), ES("ES"), IT("IT"), FR("FR");

    /**
     * Requires a non-null appContext, since every branch calls it. Language beats country: a
     * display locale of fr_CH returns FR at the language step when FR is supported, even though CH
     * also appears in the German country list.
     */
    public static AppLocale getCurrentLocale(final ICcnfAppContext appContext) {
        final Locale defaultLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
        // Locale.getLanguage() yields the lowercase language code, which is why the checks below
        // compare against lowercase strings.
        final String lang = defaultLocale.getLanguage();
        if (appContext.isAppLocaleSupported(AppLocale.DE) && lang.startsWith("de")) {
            return AppLocale.DE;
        }
        if (appContext.isAppLocaleSupported(AppLocale.FR) && lang.startsWith("fr")) {
            return AppLocale.FR;
        }
        if (appContext.isAppLocaleSupported(AppLocale.IT) && lang.startsWith("it")) {
            return AppLocale.IT;
        }
        // Catalan (ca) and Basque (eu) are matched exactly and mapped to Spanish; e.g. a ca_ES
        // display locale returns ES when ES is supported.
        if (appContext.isAppLocaleSupported(AppLocale.ES) && (lang.startsWith("es") || "ca".equals(lang) || "eu".equals(lang))) {
            return AppLocale.ES;
        }
        if (appContext.isAppLocaleSupported(AppLocale.EN) && lang.startsWith("en")) {
            return AppLocale.EN;
        }
        if (appContext.isAppLocaleSupported(AppLocale.DE) && (Locale.GERMAN.equals(defaultLocale) || Locale.GERMANY.equals(defaultLocale))) {
            return AppLocale.DE;
        }
        if (appContext.isAppLocaleSupported(AppLocale.FR) && (Locale.FRENCH.equals(defaultLocale) || Locale.FRANCE.equals(defaultLocale)
                || Locale.CANADA_FRENCH.equals(defaultLocale))) {
            return AppLocale.FR;
        }
        if (appContext.isAppLocaleSupported(AppLocale.IT) && (Locale.ITALIAN.equals(defaultLocale) || Locale.ITALY.equals(defaultLocale))) {
            return AppLocale.IT;
        }
        if (appContext.isAppLocaleSupported(AppLocale.EN) && (Locale.ENGLISH.equals(defaultLocale) || Locale.UK.equals(defaultLocale) || Locale.US
                .equals(defaultLocale))) {
            return AppLocale.EN;
        }
        // Reached only when no language check returned, e.g. a pt_CH locale: getCountry() gives
        // CH, and if getByCode yields CountryCode.CH, the French and Italian lists miss and the
        // German list returns DE when DE is supported.
        final CountryCode countryCode = CountryCode.getByCode(defaultLocale.getCountry());
        // GQ is listed here and in the Spanish list further down; because this check runs first, a
        // GQ country maps to FR whenever FR is supported and reaches ES only otherwise.
        if (appContext.isAppLocaleSupported(AppLocale.FR)
                && (CountryCode.FR.equals(countryCode)
                    || CountryCode.MC.equals(countryCode)

                    || CountryCode.BJ.equals(countryCode)
                    || CountryCode.BF.equals(countryCode)
                    || CountryCode.CI.equals(countryCode)
                    || CountryCode.GN.equals(countryCode)
                    || CountryCode.ML.equals(countryCode)
                    || CountryCode.NE.equals(countryCode)
                    || CountryCode.SN.equals(countryCode)
                    || CountryCode.TG.equals(countryCode)

                    || CountryCode.GQ.equals(countryCode)

                    || CountryCode.GA.equals(countryCode)
                    || CountryCode.CM.equals(countryCode)
                    || CountryCode.CD.equals(countryCode)
                    || CountryCode.CG.equals(countryCode)
                    || CountryCode.TD.equals(countryCode)
                    || CountryCode.CF.equals(countryCode)

                    || CountryCode.BI.equals(countryCode)
                    || CountryCode.KM.equals(countryCode)
                    || CountryCode.DJ.equals(countryCode)
                    || CountryCode.MG.equals(countryCode)
                    || CountryCode.YT.equals(countryCode)
                    || CountryCode.RE.equals(countryCode)
                    || CountryCode.RW.equals(countryCode)
                    || CountryCode.SC.equals(countryCode)

                    || CountryCode.GF.equals(countryCode)

                    || CountryCode.GP.equals(countryCode)

                    || CountryCode.HT.equals(countryCode)

                    || CountryCode.MF.equals(countryCode)
                    || CountryCode.MQ.equals(countryCode)

                    || CountryCode.BL.equals(countryCode)
                    || CountryCode.PM.equals(countryCode)

                    || CountryCode.LB.equals(countryCode)

                    || CountryCode.PF.equals(countryCode)

                    || CountryCode.NC.equals(countryCode)

                    || CountryCode.VU.equals(countryCode)

                    || CountryCode.WF.equals(countryCode)

                    || CountryCode.DZ.equals(countryCode)
                    || CountryCode.MA.equals(countryCode)
                    || CountryCode.MR.equals(countryCode)
                    || CountryCode.TN.equals(countryCode)

                    || CountryCode.MU.equals(countryCode)

                    || CountryCode.TF.equals(countryCode))) { return AppLocale.FR; }
        if (appContext.isAppLocaleSupported(AppLocale.IT)
                && (CountryCode.IT.equals(countryCode) || CountryCode.VA.equals(countryCode) || CountryCode.SM.equals(countryCode))) {
            return AppLocale.IT;
        }
        if (appContext.isAppLocaleSupported(AppLocale.DE)
                && (CountryCode.DE.equals(countryCode)
                    || CountryCode.AT.equals(countryCode)
                    || CountryCode.CH.equals(countryCode)
                    || CountryCode.LI.equals(countryCode))) {
            return AppLocale.DE;
        }
        if (appContext.isAppLocaleSupported(AppLocale.ES)
                && (CountryCode.ES.equals(countryCode)
                    || CountryCode.GQ.equals(countryCode)
                    || CountryCode.EH.equals(countryCode)
                    || CountryCode.CR.equals(countryCode)
                    || CountryCode.DO.equals(countryCode)
                    || CountryCode.SV.equals(countryCode)
                    || CountryCode.GT.equals(countryCode)
                    || CountryCode.HN.equals(countryCode)
                    || CountryCode.CU.equals(countryCode)
                    || CountryCode.MX.equals(countryCode)
                    || CountryCode.NI.equals(countryCode)
                    || CountryCode.PA.equals(countryCode)
                    || CountryCode.PR.equals(countryCode)
                    || CountryCode.AR.equals(countryCode)
                    || CountryCode.BO.equals(countryCode)
                    || CountryCode.CL.equals(countryCode)
                    || CountryCode.EC.equals(countryCode)
                    || CountryCode.CO.equals(countryCode)
                    || CountryCode.PY.equals(countryCode)
                    || CountryCode.PE.equals(countryCode)
                    || CountryCode.UY.equals(countryCode)
                    || CountryCode.VE.equals(countryCode))) {
            return AppLocale.ES;
        }
        // No language or country matched a supported language, so fall back through the fixed
        // order EN, DE, ES, IT, FR and take the first one the context supports.
        if (appContext.isAppLocaleSupported(AppLocale.EN)) {
            return AppLocale.EN;
        }
        if (appContext.isAppLocaleSupported(AppLocale.DE)) {
            return AppLocale.DE;
        }
        if (appContext.isAppLocaleSupported(AppLocale.ES)) {
            return AppLocale.ES;
        }
        if (appContext.isAppLocaleSupported(AppLocale.IT)) {
            return AppLocale.IT;
        }
        if (appContext.isAppLocaleSupported(AppLocale.FR)) {
            return AppLocale.FR;
        }
        // Returned even when the context reports no language as supported, so this method never
        // returns null.
        return AppLocale.EN;
    }

    /**
     * Matches by exact, case-sensitive comparison with each acronym: "DE" returns DE, while "de",
     * an unknown string or null returns null, so callers must handle a null result.
     */
    public static AppLocale getLocaleForAcronym(final String acronym) {
        if (acronym == null) {
            return null;
        }
        for (final AppLocale os : values()) {
            if (acronym.equals(os.getAcronym())) {
                return os;
            }
        }
        return null;
    }

    /**
     * Set once at construction and non-null for every constant; getLocaleForAcronym compares
     * against this value.
     */
    private final String acronym;

    private AppLocale(final String _acronym) {
        this.acronym = _acronym;
    }

    /**
     * Returns the acronym.
     * @return
     *      the acronym, never null
     */
    public String getAcronym() {
        return this.acronym;
    }

}
