/*
 * Holds only the minimum SDK level that ViewDataBinding's static initializer reads; it declares no
 * binding mapping methods at all.
 */
package android.databinding;

/**
 * Stands in for the class the data-binding compiler generates. ViewDataBinding's static
 * initializer reads TARGET_MIN_SDK (the app's minSdkVersion); the mapping methods that
 * DataBindingUtil would call are left out, since the app creates its bindings directly
 * (e.g. ContentBinding.inflate).
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 21;
}
