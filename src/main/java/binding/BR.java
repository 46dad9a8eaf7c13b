package binding;

/**
 * The ids of the bindable properties of the app's layouts, as the data binding compiler would
 * generate them: 0 stands for "all properties".
 */
public class BR {
  public static final int _all = 0;

  public static final int viewModel = 1;
}
