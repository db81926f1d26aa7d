#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for; run by pom.xml in generate-sources.

1. Unpacks the AARs that the dependency plugin copied to target/aars/{main,test}: their classes go
   into target/classes (test ones into target/test-classes), their res into target/res/<aar>,
   rewritten where Debian's aapt v1 rejects what aapt2 accepts.
2. Builds target/android-compat.apk: the public framework resources of API 35 (android-all, the
   first argument) that API 29's framework-res.apk lacks, with their API 35 ids (compile time only).
3. Compiles the app's res with every library's res into target/resources.ap_, keeping the ids of
   the tracked R.java (a generated public.xml; the build fails on any other id), and compiles one R
   class for each library package.
4. Writes Robolectric's test_config.properties and compiles the native stand-in in stubs/.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ANDROID_ALL = sys.argv[1]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP = "org.y20k.voxscribe"
T = os.path.abspath("target")
R_JAVA = "src/main/java/org/y20k/voxscribe/R.java"


def run(*cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode:
        sys.exit(f"{' '.join(cmd)[:300]}\n{result.stdout[-3000:]}{result.stderr[-3000:]}")
    return result.stdout


def unpack_aars():
    libs = []  # (package, res dir, R.txt)
    for scope, classes in (("main", "classes"), ("test", "test-classes")):
        for aar in sorted(glob.glob(f"{T}/aars/{scope}/*.aar")):
            name = os.path.basename(aar)[:-4]
            with zipfile.ZipFile(aar) as z:
                for entry in z.namelist():
                    if entry == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", entry):
                        with zipfile.ZipFile(z.open(entry)) as jar:
                            jar.extractall(f"{T}/{classes}", [e for e in jar.namelist()
                                                           if not e.startswith("META-INF/") or e.endswith(".kotlin_module")])
                package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
                res = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
                z.extractall(f"{T}/res/{name}", res)
                r_txt = z.read("R.txt").decode() if "R.txt" in z.namelist() else ""
                libs.append((package, f"{T}/res/{name}/res" if res else None, r_txt))
    return libs


def rewrite_library_res(libs):
    """Rewrites what aapt v1 rejects; returns a res dir declaring the ids that are used as @id/x."""
    files = [f for _, res, _ in libs if res for f in glob.glob(f"{res}/*/*.xml")]
    texts = {f: open(f, encoding="utf-8").read() for f in files}
    macros = {m.group(1): m.group(2).strip() for t in texts.values()
              for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', t)}
    ids = set()
    for f, t in texts.items():
        t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", t)
        t = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], t)
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', t)
        t = re.sub(r'<attr (?:format="[^"]*" )?(name="android:\w+")(?: format="[^"]*")?', r"<attr \1", t)
        t = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
        ids.update(re.findall(r'"@id/(\w+)"', t))
        open(f, "w", encoding="utf-8").write(t)
    return write_values(f"{T}/res-ids", "ids", "".join(f'<item type="id" name="{i}"/>' for i in sorted(ids)))


def write_values(res, name, body):
    os.makedirs(f"{res}/values", exist_ok=True)
    with open(f"{res}/values/{name}.xml", "w") as f:
        f.write(f"<resources>{body}</resources>\n")
    return res


def build_framework_compat():
    """Framework names that are newer than API 29, so that library res built for API 35 links."""
    apk = f"{T}/android-compat.apk"
    if os.path.exists(apk):
        return apk
    old = set(re.findall(r"spec resource 0x\w+ android:(\w+/\w+)", run("aapt", "dump", "resources", FRAMEWORK)))
    values = {"color": '<color name="{}">#ff000000</color>', "dimen": '<dimen name="{}">0dp</dimen>',
              "integer": '<integer name="{}">0</integer>', "bool": '<bool name="{}">false</bool>',
              "string": '<string name="{}"></string>', "id": '<item type="id" name="{}"/>',
              "attr": '<attr name="{}" format="reference|string|color|dimension|boolean|integer|float|fraction|enum|flags"/>'}
    body, public = "", ""
    for kind, template in values.items():
        out = run("javap", "-constants", "-cp", ANDROID_ALL, f"android.R${kind}")
        for name, value in re.findall(r"int (\w+) = (-?\d+);", out):
            entry_id = int(value) & 0xFFFFFFFF
            # flagged names of later releases carry ids that aapt does not accept (entry >= 0x8000)
            if f"{kind}/{name}" in old or entry_id & 0xFFFF >= 0x8000:
                continue
            body += template.format(name)
            public += f'<public type="{kind}" name="{name}" id="0x{entry_id:08x}"/>'
    res = write_values(f"{T}/android-compat/res", "values", body)
    write_values(res, "public", public)
    with open(f"{T}/android-compat/AndroidManifest.xml", "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    run("aapt", "package", "-f", "-x", "-M", f"{T}/android-compat/AndroidManifest.xml", "-S", res, "-F", apk)
    return apk


def tracked_ids():
    """(type, name) -> id of the tracked R.java."""
    ids, kind = {}, None
    for line in open(R_JAVA):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+) = (0x\w+);", line)
        if m:
            ids[(kind, m.group(1))] = int(m.group(2), 16)
    return ids


