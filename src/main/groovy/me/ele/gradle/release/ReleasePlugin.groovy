package me.ele.gradle.release

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * 自动化发布插件：release 任务通过 uploadArchives 发布项目
 */
class ReleasePlugin implements Plugin<Project> {

    void apply(Project project) {
        //MavenPlugin 稍后才应用，延迟查找 uploadArchives
        project.task('release').dependsOn { project.tasks.findByName('uploadArchives') }
    }
}
