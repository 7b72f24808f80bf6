package com.norretro.liclipse.editor.error_collector;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norretro.liclipsetext.editor.config.ConfigFile;
import org.norretro.liclipsetext.editor.handlers.extensions.BaseLiClipseHandler;
import org.norretro.liclipsetext.editor.handlers.extensions.ILiClipseErrorCollector;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.structure.LowMemoryArrayList;
import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.IEditorInput;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.Mark;
import org.yaml.snakeyaml.error.MarkedYAMLException;

/**
 * An error collector which validates yaml files.
 *
 */
public class YAMLErrorCollector extends BaseLiClipseHandler implements ILiClipseErrorCollector {

    public YAMLErrorCollector() {
        super("YAML");
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, Object>> collectErrors(IEditorInput iEditorInput, File editorFile, String docContents) {
        // The config is looked up from both the editor input and the file on disk.
        Map<String, Object> config = ConfigFile.getYamlConfig(iEditorInput, editorFile);
        if (!ConfigFile.isTrue(config, "collect_errors")) {
            return new LowMemoryArrayList<>();
        }
        // Capacity 1 matches the most that one parse failure can add.
        List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>(1);

        try {
            try {
                // SafeConstructor builds only standard YAML types, so loading the document does
                // not instantiate arbitrary classes. loadAll reads each document of a file that
                // holds several ("---"); a document is only built when it is iterated.
                Yaml yaml = new Yaml(new SafeConstructor());
                for (@SuppressWarnings("unused") Object object : yaml.loadAll(docContents)) {
                }
            } catch (Throwable e) {
                // Concatenation turns a null message into the text "null" instead of failing.
                String msg = "" + e.getMessage();
                int line = 1;
                Throwable e1 = e;

                // Only non-marked failures get their cause messages appended; a marked one keeps
                // its own message and gains a real line.
                if (!(e1 instanceof MarkedYAMLException)) {
                    while (e1.getCause() != null) {
                        e1 = e1.getCause();
                        msg += "\n" + e1.getMessage();
                    }
                } else {
                    MarkedYAMLException parserException = (MarkedYAMLException) e1;
                    Mark problemMark = parserException.getProblemMark();
                    line = problemMark.getLine() + 1;
                }

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("message", msg);
                map.put("severity", IMarker.SEVERITY_ERROR);
                map.put("lineNumber", line);
                // A transient marker is not saved with the workspace, so it lasts only until the
                // next check.
                map.put("transient", true);
                ret.add(map);
            }
        } catch (Exception e) {
            // Any exception while reading the error is logged, and the list is returned with
            // whatever it held.
            Log.log(e);
        }

        return ret;
    }

}
