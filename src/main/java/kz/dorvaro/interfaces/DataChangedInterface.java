package kz.dorvaro.interfaces;

/**
 * The name suggests it is notified when data changes; isEmpty reports whether the data is now
 * empty.
 */
public interface DataChangedInterface {
    public void onDataChanged(boolean isEmpty);
}
