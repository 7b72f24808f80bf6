#!/bin/bash
# Starts the Eclipse IDE workbench (Eclipse 4.30 platform from Maven Central, no p2) with this bundle
# installed, on the current DISPLAY. Needs what `mvn -B verify` (or `mvn -B package`) built.
# Usage: ./run.sh [workspace]    stays up until the workbench is closed
#        ./run.sh --host-tests   runs the in-host tests (test fragment) on a fresh workspace and exits
set -eu
cd "$(dirname "$0")"; H=$PWD; T=$H/target; P=$T/plugins; E=$T/eclipse
mf() { unzip -p "$1" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -e ':a;N;$!ba;s/\n //g' | sed -n "s/^$2: *//p"; }
fold_mf() { while IFS= read -r l; do printf '%s\n' "$l" | fold -b -w 70 | sed '1!s/^/ /'; done; }
HOST_TESTS=""; WS=$H/workspace
if [ "${1:-}" = "--host-tests" ]; then HOST_TESTS=1; WS=$E/host-tests-ws; rm -rf "$WS"; elif [ -n "${1:-}" ]; then WS=$1; fi

# 1. Central jars without usable OSGi metadata: batik & friends wrapped as bundle org.apache.batik.css;
#    commons-jxpath's hard imports of servlet/jsp/jdom/beanutils made optional.
W=$E/wrap; rm -rf "$W"; mkdir -p "$W/lib"
INNER="batik-css-1.17.jar batik-util-1.17.jar batik-constants-1.17.jar batik-i18n-1.17.jar batik-shared-resources-1.17.jar
 xmlgraphics-commons-2.9.jar xml-apis-ext-1.3.04.jar commons-logging-1.0.4.jar"
for j in $INNER; do cp "$P/$j" "$W/lib/"; done
EXP=$(for j in $INNER; do unzip -Z1 "$P/$j" | grep '\.class$' | sed 's#/[^/]*$##'; done | sort -u | tr / . \
      | grep -v '^org\.w3c\.css\.sac' | sed 's/$/;version="1.17.0"/' | paste -sd, -)
fold_mf > "$W/batik.mf" <<M
Bundle-ManifestVersion: 2
Bundle-SymbolicName: org.apache.batik.css
Bundle-Version: 1.17.0
Bundle-ClassPath: $(for j in $INNER; do printf 'lib/%s,' $j; done | sed 's/,$//')
Import-Package: org.w3c.css.sac;version="1.3.0",org.w3c.css.sac.helpers;version="1.3.0"
DynamicImport-Package: *
Export-Package: $EXP
M
jar cfm "$W/org.apache.batik.css-1.17.0.jar" "$W/batik.mf" -C "$W" lib
cp "$P/commons-jxpath-1.3.jar" "$W/"
IMP=$(mf "$P/commons-jxpath-1.3.jar" Import-Package | tr , '\n' | sed -E '/^(javax\.servlet|org\.jdom|org\.apache\.commons\.beanutils)/s/$/;resolution:=optional/' | paste -sd, -)
echo "Import-Package: $IMP" | fold_mf > "$W/jxpath.mf"
jar ufm "$W/commons-jxpath-1.3.jar" "$W/jxpath.mf" 2>/dev/null

# 2. configuration/config.ini: the platform, this bundle and (for --host-tests) the test fragment
C=$E/configuration; rm -rf "$C"; mkdir -p "$C"
JARS=$(ls "$P"/*.jar "$W/org.apache.batik.css-1.17.0.jar" "$T"/com.norretro.liclipse.editor_*[0-9].jar)
[ -n "$HOST_TESTS" ] && JARS="$JARS $(ls "$T"/com.norretro.liclipse.editor_*-tests.jar)"
B=""
for j in $JARS; do
  [ -f "$W/$(basename "$j")" ] && j="$W/$(basename "$j")"
  bsn=$(mf "$j" Bundle-SymbolicName | sed 's/;.*//'); [ -z "$bsn" ] && continue
  case "$bsn" in
    org.eclipse.osgi) continue;;
    org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) s="@2:start";;
    org.eclipse.core.runtime) s="@4:start";;
    *) s="";;
  esac
  B="$B,reference:file:$j$s"
done
cat > "$C/config.ini" <<I
osgi.bundles=${B#,}
osgi.bundles.defaultStartLevel=4
osgi.install.area=file:$E/
eclipse.application=org.eclipse.ui.ide.workbench
I

# 3. launch (the in-host tests print their results and close the workbench); the JVM exits once the
#    workbench is closed (EclipseStarter.main alone leaves the framework running)
export GDK_BACKEND=x11
mkdir -p "$WS"
cat > "$E/Start.java" <<'J'
public class Start {
    public static void main(String[] args) throws Exception {
        Object exit = org.eclipse.core.runtime.adaptor.EclipseStarter.run(args, null);
        System.exit(exit instanceof Integer ? (Integer) exit : 0);
    }
}
J
if [ -z "$HOST_TESTS" ]; then
  exec java -cp "$P/org.eclipse.osgi-3.18.600.jar" "$E/Start.java" \
    -configuration "file:$C/" -data "$WS" -consoleLog -application org.eclipse.ui.ide.workbench
fi
LOG=$E/host-tests.log
rm -rf "$E/home"; mkdir -p "$E/home"
timeout 900 java -Duser.home="$E/home" -cp "$P/org.eclipse.osgi-3.18.600.jar" "$E/Start.java" \
  -configuration "file:$C/" -data "$WS" -consoleLog -application org.eclipse.ui.ide.workbench > "$LOG" 2>&1 || true
grep -E '^HOSTTEST ' "$LOG" || { tail -50 "$LOG"; echo "no in-host test ran (see $LOG)"; exit 1; }
RESULT=$(grep -E '^[0-9]+ passed, [0-9]+ failed$' "$LOG" | tail -1)
[ -n "$RESULT" ] || { tail -50 "$LOG"; echo "0 passed, 1 failed"; exit 1; }
echo "$RESULT"
case "$RESULT" in *" 0 failed") exit 0;; *) exit 1;; esac
