# The GWT admin applications of the central server (parts 004-007; run before central.sh): each module is compiled to JavaScript and its web
# module is assembled for the EAR qSystem into ${QP_EAR_MODULES:-target/ear-modules} (not deployed on its own).
# Their message bundles, read by 011's ClientLanguageServlet through the EJB module's class loader, go to
# ear-modules/lib/qp-gwt-messages.jar for the EAR's lib/.
# GWT compiler classpath: $QP_GWT_CP, or resolved by Maven (GWT 2.10.0 and the GWT libraries the modules inherit).
# 007's host page loads OpenLayers.js, which Debian's package libjs-openlayers installs.
openlayers=/usr/share/javascript/openlayers/OpenLayers.js
[ -e "$openlayers" ] || { echo "$openlayers is missing: install Debian's libjs-openlayers" >&2; exit 1; }
gwt_out=${QP_EAR_MODULES:-$root/target/ear-modules}
gwt_work=$stagedir/gwt
mkdir -p "$gwt_out/lib" "$gwt_work"

gwt_classpath() {
  [ -n "${QP_GWT_CP:-}" ] && { echo "$QP_GWT_CP"; return; }
  cat > "$gwt_work/pom.xml" <<'EOF'
<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion>
  <groupId>local</groupId><artifactId>gwt-compiler</artifactId><version>1</version>
  <dependencies>
    <dependency><groupId>org.gwtproject</groupId><artifactId>gwt-dev</artifactId><version>2.10.0</version></dependency>
    <dependency><groupId>org.gwtproject</groupId><artifactId>gwt-user</artifactId><version>2.10.0</version></dependency>
    <dependency><groupId>javax.validation</groupId><artifactId>validation-api</artifactId><version>1.0.0.GA</version><classifier>sources</classifier></dependency>
    <dependency><groupId>com.googlecode.gwt-validation</groupId><artifactId>gwt-validation</artifactId><version>2.1</version>
      <exclusions><exclusion><groupId>com.google.gwt</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>
    <dependency><groupId>de.novanic.gwteventservice</groupId><artifactId>gwteventservice</artifactId><version>1.2.1</version>
      <exclusions><exclusion><groupId>com.google.gwt</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>
    <dependency><groupId>org.gwtopenmaps.openlayers</groupId><artifactId>gwt-openlayers-client</artifactId><version>1.0</version>
      <exclusions><exclusion><groupId>com.google.gwt</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>
  </dependencies>
</project>
EOF
  mvn -q -f "$gwt_work/pom.xml" dependency:build-classpath -Dmdep.outputFile="$gwt_work/cp.txt" >&2
  cat "$gwt_work/cp.txt"
}
gwt_cp=$(gwt_classpath)

# gwt_app WAR PART MODULE "CLASS_DIRS" [EXTRA_FILES]: compiles MODULE (sources of 004 and PART) into
# the web module WAR: the part's webapp folder, the compiled module, and WEB-INF/classes with the given class dirs
# (the application's and 004's classes, which the EAR's EJB module leaves out).
gwt_app() {
  local name=$1 part=$2 module=$3 dirs=$4 extra=${5:-} stage=$gwt_work/$1 bin=$gwt_work/$1-bin f p c
  rm -rf "$stage" "$bin"
  mkdir -p "$stage/WEB-INF/classes" "$bin"
  # the compiled browser classes of 004 and PART only: gwt-validation's generator scans the classpath for constrained classes
  for p in 004_raltarel "$part"; do
    (cd "$p/src/main/java" && find . -name '*.java' \( -path '*/client/*' -o -path '*/shared/*' -o -path '*/gwt/*' \)) |
      sed 's/\.java$//' | while read -r f; do
        mkdir -p "$bin/$(dirname "$f")"
        if [ -e "$classes/$f.class" ]; then cp "$classes/$f.class" "$bin/$(dirname "$f")/"; fi
        for c in "$classes/$f"\$*.class; do if [ -e "$c" ]; then cp "$c" "$bin/$(dirname "$f")/"; fi; done
      done
  done
  java -Xmx3g -Xss8m -cp "004_raltarel/src/main/java:$part/src/main/java:003_raltarel/src/main/java:009_qp/src/main/java:011_qp/src/main/java:$bin:$gwt_cp" \
    com.google.gwt.dev.Compiler -strict -logLevel WARN -localWorkers 4 -war "$stage" -deploy "$gwt_work/$name-deploy" -workDir "$gwt_work/$name-work" "$module" \
    > "$gwt_work/$name.log" 2>&1 || { grep -F '[ERROR]' "$gwt_work/$name.log" >&2 || true; return 1; }
  cp -r "$part/src/main/webapp/." "$stage/"
  for f in $extra; do cp "$f" "$stage/"; done
  classes_into "$stage/WEB-INF/classes" "$dirs"
  rm -f "$gwt_out/$name"
  (cd "$stage" && jar cf "$gwt_out/$name" .)
}

gwt_app aaaconfig-web.war 005_aaaconfig com.raltarel.q.aaaconfig.Aaaconfig \
  "com/raltarel/q/aaaconfig com/raltarel/qp/common/client com/raltarel/qp/common/shared com/raltarel/q/common"
gwt_app administration.war 006_administration com.raltarel.q.administration.Administration \
  "com/raltarel/q/administration/client com/raltarel/q/administration/server com/raltarel/q/administration/servlet
   com/raltarel/q/administration/shared com/raltarel/qp/common/client com/raltarel/qp/common/shared com/raltarel/q/common"
gwt_app system-web.war 007_system com.raltarel.q.system.System \
  "com/raltarel/q/system com/raltarel/qp/common/client com/raltarel/qp/common/shared com/raltarel/q/common" "$openlayers"

rm -rf "$gwt_work/messages" && mkdir -p "$gwt_work/messages"
for p in 004_raltarel 005_aaaconfig 006_administration 007_system; do cp "$p"/src/main/resources/*Messages*.properties "$gwt_work/messages/"; done
(cd "$gwt_work/messages" && jar cf "$gwt_out/lib/qp-gwt-messages.jar" .)
ls "$gwt_out" "$gwt_out/lib"
