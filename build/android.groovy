// Android build steps that Maven lacks, run at `initialize`:
//  1. unpack every AAR dependency and put its classes.jar (and libs/*.jar) on the class path;
//  2. run Debian's aapt over src/main/res and the AARs' res: target/app.ap_ for Robolectric,
//     the libraries' R classes as sources, and a check that aapt's ids match src R.java.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def out = new File(project.build.directory)
def aarRoot = new File(out, 'aar')

def unzip = { File zip, File dest ->
    new java.util.zip.ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dest, e.name)
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { o -> o << z.getInputStream(e) }
        }
    }
}

def onPath = new DefaultArtifactHandler('jar')
onPath.addedToClasspath = true
def resDirs = []
def packages = [] as LinkedHashSet
def extra = []
project.artifacts.each { a ->
    if (a.type != 'aar') return
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) unzip(a.file, dir)
    def classes = new File(dir, 'classes.jar')
    a.artifactHandler = onPath
    a.file = classes
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { j ->
        def x = new DefaultArtifact(a.groupId, "${a.artifactId}-${j.name - '.jar'}", a.version, a.scope, 'jar', null, onPath)
        x.file = j
        extra << x
    }
    def res = new File(dir, 'res')
    if (res.directory && res.list()) resDirs << res
    def rtxt = new File(dir, 'R.txt')
    if (rtxt.exists() && rtxt.length() > 0)
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
}
if (extra) project.resolvedArtifacts = new LinkedHashSet(project.artifacts + extra)

project.addCompileSourceRoot(new File(base, 'stubs/maplibre').path)
project.addTestCompileSourceRoot(new File(base, 'stubs/devices').path)

// aapt 1 reads neither <id name=".."/> in values nor android:lStar (framework-res is API 29):
// copy each AAR's res with those rewritten; lStar goes back into R.styleable below.
def fixed = new File(out, 'aapt-res')
def sArgs = ['-S', new File(base, 'src/main/res').path]
resDirs.each { File res ->
    def dest = new File(fixed, res.parentFile.name)
    if (!dest.exists()) {
        res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            def t = new File(dest, res.toPath().relativize(f.toPath()).toString())
            t.parentFile.mkdirs()
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                t.text = f.getText('UTF-8')
                    .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    .replaceAll(/<id name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
                    .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
            } else t.bytes = f.bytes
        }
    }
    if (dest.exists()) sArgs += ['-S', dest.path]
}
def gen = new File(out, 'generated-sources/r')
gen.deleteDir(); gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-F', new File(out, 'app.ap_').path, '-J', gen.path,
           '--extra-packages', packages.join(':')] + sArgs
if (new File(base, 'src/main/assets').directory) cmd += ['-A', new File(base, 'src/main/assets').path]
def p = cmd.execute()
def err = new StringBuffer()
p.consumeProcessErrorStream(err)
p.inputStream.text
if (p.waitFor() != 0) throw new RuntimeException("aapt failed:\n$err")

// Put android:lStar (0x01010647) back into ColorStateListItem, in id order.
def L_STAR = 0x01010647
gen.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (f.name != 'R.java') return
    def t = f.text
    def m = t =~ /(int\[\] ColorStateListItem\s*=\s*\{)([^}]*)\}/
    if (!m.find()) return
    def ids = m.group(2).split(',')*.trim().findAll { it }.collect { Long.decode(it) }
    int at = ids.findIndexOf { it > L_STAR }
    if (at < 0) at = ids.size()
    ids.add(at, L_STAR)
    t = t.substring(0, m.start()) + m.group(1) + ids.collect { String.format('0x%08x', it) }.join(', ') + '}' + t.substring(m.end())
    t = t.replaceAll(/(int ColorStateListItem_\w+\s*=\s*)(\d+);/) { all, pre, n ->
        "$pre${(n as int) >= at ? (n as int) + 1 : n};"
    }
    t = t.replaceFirst(/(public static (final )?int ColorStateListItem_)/,
        "public static final int ColorStateListItem_android_lStar = $at;\n        \$1")
    f.text = t
}

// The app keeps its own R.java: aapt's ids for it must be the same, then aapt's copy goes.
def appR = new File(gen, 'com/zaldetia/fithud/R.java')
def ids = { String src ->
    def map = [:]
    src.split(/public static final class /).drop(1).each { cls ->
        def type = (cls =~ /^(\w+)/)[0][1]
        (cls =~ /int (\w+)\s*=\s*(0x[0-9a-fA-F]+)/).each { all, name, v -> map["$type.$name"] = Long.decode(v) }
    }
    map
}
def mine = ids(new File(base, 'src/main/java/com/zaldetia/fithud/R.java').text)
def theirs = ids(appR.text)
def wrong = mine.findAll { k, v -> theirs[k] != v }.collect { k, v -> "$k: R.java ${String.format('0x%08x', v)}, aapt ${theirs[k] == null ? 'none' : String.format('0x%08x', theirs[k])}" }
if (wrong) throw new RuntimeException("R.java and res/ differ:\n" + wrong.join('\n'))
appR.delete()
project.addCompileSourceRoot(gen.path)
