// Small stand-in for the outside shared_ui library: only what this plug-in calls.
package org.python.pydev.shared_ui.search;

import java.util.LinkedHashSet;
import java.util.Set;

public class ScopeAndData {

    public final int scope;
    public final String scopeData;

    public ScopeAndData(int scope, String scopeData) {
        this.scope = scope;
        this.scopeData = scopeData;
    }

    /**
     * @return the paths to search (comma separated in the data of the paths scope, 0); empty for
     * the other scopes.
     */
    public Set<String> getModuleNamesFilter() {
        return scope == 0 ? separateSetFromCommas(scopeData) : new LinkedHashSet<>();
    }

    /**
     * " a , ,b" gives {"a", "b"}.
     */
    public static Set<String> separateSetFromCommas(String text) {
        Set<String> ret = new LinkedHashSet<>();
        for (String part : text.split(",")) {
            part = part.trim();
            if (part.length() > 0) {
                ret.add(part);
            }
        }
        return ret;
    }
}
