/*
 * A Gradle plugin applied to the whole build (Plugin<Gradle>) that turns subproject discovery,
 * plugin setup, repositories and publishing into lifecycle hooks. apply registers a
 * settingsEvaluated hook that includes every directory holding a build.gradle as a subproject. It
 * then registers beforeProject hooks that apply ReleasePlugin and configure repositories, the
 * Maven plugin and a guarded uploadArchives. Finally, after all projects are evaluated, it asserts
 * that each one has a group and a version. Discovery and global configuration each stay on unless
 * their system property is set to a false value.
 */
package me.ele.gradle

import me.ele.gradle.release.ReleasePlugin

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.invocation.Gradle
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.api.plugins.MavenPlugin

import static groovy.io.FileType.DIRECTORIES
import static groovy.io.FileVisitResult.SKIP_SUBTREE

class ElemePlugin implements Plugin<Gradle> {

    private static final Logger logger = Logging.getLogger(ElemePlugin.class)

    public static final String SCAN_PROJECTS_KEY = "eleme.subproject.auto"

    public static final String ELEME_SETTINGS_AUTO = "eleme.settings.auto"

    /**
     * Because matchers use matches(), the whole name must fit: build, src, out or any dot-prefixed
     * name match, but buildSrc does not.
     */
    def skipDirs = ~/^(build|\..*|src|out)/

    /**
     * Returning SKIP_SUBTREE keeps traversal out of the matched directory, so nothing under a
     * module's src or build folder is searched; null lets descent continue.
     */
    def preDir = {
        dir ->
            if (skipDirs.matcher(dir.name).matches()) {
                logger.debug("忽略目录: ${dir.name}")
                return SKIP_SUBTREE
            }
            return null
    }

    /**
     * For example, root /w and directory /w/a/b become a:b; this relies on '/' separators and
     * removes the first occurrence of the root prefix.
     */
    def getProjectName(File rootDir, String dir) {
        //将目录路径转换为项目路径，如 a/b -> a:b
        return (dir - (rootDir.toString() + '/')).replaceAll('/', ':')
    }

    def config = """
eleme {
  
}
"""

    void apply(Gradle gradle) {

        ConfigObject slurper = new ConfigSlurper().parse(System.properties)

        scanSubProjects(gradle)

        applyReleasePlugin(gradle)

        applyGlobalConfig(gradle)

        // This runs once every project has been evaluated, so it checks the final group and
        // version; the version check fails while the version is still Gradle's default
        // 'unspecified'.
        gradle.projectsEvaluated { g ->
            g.allprojects { p ->
                assert !p.group.empty : "${p.name}: Group 未设置"
                assert p.version != Project.DEFAULT_VERSION: "${p.name}: Version 未设置！"
                p.tasks.findByName('uploadArchives')?.repositories
            }
        }
    }

