package org.norretro.liclipsetext.editor.config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.IEditorInput;
import org.norretro.liclipsetext.shared_core.io.FileUtils;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * The settings of the nearest liclipse.yaml in the edited file's folder or one of its parents.
 */
public class ConfigFile {

    public static final String CONFIG_FILE_NAME = "liclipse.yaml";

    /**
     * @return the YAML map of the nearest config file (empty when there's none or it's no map).
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getYamlConfig(IEditorInput input, File editorFile) {
        for (File dir = editorFile == null ? null : editorFile.getAbsoluteFile().getParentFile(); dir != null; dir = dir
                .getParentFile()) {
            File config = new File(dir, CONFIG_FILE_NAME);
            if (config.isFile()) {
                try {
                    Object loaded = new Yaml(new SafeConstructor()).load(FileUtils.getFileContents(config));
                    if (loaded instanceof Map) {
                        return (Map<String, Object>) loaded;
                    }
                } catch (Exception e) {
                    Log.log(e);
                }
                break;
            }
        }
        return new HashMap<>();
    }

    public static boolean isTrue(Map<String, Object> config, String key) {
        return Boolean.TRUE.equals(config.get(key));
    }
}