def app_res(ids):
    """Copies src/main/res and adds a public.xml with the tracked ids of the names it defines."""
    res = f"{T}/app-res"
    shutil.rmtree(res, ignore_errors=True)
    shutil.copytree("src/main/res", res)
    layouts = "".join(open(f).read() for f in glob.glob(f"{res}/layout*/*.xml"))
    write_values(res, "ids", "".join(f'<item name="{i}" type="id"/>' for i in sorted(set(re.findall(r"@\+?id/(\w+)", layouts)))))
    defined = set()
    for f in glob.glob(f"{res}/*/*"):
        folder, name = f.split("/")[-2:]
        if folder.startswith("values"):
            text = open(f).read()
            defined.update((tag if tag != "item" else kind, n.replace(".", "_")) for tag, n, kind in
                           re.findall(r'<(\w+) name="([^"]+)"(?: type="(\w+)")?', text))
        else:
            defined.add((folder.split("-")[0], name.split(".")[0]))
    write_values(res, "public", "".join(f'<public type="{k}" name="{n}" id="0x{v:08x}"/>'
                                        for (k, n), v in sorted(ids.items()) if (k, n) in defined))
    return res


def link(libs, ids_res, compat):
    r_dir = f"{T}/aapt-r"
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    os.makedirs(f"{T}/assets", exist_ok=True)
    ids = tracked_ids()
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--non-constant-id", "-M", "src/main/AndroidManifest.xml",
           "-S", app_res(ids), "-S", ids_res]
    for _, res, _ in libs:
        cmd += ["-S", res] if res else []
    cmd += ["-I", FRAMEWORK, "-I", compat, "-F", f"{T}/resources.ap_", "-J", r_dir, "--output-text-symbols", r_dir]
    run(*cmd)
    symbols = {}
    for line in open(f"{r_dir}/R.txt"):
        kind, name, value = re.match(r"int(?:\[\])? (\w+) (\w+) (.*)", line.strip()).groups()
        symbols[(kind, name)] = value
    wrong = [f"{k}/{n}" for (k, n), v in ids.items()
             if (k, n) in symbols and int(symbols[(k, n)], 16) != v]
    if wrong:
        sys.exit("ids differ from R.java: " + ", ".join(wrong))
    return symbols


def library_r_classes(libs, symbols):
    """One R class per library package, from its R.txt with the values that aapt gave."""
    src = f"{T}/library-r"
    shutil.rmtree(src, ignore_errors=True)
    sources = []
    for package in sorted({p for p, _, r_txt in libs if r_txt.strip()}):
        classes = {}
        for p, _, r_txt in libs:
            if p != package:
                continue
            for line in r_txt.splitlines():
                m = re.match(r"int(\[\])? (\w+) (\w+) ", line)
                if m and (m.group(2), m.group(3)) in symbols:
                    classes.setdefault(m.group(2), {})[m.group(3)] = ("int[]" if m.group(1) else "int", symbols[(m.group(2), m.group(3))])
        body = "".join(f"  public static final class {kind} {{\n" + "".join(
            f"    public static final {t} {n} = {'new int[]' if t == 'int[]' else ''}{v};\n" for n, (t, v) in sorted(fields.items())) + "  }\n"
            for kind, fields in sorted(classes.items()))
        path = f"{src}/{package.replace('.', '/')}/R.java"
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as f:
            f.write(f"package {package};\n\npublic final class R {{\n{body}}}\n")
        sources.append(path)
    run("javac", "-nowarn", "-d", f"{T}/classes", *sources)


def test_config():
    os.makedirs(f"{T}/test-classes/com/android/tools", exist_ok=True)
    with open(f"{T}/test-classes/com/android/tools/test_config.properties", "w") as f:
        f.write(f"android_resource_apk={T}/resources.ap_\n"
                f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
                f"android_merged_assets={T}/assets\n"
                f"android_custom_package={APP}\n")


def native_library():
    java_home = os.environ.get("JAVA_HOME") or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which("javac"))))
    os.makedirs(f"{T}/native", exist_ok=True)
    run("sh", "-c", f'gcc -shared -fPIC -O2 -I"{java_home}/include" -I"{java_home}/include/linux" '
                    f"$(pkg-config --cflags pocketsphinx) stubs/whisper_jni.c -o {T}/native/libwhisper_jni.so "
                    "-lpocketsphinx -lsphinxbase")


if __name__ == "__main__":
    libraries = unpack_aars()
    ids_dir = rewrite_library_res(libraries)
    library_r_classes(libraries, link(libraries, ids_dir, build_framework_compat()))
    test_config()
    native_library()
