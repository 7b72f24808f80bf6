// Small stand-in for the outside colour theme library (no registry serves it).
package com.github.eclipsecolortheme.preferences;

import java.util.List;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import com.github.eclipsecolortheme.ColorTheme;
import com.github.eclipsecolortheme.ColorThemeManager;
import com.github.eclipsecolortheme.DefaultColorTheme;

/**
 * Lists the themes (the current one selected) and makes the selected one current on apply.
 */
public class ColorThemePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    private final ColorThemeManager manager = ColorThemeManager.getSingleton();
    private final List<ColorTheme> themes = manager.getThemes();
    private org.eclipse.swt.widgets.List list;

    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    protected Control createContents(Composite parent) {
        // Only a list of theme names is built here, while the library's page also shows a preview
        // of the selected theme.
        list = new org.eclipse.swt.widgets.List(parent, SWT.BORDER | SWT.SINGLE);
        for (ColorTheme theme : themes) {
            list.add(theme.getName());
        }
        ColorTheme current = manager.getCurrentTheme();
        list.select(themes.indexOf(current != null ? current : DefaultColorTheme.getDefaultTheme()));
        return list;
    }

    @Override
    protected void performDefaults() {
        list.select(themes.indexOf(DefaultColorTheme.getDefaultTheme()));
        super.performDefaults();
    }

    @Override
    public boolean performOk() {
        ColorTheme selected = themes.get(list.getSelectionIndex());
        if (selected != manager.getCurrentTheme()) {
            manager.setCurrentTheme(selected);
        }
        return true;
    }
}
