/*
 * Runs YAMLErrorCollector on in-memory YAML for a file path inside a JUnit temporary directory,
 * with liclipse.yaml files written around it. Errors are collected only when the nearest
 * liclipse.yaml above the file turns collect_errors on. A file with no such config gets no errors,
 * even for invalid YAML.
 */
package com.norretro.liclipse.editor.error_collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norretro.liclipsetext.shared_core.io.FileUtils;

public class YAMLErrorCollectorTest {

    @TempDir
    Path dir;

    /**
     * The target file sits in 'sub', so a config in the temp directory itself is a parent config
     * and one in 'sub' is the nearest.
     */
    private List<Map<String, Object>> collect(String contents) {
        return new YAMLErrorCollector().collectErrors(null, dir.resolve("sub/f.yaml").toFile(), contents);
    }

    @Test
    public void testErrorLineAndMessageWithConfigInParent() throws Exception {
        FileUtils.writeStrToFile("collect_errors: true\n", dir.resolve("liclipse.yaml").toFile());
        List<Map<String, Object>> errors = collect("a: 1\nb: c: d\n");
        assertEquals(1, errors.size());
        Map<String, Object> error = errors.get(0);
        assertEquals(2, error.get("lineNumber"));
        assertEquals(2, error.get("severity"));
        assertTrue(((String) error.get("message")).startsWith("mapping values are not allowed here"));
        assertEquals(0, collect("a: 1\nb: [c, d]\n").size());
        assertEquals(0, collect("a: 1\n---\nb: 2\n").size());
    }

    @Test
    public void testNearestConfigOff() throws Exception {
        FileUtils.writeStrToFile("collect_errors: true\n", dir.resolve("liclipse.yaml").toFile());
        FileUtils.writeStrToFile("collect_errors: false\n", dir.resolve("sub/liclipse.yaml").toFile());
        assertEquals(0, collect("b: c: d\n").size());
    }

    @Test
    public void testNoConfig() {
        assertEquals(0, new YAMLErrorCollector().collectErrors(null, new File(dir.toFile(), "f.yaml"), "b: c: d\n").size());
    }
}
