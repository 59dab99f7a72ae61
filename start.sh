#!/bin/sh
# Builds the plug-in, starts the stand-in licence server on port 8090 and opens the licence dialog as an Eclipse
# application in Equinox (under Xvfb when there is no display). Extra JVM options: JAVA_OPTS, for example
# JAVA_OPTS=-Dinternal.studio.client.type=tacServlet ./start.sh
set -e
cd "$(dirname "$0")"
[ -n "$SKIP_BUILD" ] || mvn -q -B -DskipTests package
plugins=$PWD/target/runtime/plugins
configuration=$PWD/target/runtime/configuration
if [ ! -f "$configuration/config.ini" ]; then
    mkdir -p "$configuration"
    bundles=
    for jar in "$plugins"/*.jar; do
        name=$(basename "$jar" .jar)
        unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null | grep -q '^Bundle-SymbolicName' || continue
        case $name in
            org.eclipse.osgi|org.eclipse.equinox.launcher) continue ;;
            org.eclipse.equinox.common|org.apache.felix.scr) start=@2:start ;;
            org.eclipse.core.runtime) start=@start ;;
            *) start= ;;
        esac
        bundles="$bundles${bundles:+,}reference:file:$jar$start"
    done
    printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\neclipse.application=org.talend.license.gui.application\n' \
        "$bundles" > "$configuration/config.ini"
fi
# Secure storage (the proxy's user and password) without a desktop keyring: a password file of its own.
[ -f "$configuration/secure_storage.password" ] || head -c 24 /dev/urandom | base64 > "$configuration/secure_storage.password"
java stubs/server/licenceserver/LicenceServer.java 8090 &
server=$!
trap 'kill $server' EXIT
sleep 2
launch="java --add-opens java.base/java.net=ALL-UNNAMED $JAVA_OPTS -Dosgi.framework=file:$plugins/org.eclipse.osgi.jar
    -jar $plugins/org.eclipse.equinox.launcher.jar -configuration $configuration -data $PWD/target/runtime/workspace -consoleLog
    -eclipse.keyring $configuration/secure_storage -eclipse.password $configuration/secure_storage.password"
if [ -n "$DISPLAY" ]; then
    $launch
else
    xvfb-run -a -s '-screen 0 1280x900x24' $launch
fi
