#!/usr/bin/env python3
"""The Android part of the plain Maven build (pom.xml runs it at generate-sources).

Unpacks the AARs that maven-dependency-plugin copied to target/aar, rewrites a copy of the libraries'
resources into a form that Debian's aapt (v1) accepts, links them with the app's resources against the
framework, writes the libraries' R classes (the app's own R.java is given and stays), and unpacks the
libraries' classes into target/classes (test libraries into target/test-classes), where kotlinc, javac and
surefire all find them. Robolectric reads target/resources.ap_ (src/test/resources/com/android/tools).
"""
import glob
import io
import os
import re
import shutil
import subprocess
import zipfile

T = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
GENERADO = os.path.join(T, "generated-sources", "aapt")


def leer(ruta):
    with open(ruta, encoding="utf-8") as f:
        return f.read()


def escribir(ruta, texto):
    os.makedirs(os.path.dirname(ruta), exist_ok=True)
    with open(ruta, "w", encoding="utf-8") as f:
        f.write(texto)


def unpack_clases(aar, destino):
    """classes.jar and libs/*.jar of one AAR, unpacked into a class folder."""
    with zipfile.ZipFile(aar) as z:
        for nombre in z.namelist():
            if nombre == "classes.jar" or (nombre.startswith("libs/") and nombre.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(nombre))) as j:
                    for e in j.namelist():
                        if e.startswith("META-INF/") and e.rsplit("/", 1)[-1] in ("MANIFEST.MF", "INDEX.LIST"):
                            continue
                        j.extract(e, destino)


def rehacer_valores(texto):
    """The aapt v1 rewrites of one values file of a library."""
    # aapt2 inlines <macro>; its uses were inlined already, so the definitions go.
    texto = re.sub(r"\s*<macro name=\"[^\"]+\">[^<]*</macro>", "", texto)
    texto = re.sub(r"<id name=", "<item type=\"id\" name=", texto)
    # A percentage dimen is a fraction.
    texto = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                   r'<item type="dimen" name="\1" format="fraction">\2</item>', texto)

    def styleable(m):
        vistos = set()

        def attr(a):
            nombre = re.search(r"name=\"([^\"]+)\"", a.group(0)).group(1)
            if nombre in vistos:
                return ""
            vistos.add(nombre)
            return re.sub(r"\s+format=\"[^\"]*\"", "", a.group(0)) if nombre.startswith("android:") else a.group(0)

        return re.sub(r"<attr\b[^>]*/>|<attr\b[^>]*[^/]>.*?</attr>", attr, m.group(0), flags=re.S)

    return re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", styleable, texto, flags=re.S)


def nivel(carpeta):
    v = re.search(r"-v(\d+)", carpeta)
    return int(v.group(1)) if v else 0


def main():
    for d in (os.path.join(T, "aar-x"), os.path.join(T, "aar-res"), GENERADO):
        shutil.rmtree(d, ignore_errors=True)
    os.makedirs(GENERADO)
    os.makedirs(os.path.join(T, "assets"), exist_ok=True)

    librerias = []  # (package, res folder)
    for aar in sorted(glob.glob(os.path.join(T, "aar", "main", "*.aar"))):
        nombre = os.path.basename(aar)[:-4]
        x = os.path.join(T, "aar-x", nombre)
        with zipfile.ZipFile(aar) as z:
            z.extractall(x)
        unpack_clases(aar, os.path.join(T, "classes"))
        rtxt = os.path.join(x, "R.txt")
        if os.path.isfile(rtxt) and os.path.getsize(rtxt) > 0:
            paquete = re.search(r'package="([^"]+)"', leer(os.path.join(x, "AndroidManifest.xml"))).group(1)
            librerias.append((paquete, os.path.join(x, "res")))
    for aar in sorted(glob.glob(os.path.join(T, "aar", "test", "*.aar"))):
        unpack_clases(aar, os.path.join(T, "test-classes"))

    macros = {}
    for _, res in librerias:
        for f in glob.glob(os.path.join(res, "values*", "*.xml")):
            for m in re.finditer(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", leer(f)):
                macros[m.group(1)] = m.group(2).strip()

    carpetas_res = []
    for paquete, res in librerias:
        if not os.path.isdir(res):
            continue
        copia = os.path.join(T, "aar-res", paquete)
        for carpeta in sorted(os.listdir(res)):
            # Folders for API 30 and later need framework resources newer than framework-res.apk (API 29).
            if nivel(carpeta) > 29:
                continue
            for f in os.listdir(os.path.join(res, carpeta)):
                origen = os.path.join(res, carpeta, f)
                destino = os.path.join(copia, carpeta, f)
                if not f.endswith(".xml"):
                    os.makedirs(os.path.dirname(destino), exist_ok=True)
                    shutil.copy(origen, destino)
                    continue
                # aapt2 inlines <macro>: each @macro/x use takes the macro's value.
                texto = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], leer(origen))
                if carpeta.startswith("values"):
                    texto = rehacer_valores(texto)
                else:
                    texto = texto.replace("\"@id/", "\"@+id/")
                escribir(destino, texto)
        carpetas_res.append(copia)

    # framework-res.apk is API 29's: a framework supplement adds android:lStar (API 31), named by androidx.core's
    # styleables, and the camera and microphone flags (API 30) of android:foregroundServiceType.
    sup = os.path.join(T, "suplemento")
    escribir(os.path.join(sup, "AndroidManifest.xml"),
             '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    escribir(os.path.join(sup, "res", "values", "public.xml"),
             '<resources>\n  <attr name="lStar" format="float"/>\n'
             '  <public type="attr" name="lStar" id="0x01010647"/>\n'
             '  <attr name="foregroundServiceType"><flag name="camera" value="0x40"/>'
             '<flag name="microphone" value="0x80"/></attr>\n'
             '  <public type="attr" name="foregroundServiceType" id="0x01010599"/>\n'
             '  <public type="id" name="camera" id="0x010201f7"/>\n'
             '  <public type="id" name="microphone" id="0x01020600"/>\n</resources>\n')
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(sup, "AndroidManifest.xml"),
                    "-S", os.path.join(sup, "res"), "-F", os.path.join(sup, "suplemento.apk")],
                   check=True)

    orden = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "--no-version-vectors",
             "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for c in carpetas_res:
        orden += ["-S", c]
    orden += ["-I", os.path.join(sup, "suplemento.apk"), "-I", FRAMEWORK,
              "--extra-packages", ":".join(sorted({p for p, _ in librerias})),
              "-J", GENERADO, "-F", os.path.join(T, "resources.ap_")]
    subprocess.run(orden, check=True)
    # The app's R is given (src/main/java/com/taltabex/familia/R.java); res/values/public.xml keeps its numbers.
    os.remove(os.path.join(GENERADO, "com", "taltabex", "familia", "R.java"))


if __name__ == "__main__":
    main()
