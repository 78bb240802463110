/*
 * Provides the shared packing step for the plugin's goals. It builds the project's dependency
 * graph, empties or creates the output directory, and then resolves and copies each dependency jar
 * into that directory, followed by the project's own built jar. Maven injects the project, the
 * repositories and the resolver components into the fields before a goal runs, and pack() uses
 * them in that order. Any failure inside pack() is rethrown as one MojoExecutionException, so
 * callers see a single error type.
 */
package net.cyrifen.maven;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.installer.ArtifactInstaller;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.ArtifactNotFoundException;
import org.apache.maven.artifact.resolver.ArtifactResolutionException;
import org.apache.maven.artifact.resolver.ArtifactResolver;
import org.apache.maven.artifact.resolver.filter.ArtifactFilter;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.shared.dependency.graph.DependencyGraphBuilder;
import org.apache.maven.shared.dependency.graph.DependencyNode;

public abstract class AbstractDubbomMojo extends AbstractMojo {

    @Parameter(defaultValue = "${project}",readonly = true)
    protected MavenProject mavenProject;


    @Parameter(defaultValue = "${session}",readonly = true,required = true)
    protected MavenSession session;

    @Parameter(readonly = true, required = true, defaultValue = "${localRepository}")
    protected ArtifactRepository localRepository;

    @Component
    protected ArtifactResolver artifactResolver;

    /**
     * This is the output directory that receives all copied jars. By default it is a folder named
     * after the artifactId inside the build directory, e.g. target/demo for artifactId demo.
     */
    @Parameter(defaultValue = "${project.build.directory}/${project.artifactId}", required = true)
    protected File targetDir;


    /**
     * The project's own jar is looked up here under the name artifactId-version.jar.
     */
    @Parameter(defaultValue = "${project.build.directory}", required = true, readonly = true)
    protected File buildDir;

    @Parameter(defaultValue = "${project.basedir}", required = true, readonly = true)
    protected File baseDir;


    /**
     * These remote repositories are consulted, together with the local repository, whenever a
     * dependency jar is resolved.
     */
    @Parameter(readonly = true, required = true, defaultValue = "${project.remoteArtifactRepositories}")
    protected List<ArtifactRepository> remoteArtifactRepositories;

    @Component
    protected DependencyGraphBuilder dependencyGraphBuilder;

    @Component
    protected ArtifactFactory artifactFactory;

    @Component
    protected ArtifactInstaller artifactInstaller;

    /**
     * These are the coordinates of the artifact that the dependency filter in pack() drops from
     * the graph.
     */
    private static final String DUBBOM_GROUPID="net.cyrifen";

    private static final String DUBBOM_ARTIFACTID="DubboM-all";



    protected void pack() throws MojoExecutionException {
        try {
            getLog().info("Starting pack project "+mavenProject.getGroupId()+":"+mavenProject.getArtifactId());
            // the DubboM-all artifact itself is left out of the packed dependencies
            DependencyNode dependencyNode =dependencyGraphBuilder.buildDependencyGraph(mavenProject,new ArtifactFilter(){
                public boolean include(Artifact artifact) {
                    if(artifact.getGroupId().equals(DUBBOM_GROUPID)&&artifact.getArtifactId().equals(DUBBOM_ARTIFACTID)){
                        return false;
                    }
                    return true;
                }
            });
            getLog().info(targetDir.getPath());
            // An existing directory is emptied of files rather than removed, so jars from earlier
            // runs do not linger. Its subdirectories stay.
            if(targetDir.exists()){
                deleteFile(targetDir);
            }else{
                targetDir.mkdirs();
            }
            // The walk starts from the root's children, so the project node itself is not copied
            // here. Its jar is copied separately below.
            recursiveDependency(dependencyNode, 1);
            // The project jar must already be built under buildDir with the default name, e.g.
            // demo-1.0.jar for artifactId demo and version 1.0. If that file is absent, the copy
            // throws and pack fails.
            File jarFile = new File(buildDir,mavenProject.getArtifactId()+"-"+mavenProject.getVersion()+".jar");
            copyDependencyToTarget(jarFile);
            getLog().info("Pack project "+mavenProject.getGroupId()+":"+mavenProject.getArtifactId()+" success.");
        } catch (Exception e) {
            throw  new MojoExecutionException("Fail to pack dubbom.",e);
        }
    }

    /**
     * The walk is depth-first: each child's jar is copied before that child's own children are
     * visited. A jar reached by several paths is copied each time, and because the target keeps
     * the file name, later copies overwrite earlier ones.
     */
    private void recursiveDependency(DependencyNode parentNode,int depth) throws IOException, ArtifactNotFoundException, ArtifactResolutionException {
        List<DependencyNode> dependencyNodes = parentNode.getChildren();
        for(DependencyNode dependencyNode:dependencyNodes){
            Artifact artifact = dependencyNode.getArtifact();
            copyDependencyToTarget(resolveArtifact(artifact).getFile());
            recursiveDependency(dependencyNode,depth+1);
        }
    }



    /**
     * Builds a new artifact from the node's group id, artifact id and version, but with type jar
     * and an empty classifier, so any other type or classifier on the node is not used. Resolving
     * it fills in its local file, fetching it from the remote repositories when it is not already
     * local.
     */
    private Artifact resolveArtifact(Artifact artifact) throws ArtifactNotFoundException, ArtifactResolutionException {
        Artifact resolvedArtifact = artifactFactory.createArtifactWithClassifier(artifact.getGroupId(),
                artifact.getArtifactId(), artifact.getVersion(), "jar", "");
        artifactResolver.resolve(resolvedArtifact, remoteArtifactRepositories, localRepository);
        getLog().info(resolvedArtifact.getFile().getPath());
        return resolvedArtifact;
    }

    /**
     * Recursively deletes regular files only. Directories, including the one passed in, are kept.
     */
    private void deleteFile(File file){
        if(file.isDirectory()){
            File[] files = file.listFiles();
            for(File child:files){
                deleteFile(child);
            }
        }else{
            file.delete();
        }
    }

    /**
     * Copies the file into targetDir under the same name, replacing any file already there.
     * force(true) flushes data and metadata to disk before the output channel closes, and both
     * channels are closed even if the transfer throws.
     */
    private void copyDependencyToTarget(File file) throws IOException {
        File target = new File(targetDir,file.getName());
        FileChannel fcin=null;
        FileChannel fcout=null;
        try{
            fcin=new FileInputStream(file).getChannel();
            fcout=new FileOutputStream(target).getChannel();
            fcout.transferFrom(fcin,0,fcin.size());
        }finally {
            if(fcin!=null)fcin.close();
            if(fcout!=null){
                fcout.force(true);
                fcout.close();
            }
        }

    }

}
