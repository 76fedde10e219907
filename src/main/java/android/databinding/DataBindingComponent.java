package android.databinding;

/**
 * As data binding generates it for an app without binding adapters.
 */
public interface DataBindingComponent {
}
