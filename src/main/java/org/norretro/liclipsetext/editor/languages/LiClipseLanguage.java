package org.norretro.liclipsetext.editor.languages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A language of languages/languages.yaml: its name, file extensions, partition rules and the colour
 * name of each content type.
 */
public class LiClipseLanguage {

    /**
     * A partition of the given content type from start up to end (or up to the end of the line
     * when eol).
     */
    public static class PartitionRule {
        public final String contentType;
        public final String start;
        public final String end;
        public final boolean eol;

        public PartitionRule(String contentType, String start, String end) {
            this.contentType = contentType;
            this.start = start;
            this.eol = "eol".equals(end);
            this.end = eol ? null : end;
        }
    }

    public final String name;
    public final List<String> extensions = new ArrayList<>();
    public final List<PartitionRule> partitionRules = new ArrayList<>();
    public final Map<String, String> contentTypeToColorTokenName = new HashMap<>();

    public LiClipseLanguage(String name) {
        this.name = name;
    }
}
