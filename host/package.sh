#!/usr/bin/env bash
# Assembles the deployables (QP_APPS: which recipes, default all) in target/deploy/ from target/classes, target/lib and each part's
# src/main/resources and src/main/webapp; each application has its recipe in host/apps/<name>.sh.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
classes=${QP_CLASSES:-target/classes} libdir=${QP_LIBS:-target/lib} out=${QP_DEPLOY:-$root/target/deploy}
stagedir=$(dirname "$out")/stage
rm -rf "$out" "$stagedir"
mkdir -p "$out" "$stagedir"

# classes_into DIR "CLASS_PATHS": copies the classes under the given paths of target/classes (directories or file
# globs) into DIR, each at its own path.
classes_into() {
  local d
  for d in $2; do
    mkdir -p "$1/$(dirname "$d")" && cp -r "$classes"/$d "$1/$(dirname "$d")/"
  done
}

# webstage DIR PART "CLASS_PATHS": a web module's folder: the classes under the given paths, the part's resources and
# webapp folder.
webstage() {
  mkdir -p "$1/WEB-INF/classes"
  classes_into "$1/WEB-INF/classes" "$3"
  if [ -d "$2/src/main/resources" ]; then cp -r "$2/src/main/resources/." "$1/WEB-INF/classes/"; fi
  if [ -d "$2/src/main/webapp" ]; then cp -r "$2/src/main/webapp/." "$1/"; fi
}

# war NAME.war PART "CLASS_DIRS" "LIB_GLOBS": a web archive with the classes under the given directories of
# target/classes and the classes they use, the part's resources and webapp folder, and the matching jars.
war() {
  local stage=$stagedir/$1 g
  webstage "$stage" "$2" "$3"
  python3 host/classdeps.py "$classes" "$stage/WEB-INF/classes" "$stagedir/classdeps.txt"
  mkdir -p "$stage/WEB-INF/lib"
  for g in $4; do cp $libdir/$g "$stage/WEB-INF/lib/"; done
  (cd "$stage" && jar cf "${into:-$out}/$1" .)
}

# earwar NAME.war PART "CLASS_PATHS": a web module of an EAR, like war but with only the classes under the given paths of
# target/classes (directories or file globs): the classes they use come from the EAR's EJB module and lib/.
earwar() {
  local stage=$stagedir/$1
  webstage "$stage" "$2" "$3"
  (cd "$stage" && jar cf "${into:-$out}/$1" .)
}

# ejb NAME.jar PART "CLASS_PATHS" "LEFT_OUT": an EJB module with the classes under the given paths of target/classes
# (directories or file globs) but those under the LEFT_OUT paths, and the part's resources (PART - for none).
ejb() {
  local stage=$stagedir/$1 s
  classes_into "$stage" "$3"
  for s in $4; do rm -rf "$stage"/$s; done
  if [ -d "$2/src/main/resources" ]; then cp -r "$2/src/main/resources/." "$stage/"; fi
  (cd "$stage" && jar cf "${into:-$out}/$1" .)
}

# ear NAME.ear APP_DIR "LIB_GLOBS" MODULE...: an enterprise archive with APP_DIR's files (META-INF/application.xml), the
# jars of target/lib matching the globs in lib/, and the modules, each an `ejb ...` or `war ...` line built into it.
ear() {
  local name=$1 app=$2 libs=$3 m into=$stagedir/$1
  shift 3
  mkdir -p "$into/lib"
  cp -r "$app/." "$into/"
  for g in $libs; do cp $libdir/$g "$into/lib/"; done
  for m in "$@"; do eval "$m"; done
  (cd "$into" && jar cf "$out/$name" .)
}

for app in ${QP_APPS:-host/apps/*.sh}; do
  [ -e "$app" ] && . "$app"
done
ls "$out"
