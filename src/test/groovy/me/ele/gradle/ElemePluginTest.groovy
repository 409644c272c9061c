/*
 * Runs the real gradle command line on a fresh temporary copy of example/ and asserts on its
 * combined output, with the process exit code appended as 'exit=N'. Each run uses init.gradle and
 * points at the compiled plugin classes in target/classes. Upload tests first call nexus(), which
 * starts the local repository server from stubs/ and rewrites the port in gradle.properties. JUnit
 * creates a new instance for each test, so dir, nexusDir and server belong to that single test.
 */
package me.ele.gradle

import org.junit.After
import org.junit.Test

// 在 example/ 的临时副本上运行 Debian 的 gradle，检查输出
class ElemePluginTest {

    /**
     * The parent is a new empty temp dir, so 'example' does not exist yet and cp -r creates it as
     * a copy instead of nesting one inside it.
     */
    File dir = new File(File.createTempDir(), 'example')
    File nexusDir = File.createTempDir()
    def server

    ElemePluginTest() {
        // The relative 'example' requires the working directory to be the project root, and
        // waitFor makes sure the copy is complete before the test edits it.
        ['cp', '-r', 'example', dir.path].execute().waitFor()
    }

    @After
    void stop() {
        // server stays null unless nexus() ran; stop(0) shuts it down without waiting for open
        // exchanges.
        server?.stop(0)
    }

    void edit(String file, String from, String to) {
        def f = new File(dir, file)
        // Replaces every literal occurrence; if from is absent the file is left unchanged without
        // any error.
        f.text = f.text.replace(from, to)
    }

    void nexus() {
        // Binding port 0 gets a free port from the OS; the socket is closed before the script
        // binds that same port.
        def port = new ServerSocket(0).withCloseable { it.localPort }
        // The script's last expression is the started server, which run returns and stop() later
        // shuts down.
        server = new GroovyShell().run(new File('stubs/NexusStandIn.groovy'), ["$port", nexusDir.path, 'admin', 'admin123'] as String[])
        edit('gradle.properties', '=8081', "=$port")
    }

    String gradle(String... args) {
        // The plugin path is made absolute because the build runs with dir as its working
        // directory, not the project root.
        def p = new ProcessBuilder(['gradle', '--no-daemon', '-I', 'init.gradle', "-Deleme.plugin=${new File('target/classes').absolutePath}".toString()] + args.toList())
                .directory(dir).redirectErrorStream(true).start()
        // Reading all output before waitFor keeps a full pipe from stalling the process.
        def out = p.inputStream.text
        return out + "\nexit=${p.waitFor()}"
    }

    @Test
    void startAndScan() {
        new File(dir, 'output').mkdirs()
        // An empty build.gradle in a new folder is enough for ':output' to appear in the scan
        // results.
        new File(dir, 'output/build.gradle').text = ''
        def out = gradle('projects')
        // The trailing quote matches Gradle's "project ':lib'" form, so ':lib' cannot also match
        // ':libs'.
        ['自动扫描子项目', '找到子项目目录', ":lib'", ":output'", ":libs'", ":libs:util'", 'example: 使用插件me.ele.gradle.release.ReleasePlugin', 'util: 使用插件', 'exit=0'].each { assert out.contains(it) }
    }

    @Test
    void scanDisabled() {
        def out = gradle('projects', '-Deleme.subproject.auto=false')
        assert out.contains('自动扫描子项目被禁用') && !out.contains(":lib'") && out.contains('exit=0')
    }

    @Test
    void releaseRunsUploadArchives() {
        // --dry-run lists tasks as SKIPPED, which shows that release pulls in uploadArchives in
        // each project without uploading anything.
        def out = gradle('release', '--dry-run')
        assert out.contains(':lib:uploadArchives SKIPPED') && out.contains(':libs:util:uploadArchives SKIPPED')
    }

    @Test
    void globalConfigOnOff() {
        def out = gradle(':lib:install', '--dry-run')
        assert out.contains('自动配置(eleme.settings.auto)') && out.contains('exit=0')
        out = gradle(':lib:install', '--dry-run', '-Deleme.settings.auto=false')
        assert out.contains('自动化配置(eleme.settings.auto)被禁用！') && out.contains("Task 'install' not found")
    }

    @Test
    void mavenLocalToggle() {
        def m2 = File.createTempDir()
        new File(m2, 'x/y/1').mkdirs()
        // A pom-only artifact lets x:y:1 resolve with no jar present.
        new File(m2, 'x/y/1/y-1.pom').text = '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>y</artifactId><version>1</version><packaging>pom</packaging></project>'
        new File(dir, 'lib/build.gradle') << "\ndependencies { compile 'x:y:1' }\n"
        def out = gradle(':lib:compileJava', "-Dmaven.repo.local=$m2", '-Peleme.mavenLocal.enabled=true')
        assert out.contains('使用Maven本地仓库') && out.contains('exit=0')
        out = gradle(':lib:compileJava', "-Dmaven.repo.local=$m2")
        assert !out.contains('使用Maven本地仓库') && out.contains('Could not resolve x:y:1')
    }

    @Test
    void missingGroup() {
        edit('build.gradle', "group = 'me.ele.example'", '')
        assert gradle('projects').contains('example: Group 未设置')
    }

    @Test
    void missingVersion() {
        edit('build.gradle', "version = '1.0'", '')
        assert gradle('projects').contains('example: Version 未设置！')
    }

    @Test
    void uploadThenSkip() {
        nexus()
        assert gradle('release').contains('exit=0')
        // A real upload lands under releases/ in the group path me/ele/example.
        ['lib/1.0/lib-1.0.jar', 'lib/1.0/lib-1.0.pom', 'util/1.0/util-1.0.jar'].each { assert new File(nexusDir, "releases/me/ele/example/$it").file }
        // The second release finds the version already present and skips the upload.
        def out = gradle('release')
        assert out.contains('查询Maven仓库') && out.contains('uploadArchives 版本已存在，无需上传')
    }

    @Test
    void snapshotAlwaysUploads() {
        nexus()
        edit('build.gradle', "'1.0'", "'1.0-SNAPSHOT'")
        def out = gradle('release')
        assert out.contains('SNAPSHOT版本总是需要上传') && out.contains('exit=0')
        assert new File(nexusDir, 'snapshots/me/ele/example/lib/1.0-SNAPSHOT').list().any { it.endsWith('.jar') }
    }

    @Test
    void missingReleaseRepo() {
        nexus()
        // Blanking the line removes nexusReleaseRepo entirely.
        edit('gradle.properties', 'nexusReleaseRepo=releases', '')
        assert gradle('release').contains('nexusReleaseRepo没有配置!')
    }
}
