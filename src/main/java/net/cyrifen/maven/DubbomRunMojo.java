/*
 * Runs the project inside the build process. It packs the dependencies, loads every jar in the
 * output directory through a new class loader, and starts a Spring XML application context from
 * those jars. The context class loader and the dubbo.properties.file system property are set
 * before the context is built, so configuration lookups see the packed jars and the chosen
 * properties file. The goal then blocks indefinitely.
 */
package net.cyrifen.maven;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.commons.lang.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.springframework.context.support.ClassPathXmlApplicationContext;

@Mojo( name = "run", defaultPhase = LifecyclePhase.PACKAGE
        , threadSafe = true,
        requiresDependencyResolution = ResolutionScope.RUNTIME  )
public class DubbomRunMojo extends AbstractDubbomMojo {

    /**
     * This value is put into the dubbo.properties.file system property before the context starts.
     */
    @Parameter(property ="dubbomProperties",defaultValue ="dubbom.properties",required = true)
    private String dubbomProperties;

    /**
     * Holds comma-separated Spring config locations, e.g. "a.xml,b.xml" becomes two locations.
     */
    @Parameter(property ="springXMLPath",defaultValue ="classpath*:META-INF/spring/*.xml",required = true)
    private String springXMLPath;


    public void execute() throws MojoExecutionException, MojoFailureException {
        pack();
        File[] jars = targetDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".jar");
            }
        });
        // Only .jar files from targetDir go on the class path, with one URL per jar in listing
        // order.
        URL[] urls = new URL[jars.length];
        int urlIndex=0;
        for(File jar:jars){
            try {
                getLog().info(jar.getPath());
                urls[urlIndex]=jar.toURI().toURL();
                urlIndex++;
            } catch (IOException e) {
               throw  new MojoExecutionException("run project "+mavenProject.getArtifactId()+" occur an exception.",e);
            }
        }
        // The plugin's own loader is the parent, so classes it already has are found there first.
        // The packed jars supply the project's classes.
        URLClassLoader urlClassLoader = new URLClassLoader(urls,DubbomRunMojo.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(urlClassLoader);
        System.setProperty("dubbo.properties.file",dubbomProperties);
        // StringUtils.split treats adjacent commas as one separator, so "a.xml,,b.xml" still
        // yields two locations.
        String[] paths= StringUtils.split(springXMLPath,",");
        getLog().info("sprint xml path "+springXMLPath);
        getLog().info("dubbom properties "+System.getProperty("dubbo.properties.file"));
        // The constructor loads and refreshes the context, using the thread context class loader
        // set above to find classpath* resources.
        ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext(paths);
        applicationContext.setClassLoader(urlClassLoader);
        applicationContext.start();
        // block forever so the started context keeps running
        synchronized (DubbomRunMojo.class){
            // Catching Throwable keeps an interrupt or wakeup from ending the wait, so execute
            // never returns normally.
            while (true){
                try {
                    DubbomRunMojo.class.wait();
                }catch (Throwable e){}

            }
        }

    }
}
