package com.norretro.liclipse.theme.e4;

import org.eclipse.ui.IStartup;
import org.norretro.liclipsetext.shared_core.callbacks.CallbackWithListeners;

import com.github.eclipsecolortheme.ColorTheme;
import com.github.eclipsecolortheme.ColorThemeManager;

/**
 * On startup, hooks the colour theme manager so that each change of the current theme is told to the
 * listeners of onThemeChanged (with the new theme).
 */
public class ProcessThemeActivationOnStartup implements IStartup {

    public static final CallbackWithListeners<ColorTheme> onThemeChanged = new CallbackWithListeners<ColorTheme>();

    @Override
    public void earlyStartup() {
        ColorThemeManager.getSingleton().addThemeChangeListener(onThemeChanged::call);
    }
}
