package androidx.databinding;

/**
 * The binding component interface that the data binding compiler generates for an app; the app's
 * layouts use no binding adapters of their own, so it has no members.
 */
public interface DataBindingComponent {
}
