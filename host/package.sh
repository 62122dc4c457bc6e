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

# war NAME.war PART "CLASS_DIRS" "LIB_GLOBS": an exploded-then-zipped web archive with the classes under the
# given directories of target/classes and the classes they use, the part's resources and webapp folder, and the
# matching jars.
war() {
  local name=$1 part=$2 dirs=$3 libs=$4 stage=$stagedir/$1
  mkdir -p "$stage/WEB-INF/classes" "$stage/WEB-INF/lib"
  for d in $dirs; do
    mkdir -p "$stage/WEB-INF/classes/$d" && cp -r "$classes/$d/." "$stage/WEB-INF/classes/$d/"
  done
  python3 host/classdeps.py "$classes" "$stage/WEB-INF/classes" "$stagedir/classdeps.txt"
  [ -d "$part/src/main/resources" ] && cp -r "$part/src/main/resources/." "$stage/WEB-INF/classes/"
  [ -d "$part/src/main/webapp" ] && cp -r "$part/src/main/webapp/." "$stage/"
  for g in $libs; do cp $libdir/$g "$stage/WEB-INF/lib/"; done
  (cd "$stage" && jar cf "${into:-$out}/$name" .)
}

# earwar NAME.war PART "CLASS_PATHS": a web module of an EAR, like war but with only the classes under the given paths of
# target/classes (directories or file globs): the classes they use come from the EAR's EJB module and lib/.
earwar() {
  local name=$1 part=$2 dirs=$3 stage=$stagedir/$1 d
  mkdir -p "$stage/WEB-INF/classes"
  for d in $dirs; do
    mkdir -p "$stage/WEB-INF/classes/$(dirname "$d")" && cp -r "$classes"/$d "$stage/WEB-INF/classes/$(dirname "$d")/"
  done
  [ -d "$part/src/main/resources" ] && cp -r "$part/src/main/resources/." "$stage/WEB-INF/classes/"
  [ -d "$part/src/main/webapp" ] && cp -r "$part/src/main/webapp/." "$stage/"
  (cd "$stage" && jar cf "${into:-$out}/$name" .)
}

# ejb NAME.jar PART "CLASS_PATHS" "LEFT_OUT": an EJB module with the classes under the given paths of target/classes
# (directories or file globs) but those under the LEFT_OUT paths, and the part's resources (PART - for none).
ejb() {
  local name=$1 part=$2 dirs=$3 skip=$4 stage=$stagedir/$1
  mkdir -p "$stage"
  for d in $dirs; do
    mkdir -p "$stage/$(dirname "$d")" && cp -r "$classes"/$d "$stage/$(dirname "$d")/"
  done
  for s in $skip; do rm -rf "$stage"/$s; done
  [ -d "$part/src/main/resources" ] && cp -r "$part/src/main/resources/." "$stage/"
  (cd "$stage" && jar cf "${into:-$out}/$name" .)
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
