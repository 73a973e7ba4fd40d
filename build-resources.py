#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs, links the resources with
Debian's aapt, generates the libraries' R classes, points Robolectric at the result and makes
the stand-in service's certificate and trust store."""
import glob, os, re, shutil, subprocess, zipfile

T = "target"
RES, GEN, OUT = "src/main/res", T + "/generated-res", T + "/generated-sources/r"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

# Unpack each AAR; its classes go where the compiler and Robolectric find them.
libraries, ids = [], set()
for aar in sorted(glob.glob(T + "/aar/*/*.aar")):
    scope = aar.split("/")[-2]
    home = T + "/aar-unpacked/" + os.path.basename(aar)[:-4]
    shutil.rmtree(home, ignore_errors=True)
    zipfile.ZipFile(aar).extractall(home)
    if os.path.exists(home + "/classes.jar"):
        zipfile.ZipFile(home + "/classes.jar").extractall(T + ("/test-classes" if scope == "test" else "/classes"))
    for values in glob.glob(home + "/res/values*/*.xml"):
        text = open(values, encoding="utf-8").read()
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
        open(values, "w", encoding="utf-8").write(text)
    rtxt = home + "/R.txt"
    if scope != "test" and os.path.isdir(home + "/res"):
        package = re.search(r'package="([^"]+)"', open(home + "/AndroidManifest.xml").read()).group(1)
        if os.path.getsize(rtxt) > 0:
            libraries.append((home + "/res", package))
            ids.update(re.findall(r"^int id (\w+) ", open(rtxt).read(), re.M))

# Pin the app's resources to the ids of the checked-in R.java.
defined = set()
for path in glob.glob(RES + "/*/*"):
    kind = os.path.basename(os.path.dirname(path)).split("-")[0]
    if kind == "values":
        for tag, name in re.findall(r'<(string|color|style|string-array)\s+name="([^"]+)"', open(path, encoding="utf-8").read()):
            defined.add(({"string-array": "array"}.get(tag, tag), name.replace(".", "_")))
    else:
        defined.add((kind, os.path.basename(path).split(".")[0]))
entries = []
current = None
for line in open("src/main/java/com/zalroria/remoteunlock/R.java"):
    match = re.search(r"class (\w+) \{", line)
    if match:
        current = match.group(1)
    match = re.search(r"int (\w+) = (0x[0-9a-f]+);", line)
    if match and current != "R":
        name, value = match.groups()
        if current == "id":
            ids.add(name)
        if current == "id" or (current, name) in defined:
            entries.append('<public type="%s" name="%s" id="%s"/>' % (current, name.replace("_", ".") if current == "style" else name, value))
os.makedirs(GEN + "/values", exist_ok=True)
with open(GEN + "/values/public.xml", "w") as public:
    public.write("<resources>\n" + "".join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + "\n".join(entries) + "\n</resources>\n")

shutil.rmtree(OUT, ignore_errors=True)
os.makedirs(OUT)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", "src/main/AndroidManifest.xml",
           "-I", FRAMEWORK, "-S", RES, "-S", GEN]
for res, _ in libraries:
    command += ["-S", res]
command += ["--extra-packages", ":".join(sorted({p for _, p in libraries})), "-J", OUT, "-F", T + "/resources.ap_"]
subprocess.run(command, check=True)
os.remove(OUT + "/com/zalroria/remoteunlock/R.java")

config = T + "/test-classes/com/android/tools/test_config.properties"
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, "w") as out:
    out.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.zalroria.remoteunlock\n"
              % (os.path.abspath(T + "/resources.ap_"), os.path.abspath("src/main/AndroidManifest.xml")))

# The stand-in service's key (stubs/hosts) and a trust store that the app's JVM trusts it by.
stand_in = T + "/stand-in"
if not os.path.exists(stand_in + "/trust.p12"):
    os.makedirs(stand_in, exist_ok=True)
    keytool = ["keytool", "-storetype", "PKCS12", "-storepass", "stand-in", "-noprompt"]
    subprocess.run(keytool + ["-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                              "-dname", "CN=api.unlock-service.example", "-ext", "SAN=dns:api.unlock-service.example,dns:updates.example",
                              "-keystore", stand_in + "/server.p12"], check=True)
    subprocess.run(keytool + ["-exportcert", "-alias", "stand-in", "-keystore", stand_in + "/server.p12", "-file", stand_in + "/server.cer"], check=True)
    subprocess.run(keytool + ["-importcert", "-alias", "stand-in", "-file", stand_in + "/server.cer", "-keystore", stand_in + "/trust.p12"], check=True)
