// Stand-in for the install service's ant runner: it hands the build file on to Apache Ant.
package com.sterlingcommerce.woodstock.install.deployer;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import java.io.File;
import java.util.Map;

public class AntDeployer {
	private String targetName;
	private Map<String,String> userProps;

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public void setUserProps(Map<String,String> userProps) {
		this.userProps = userProps;
	}

	/**
	 * Loads the build file and runs the target, logging to System.out at info level. A build
	 * failure is thrown on to the caller.
	 */
	public void deploy(String buildFilePath) {
		Project project = new Project();
		DefaultLogger logger = new DefaultLogger();
		logger.setOutputPrintStream(System.out);
		logger.setErrorPrintStream(System.err);
		logger.setMessageOutputLevel(Project.MSG_INFO);
		project.addBuildListener(logger);
		// User properties are set before the file is read, so its own properties can't replace them.
		for (Map.Entry<String,String> prop : userProps.entrySet()) {
			project.setUserProperty(prop.getKey(), prop.getValue());
		}
		Throwable failure = null;
		project.fireBuildStarted();
		try {
			project.init();
			ProjectHelper.configureProject(project, new File(buildFilePath));
			project.executeTarget(targetName);
		} catch (RuntimeException e) {
			failure = e;
			throw e;
		} finally {
			project.fireBuildFinished(failure);
		}
	}
}