    private static void applyGlobalConfig(Gradle gradle) {

        // The property defaults to 'true'; passing -Deleme.settings.auto=false skips all
        // repository and upload setup below.
        if (!System.getProperty(ELEME_SETTINGS_AUTO, 'true').toBoolean()) {
            logger.lifecycle("自动化配置(${ELEME_SETTINGS_AUTO})被禁用！")
            return
        }

        logger.lifecycle("自动配置(${ELEME_SETTINGS_AUTO})")

        gradle.beforeProject {
            project ->

                project.buildscript {
                    repositories {
                        maven { url "http://repo.example/nexus/content/groups/public/" }
                        maven { url "https://plugins.gradle.org/m2/" }
                    }
                    //不缓存变动的模块
                    configurations.classpath.resolutionStrategy.cacheChangingModulesFor(0, 'seconds')
                }

                //自动引入MavenPlugin
                project.apply plugin: MavenPlugin

                //开启Maven本地仓库
                if (project.properties.getOrDefault('eleme.mavenLocal.enabled', 'false').toBoolean()) {
                    // The project property eleme.mavenLocal.enabled defaults to 'false', so the
                    // local repository is added only when a project opts in.
                    project.logger.lifecycle("使用Maven本地仓库(eleme.mavenLocal.enabled)")
                    project.repositories.mavenLocal()
                }

                project.repositories {
                    maven { url "http://repo.example/nexus/content/groups/public/" }
                }

                project.uploadArchives {
                    // Credentials and repository names come from project properties; each missing
                    // one falls back to an empty string here.
                    def nexus_credentials = [userName: "${project.findProperty('nexusUser') ?: ''}", password: "${project.findProperty('nexusPassword') ?: ''}"]
                    repositories.mavenDeployer {
                        snapshotRepository(url: "http://repo.example/nexus/content/repositories/${project.findProperty('nexusSnapshotRepo') ?: ''}/") {
                            authentication nexus_credentials
                        }
                        repository(url: "http://repo.example/nexus/content/repositories/${project.findProperty('nexusReleaseRepo') ?: ''}/") {
                            authentication nexus_credentials
                        }
                    }
                }

                // Decided when the task runs: without a jar task nothing is uploaded; SNAPSHOT
                // versions always upload; a release version uploads only if the Nexus resolve
                // query does not return 200.
                project.uploadArchives.onlyIf {
                    def nexusReleaseRepo = project.findProperty('nexusReleaseRepo') ?: 'unknown'
                    def nexusSnapshotRepo = project.findProperty('nexusSnapshotRepo') ?: 'unknown'
                    def archive = project.tasks.findByPath('jar')
                    if (null == archive) {
                        project.logger.lifecycle("没有名为Jar的任务，跳过上传")
                        return false
                    }
                    assert project.version != Project.DEFAULT_VERSION: "${project.path}:${it.name} ${project.path}没有设置版本号!"

                    assert archive.version != null: "${project.path}:${it.name} ${archive}没有版本号!"
                    if (archive.version.endsWith('-SNAPSHOT')) {
                        project.logger.lifecycle("SNAPSHOT版本总是需要上传")
                        return true
                    }

                    // Release uploads require both repository names, and the 'unknown' fallback
                    // makes these asserts fail when either is missing.
                    assert nexusReleaseRepo != 'unknown': "${project.path}:${it.name} nexusReleaseRepo没有配置!"
                    assert nexusSnapshotRepo != 'unknown': "${project.path}:${it.name} nexusSnapshotRepo没有配置!"

                    def query = "?r=${nexusReleaseRepo}" +
                            "&g=${project.group}" +
                            "&a=${archive.baseName}" +
                            "&v=${archive.version}"

                    def url = "http://repo.example/nexus/service/local/artifact/maven/resolve" + query
                    project.logger.lifecycle("查询Maven仓库: ${url}")
                    // For example, 1.2.0 already published returns 200 and the upload is skipped,
                    // while a 404 lets it proceed.
                    if (200 == url.toURL().openConnection().getResponseCode()) {
                        project.logger.lifecycle("${it.name} 版本已存在，无需上传")
                        return false
                    }
                    return true
                }
        }
    }


    private static def applyReleasePlugin(Gradle gradle) {

        //自动化发布插件
        gradle.beforeProject { p ->
            logger.lifecycle("${p.name}: 使用插件${ReleasePlugin.name}")
            // This applies to the root project as well as every subproject, before its build
            // script runs.
            p.apply plugin: ReleasePlugin
        }
    }

    private def scanSubProjects(Gradle gradle) {

        def scanSubProjects = System.getProperty(SCAN_PROJECTS_KEY, 'true').toBoolean()

        if (!scanSubProjects) {
            logger.lifecycle("自动扫描子项目被禁用(${SCAN_PROJECTS_KEY}).")
            return
        }

        logger.lifecycle("自动扫描子项目(${SCAN_PROJECTS_KEY})")

        // The includes run after settings.gradle has been evaluated, so they add to whatever it
        // declared.
        gradle.settingsEvaluated { settings ->

            settings.rootDir.traverse(type: DIRECTORIES, preDir: preDir) { dir ->
                def dstr = dir.toString()
                // preDir only stops descent, so a matched directory still reaches this closure and
                // is rejected here; a directory without build.gradle is skipped but its children
                // are still searched.
                if (skipDirs.matcher(dir.name).matches() || !(new File(dstr + '/build.gradle')).exists()) {
                    return
                }
                logger.lifecycle("找到子项目目录：${dir.name}")
                settings.include getProjectName(settings.rootDir, dstr)
            }
        }
    }
}
