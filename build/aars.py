#!/usr/bin/env python3
"""Unpacks the AARs that Maven resolved and runs aapt: R classes and the resource package.

Maven cannot put an .aar on a classpath, so each AAR's classes.jar (and libs/*.jar) is unzipped
into target/classes (test-scope AARs into target/test-classes); their res/ folders and the app's
go through aapt, which writes R for the app and each library package and target/resources.ap_,
which Robolectric loads through com/android/tools/test_config.properties.
"""
import io, os, re, subprocess, zipfile

T = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def aars(name):
    path = os.path.join(T, name)
    text = open(path).read().strip() if os.path.exists(path) else ""
    return [p for p in text.split(os.pathsep) if p]


def unzip_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith(".class") or (not entry.endswith("/") and not entry.startswith("META-INF/")):
                jar.extract(entry, dest)


main = aars("aars-main.txt")
test = [p for p in aars("aars-test.txt") if p not in main]
res_dirs, packages = [], []
for aar in main + test:
    dest = os.path.join(T, "classes" if aar in main else "test-classes")
    name = os.path.basename(aar)[:-4]
    out = os.path.join(T, "aars", name)
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                unzip_jar(z.read(entry), dest)
            elif entry.startswith("res/") and not entry.endswith("/"):
                z.extract(entry, out)
        manifest = z.read("AndroidManifest.xml").decode("utf-8") if "AndroidManifest.xml" in z.namelist() else ""
        r_txt = z.read("R.txt").decode("utf-8") if "R.txt" in z.namelist() else ""
    res = os.path.join(out, "res")
    if os.path.isdir(res):
        res_dirs.append(res)
        for folder, _, files in os.walk(res):
            for f in files:
                if f.endswith(".xml"):
                    p = os.path.join(folder, f)
                    text = open(p, encoding="utf-8").read()
                    fixed = re.sub(r"<id\s+name=", '<item type="id" name=', text)
                    if fixed != text:
                        open(p, "w", encoding="utf-8").write(fixed)
    m = re.search(r'package="([^"]+)"', manifest)
    if m and r_txt.strip() and m.group(1) not in packages:
        packages.append(m.group(1))

gen = os.path.join(T, "generated-sources", "r")
os.makedirs(gen, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
       "-S", "src/main/res"]
for r in res_dirs:
    cmd += ["-S", r]
cmd += ["-I", FRAMEWORK, "-J", gen, "-F", os.path.join(T, "resources.ap_"), "-A", "src/main/assets"]
if packages:
    cmd += ["--extra-packages", ":".join(packages)]
subprocess.run(cmd, check=True)

cfg = os.path.join(T, "test-classes", "com", "android", "tools")
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\n" % os.path.abspath("src/main/AndroidManifest.xml"))
    f.write("android_resource_apk=%s\n" % os.path.abspath(os.path.join(T, "resources.ap_")))
    f.write("android_custom_package=com.telvinex.datingcool\n")
