// Runs in generate-sources (gmavenplus), after Maven has resolved the dependency closure. Makes the AARs usable
// without the Android Gradle plugin:
//  1. every AAR artifact of the project is re-pointed at its classes.jar (+ libs/*.jar merged in) and marked
//     "added to classpath", so kotlinc, javac and surefire put it on the compile/test class path by its scope
//  2. res/, assets/, AndroidManifest.xml, R.txt of every AAR -> target/aar/<groupId>.<artifactId>/
//  3. aapt (v1, Debian) -> R.java of the app, target/resources.ap_ and R.txt; R.java of every library from its R.txt
//  4. com/android/tools/test_config.properties for Robolectric (binary resources mode)
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler

File target   = new File(project.build.directory)
File testOut  = new File(project.build.testOutputDirectory)
File srcMain  = new File(project.basedir, 'src/main')
File rJava    = new File(target, 'generated-sources/r')
File apk      = new File(target, 'resources.ap_')
File manifest = new File(target, 'AndroidManifest.xml')
String frameworkRes = project.properties['android.framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk'

// Values XML in AARs is compiled by aapt2; two things aapt v1 against the API-29 framework-res cannot take:
//  - the <id name=".."/> shorthand            -> <item type="id" name=".."/>
//  - android:lStar (framework attr of API 31)  -> dropped from core's ColorStateListItem styleable (its R field
//    ColorStateListItem_android_lStar is generated below as an alias of ColorStateListItem_lStar, so androidx.core links)
def fixValues = { String xml -> xml.replaceAll(/<id name=/, '<item type="id" name=').replaceAll(/\s*<attr name="android:lStar"\/>/, '') }

def jarHandler = new DefaultArtifactHandler('aar')
jarHandler.extension = 'aar'; jarHandler.language = 'java'; jarHandler.addedToClasspath = true

def libs = []
project.artifacts.findAll { it.type == 'aar' }.sort { it.groupId + ':' + it.artifactId }.each { a ->
  File dir = new File(target, "aar/${a.groupId}.${a.artifactId}")
  dir.mkdirs()
  File classesJar = new File(dir, 'classes.jar')
  new ZipFile(a.file).withCloseable { z ->
    def jars = z.entries().findAll { it.name == 'classes.jar' || it.name ==~ /libs\/[^\/]+\.jar/ }
    if (jars.size() == 1) classesJar.withOutputStream { it << z.getInputStream(jars[0]) }
    else classesJar.withOutputStream { os ->            // classes.jar with libs/*.jar merged in (e.g. emoji2)
      def out = new ZipOutputStream(os); def seen = [] as Set
      jars.each { j ->
        def zin = new ZipInputStream(z.getInputStream(j))
        for (def e = zin.nextEntry; e != null; e = zin.nextEntry)
          if (!e.directory && seen.add(e.name)) { out.putNextEntry(new ZipEntry(e.name)); out << zin; out.closeEntry() }
      }
      out.finish()
    }
    z.entries().each { e ->
      if (e.directory) return
      File f = new File(dir, e.name)
      if (e.name ==~ /res\/values[^\/]*\/.*\.xml/) { f.parentFile.mkdirs(); f.setText(fixValues(z.getInputStream(e).getText('UTF-8')), 'UTF-8') }
      else if (e.name in ['AndroidManifest.xml', 'R.txt'] || e.name.startsWith('res/') || e.name.startsWith('assets/')) { f.parentFile.mkdirs(); f.withOutputStream { it << z.getInputStream(e) } }
    }
  }
  a.file = classesJar
  a.artifactHandler = jarHandler
  def m = new File(dir, 'AndroidManifest.xml')
  if (m.file) libs << [dir: dir, pkg: (m.text =~ /package\s*=\s*"([^"]+)"/)[0][1], manifest: m.text]
}

// Manifest: the app's, plus the <activity> and <service> entries of the libraries (e.g. ui-test-manifest's
// ComponentActivity, camera-camera2's service whose meta-data names CameraX's default configuration)
def activities = libs.collectMany { (it.manifest =~ /(?s)<(activity|service)\b[^>]*\/>|<(activity|service)\b.*?<\/\2>/).collect { it[0] } }
    .unique { (it =~ /android:name="([^"]+)"/)[0][1] }   // one entry per component: camera-camera2's carries the meta-data
manifest.text = new File(srcMain, 'AndroidManifest.xml').text.replace('</application>', activities.join('\n') + '\n</application>')

def appPkg = (manifest.text =~ /package\s*=\s*"([^"]+)"/)[0][1]
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', frameworkRes, '-J', rJava, '-F', apk,
           '--output-text-symbols', target]
if (new File(srcMain, 'res').directory) cmd += ['-S', new File(srcMain, 'res')]
libs.each { if (new File(it.dir, 'res').directory) cmd += ['-S', new File(it.dir, 'res')] }
if (new File(srcMain, 'assets').directory) cmd += ['-A', new File(srcMain, 'assets')]
rJava.mkdirs()
def proc = cmd*.toString().execute()
proc.waitForProcessOutput(System.out, System.err)
if (proc.exitValue() != 0) throw new RuntimeException("aapt failed: ${cmd.join(' ')}")
// R.java of each library package: only the symbols of its R.txt, with the ids aapt gave them in the app (target/R.txt)
def ids = [:]
new File(target, 'R.txt').eachLine { l -> def t = l.split(' ', 4); ids[t[1] + ' ' + t[2]] = t[3] }
libs.findAll { new File(it.dir, 'R.txt').file && it.pkg != appPkg }.groupBy { it.pkg }.each { pkg, group ->
  def types = new TreeMap<String, Set<String>>()
  group.each { new File(it.dir, 'R.txt').eachLine { l ->
    def (kind, type, name) = l.split(' ', 4)
    def key = type + ' ' + name
    def value = ids[key] ?: ids[key.replace('_android_lStar', '_lStar')]   // see fixValues
    if (value) types.computeIfAbsent(type) { new TreeSet() } << "    public static ${kind} ${name} = ${value};"
    else log.warn("android-build: ${pkg}.R.${type}.${name} not in app R.txt")
  } }
  def f = new File(rJava, pkg.replace('.', '/') + '/R.java'); f.parentFile.mkdirs()
  f.text = "package ${pkg};\npublic final class R {\n" +
      types.collect { t, fields -> "  public static final class ${t} {\n${fields.join('\n')}\n  }" }.join('\n') + '\n}\n'
}
project.addCompileSourceRoot(rJava.path)

def cfg = new File(testOut, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest}
android_resource_apk=${apk}
android_merged_assets=${new File(srcMain, 'assets')}
android_custom_package=${appPkg}
"""
log.info("android-build: ${libs.size()} AARs -> class path, R.java, ${apk.name}")
