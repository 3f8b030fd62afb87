/*
 * Declares a contract to query a slider's open state and enable or disable it.
 */
package kz.dorvaro.widget;

public interface ISliderManager {
    boolean isSliderOpened();

    void setSliderEnabled(boolean enabled);
}
