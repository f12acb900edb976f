package android.databinding;

/**
 * Stands in for the interface the data-binding compiler generates. The app declares no
 * BindingAdapters, so it has no members; ViewDataBinding links against it.
 */
public interface DataBindingComponent {
}
