#!/usr/bin/env python3
"""Build step run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aar/,
puts their classes on the class path (test-only AARs on the test class path), and makes R and the
resources package with Debian's aapt, for the app, its own library packages and each AAR package."""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = sys.argv[1] if len(sys.argv) > 1 else '/usr/share/android-framework-res/framework-res.apk'
APP = 'com.galvolix.bluetooth_app_sender_apk'
OWN = ['com.galvolix.musicplayerdialog', 'com.galvolix.videoplayer', 'com.galvolix.easypermissionsrequest']
T = 'target'
GEN = T + '/generated-sources/r'


def unpack(aar, classes):
    d = os.path.join(T, 'aar-unpacked', os.path.basename(aar)[:-4])
    shutil.rmtree(d, ignore_errors=True)
    zipfile.ZipFile(aar).extractall(d)
    jars = [os.path.join(d, 'classes.jar')]
    if os.path.isdir(os.path.join(d, 'libs')):
        jars += [os.path.join(d, 'libs', j) for j in os.listdir(os.path.join(d, 'libs')) if j.endswith('.jar')]
    for jar in jars:
        if os.path.isfile(jar):
            subprocess.run(['unzip', '-qq', '-o', jar, '-d', classes], check=True)
    return d


def patch(res):
    """aapt 29 rejects a few aapt2-era forms; rewrites them in the unpacked copy."""
    for root, _, files in os.walk(res):
        for f in files:
            p = os.path.join(root, f)
            if not f.endswith('.xml'):
                continue
            s = open(p, encoding='utf-8').read()
            if os.path.basename(root).startswith('values'):
                t = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', s)
                t = re.sub(r'<attr format="[^"]*" (name="android:[^"]*")', r'<attr \1', t)
                t = re.sub(r'(<attr name="android:[^"]*") format="[^"]*"', r'\1', t)
            else:
                t = s.replace('"@id/', '"@+id/')
            if t != s:
                open(p, 'w', encoding='utf-8').write(t)


def symbols(path):
    table = {}
    for line in open(path):
        kind, typ, name, value = line.rstrip('\n').split(' ', 3)
        table[(typ, name)] = (kind, value)
    return table


def write_r(package, wanted, values):
    lines = ['package %s;' % package, '', 'public final class R {']
    by_type = {}
    for typ, name in wanted:
        if (typ, name) in values:
            by_type.setdefault(typ, []).append(name)
    for typ, names in by_type.items():
        lines.append('  public static final class %s {' % typ)
        for name in names:
            kind, value = values[(typ, name)]
            value = value.replace('{', '{ ').replace('}', ' }') if kind == 'int[]' else value
            lines.append('    public static final %s %s = %s;' % (kind, name, value))
        lines.append('  }')
    lines.append('}')
    out = os.path.join(GEN, package.replace('.', '/'))
    os.makedirs(out, exist_ok=True)
    open(os.path.join(out, 'R.java'), 'w').write('\n'.join(lines) + '\n')


def main():
    main_aars = sorted(os.listdir(T + '/aar/main'))
    libraries = []
    for scope, classes in (('main', T + '/classes'), ('test', T + '/test-classes')):
        os.makedirs(classes, exist_ok=True)
        for name in sorted(os.listdir(T + '/aar/' + scope)):
            if scope == 'test' and name in main_aars:
                continue
            d = unpack(os.path.join(T, 'aar', scope, name), classes)
            if scope == 'main':
                libraries.append(d)
    res_dirs = []
    for d in libraries:
        if os.path.isdir(d + '/res'):
            patch(d + '/res')
            res_dirs += ['-S', d + '/res']
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
                    '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK, '-J', GEN,
                    '-F', T + '/resources.ap_', '--output-text-symbols', T,
                    '-S', 'src/main/res'] + res_dirs + ['--extra-packages', ':'.join(OWN)], check=True)
    values = symbols(T + '/R.txt')
    for d in libraries:
        r_txt = d + '/R.txt'
        if os.path.isfile(r_txt) and os.path.getsize(r_txt):
            package = re.search(r'package="([^"]+)"', open(d + '/AndroidManifest.xml').read()).group(1)
            if package != APP:
                write_r(package, list(symbols(r_txt)), values)


main()
