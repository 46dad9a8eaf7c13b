package androidx.databinding;

/**
 * The root binder mapper that DataBindingUtil loads by this name; the data binding build step would generate it.
 * It hands on to the app module's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new org.calnenia.ccnf.app.DataBinderMapperImpl());
  }
}
