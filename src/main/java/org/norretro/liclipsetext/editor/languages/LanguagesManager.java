/*
 * Loads the language definitions bundled at /languages/languages.yaml once, in the constructor,
 * into LiClipseLanguage objects, then answers which language claims a file name. Lookups scan that
 * list in file order and match by lowercased extension.
 */
package org.norretro.liclipsetext.editor.languages;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.string.StringUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Knows the languages shipped in languages/languages.yaml (inside the bundle) and which file each
 * one claims (by its extension).
 */
public class LanguagesManager {

    private final List<LiClipseLanguage> languages = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public LanguagesManager() {
        // The try-with-resources closes the stream whether parsing succeeds or fails.
        try (InputStream in = LanguagesManager.class.getResourceAsStream("/languages/languages.yaml")) {
            List<Map<String, Object>> loaded = (List<Map<String, Object>>) new Yaml(new SafeConstructor()).load(in);
            for (Map<String, Object> map : loaded) {
                LiClipseLanguage language = new LiClipseLanguage((String) map.get("name"));
                // Each entry must carry an "extensions" list: a missing one makes addAll throw,
                // which ends loading at that entry while the languages added before it stay.
                language.extensions.addAll((List<String>) map.get("extensions"));
                Object partitions = map.get("partitions");
                if (partitions != null) {
                    for (Map<String, String> rule : (List<Map<String, String>>) partitions) {
                        language.partitionRules.add(new LiClipseLanguage.PartitionRule(rule.get("type"),
                                rule.get("start"), rule.get("end")));
                    }
                }
                Object colors = map.get("colors");
                if (colors != null) {
                    language.contentTypeToColorTokenName.putAll((Map<String, String>) colors);
                }
                languages.add(language);
            }
        } catch (Exception e) {
            // Any failure is only logged, so the manager can end up with fewer languages or none,
            // and every lookup then gives null.
            Log.log(e);
        }
    }

    /**
     * @return the language which claims the file name (by its extension) or null if there's none.
     */
    public LiClipseLanguage getLanguageFromFilename(String filename) {
        String ext = StringUtils.getFileExtension(filename);
        if (ext == null) {
            return null;
        }
        // An extension read as "MD" becomes "md" and matches a language listing "md", never one
        // listing "MD"; when two languages list the same extension, the first in languages.yaml
        // wins.
        ext = ext.toLowerCase();
        for (LiClipseLanguage language : languages) {
            if (language.extensions.contains(ext)) {
                return language;
            }
        }
        return null;
    }

    /**
     * @return whether a shipped language claims the file.
     */
    public boolean isValidTextFile(File file) {
        return getLanguageFromFilename(file.getName()) != null;
    }
}
