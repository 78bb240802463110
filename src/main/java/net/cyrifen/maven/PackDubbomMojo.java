/*
 * Exposes the shared packing step as the pack goal, bound to the package phase by default, with no
 * further work of its own.
 */
package net.cyrifen.maven;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.ResolutionScope;

@Mojo( name = "pack",defaultPhase = LifecyclePhase.PACKAGE
        ,threadSafe = true,
        requiresDependencyResolution = ResolutionScope.RUNTIME)
public class PackDubbomMojo extends AbstractDubbomMojo {

    public void execute() throws MojoExecutionException, MojoFailureException {
        pack();
    }


}
