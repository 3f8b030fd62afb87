package kz.dorvaro.interfaces;

/**
 * Notified when the shown data changes; isChanged reports whether it now differs from its state
 * when the screen was opened.
 */
public interface DataChangedInterface {
    public void onDataChanged(boolean isChanged);
}
