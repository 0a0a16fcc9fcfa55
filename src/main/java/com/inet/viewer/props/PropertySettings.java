package com.inet.viewer.props;

/**
 * Gives the values of the viewer's default settings.
 */
public interface PropertySettings {

    /**
     * Returns the value of a setting.
     * @param key the key, for example {@link DefaultSetting#DEFAULT_ZOOM}
     * @return the value, or null if the setting is not set
     */
    DefaultSetting getSetting( DefaultSetting key );
}
