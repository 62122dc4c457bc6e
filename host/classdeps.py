#!/usr/bin/env python3
"""classdeps.py CLASSES TARGET CACHE: copies into TARGET every class of the build folder CLASSES that the classes
already in TARGET use, directly or through others (as jdeps finds them), with their nested classes. CACHE keeps
jdeps's answer for the next archive."""
import collections, glob, os, shutil, subprocess, sys

classes, target, cache = sys.argv[1:4]
if not os.path.exists(cache):
    out = subprocess.run(["jdeps", "-verbose:class", "-filter:none", "-cp", classes, classes],
                         capture_output=True, text=True, check=True).stdout
    with open(cache, "w") as f:
        f.write("\n".join(" ".join(p[0:3:2]) for p in (l.split() for l in out.splitlines()) if len(p) > 2 and p[1] == "->"))
uses = collections.defaultdict(set)
for line in open(cache):
    a, b = line.split()
    uses[a].add(b)


def path(name):
    return name.replace(".", "/")


todo = [os.path.relpath(f, target)[:-6].replace("/", ".") for f in glob.glob(target + "/**/*.class", recursive=True)]
seen = set(todo)
while todo:
    name = todo.pop()
    for dep in uses[name]:
        if dep not in seen and os.path.exists(os.path.join(classes, path(dep) + ".class")):
            seen.add(dep)
            todo.append(dep)
            base = os.path.join(classes, path(dep))
            for f in [base + ".class"] + glob.glob(glob.escape(base) + "$*.class"):
                dest = os.path.join(target, os.path.relpath(f, classes))
                if not os.path.exists(dest):
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    shutil.copy(f, dest)
                    if f != base + ".class":
                        n = os.path.relpath(f, classes)[:-6].replace("/", ".")
                        if n not in seen:
                            seen.add(n)
                            todo.append(n)
