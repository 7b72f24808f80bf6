/*
 * Declares four string constants, implicitly public, static and final as interface fields, naming
 * fields.
 */
package com.norretro.liclipse.editor.index;

public interface IIndexSearches {

    static final String FIELD_MODULE_PATH = "module_path";

    static final String FIELD_MODULE_PATH_EXTENSION_MATCH = "module_path_extension_match";

    static final String FIELD_MODIFIED_TIME = "mod_time";

    static final String FIELD_CONTENTS = "contents";

}
