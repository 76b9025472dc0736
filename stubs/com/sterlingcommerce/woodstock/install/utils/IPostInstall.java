// Stand-in for the install service's post-install interface: the service loads a script by
// class name and calls it once the fix pack's files are laid down.
package com.sterlingcommerce.woodstock.install.utils;

import com.sterlingcommerce.woodstock.install.module_loader.ServiceInstallException;

import java.util.Properties;

public interface IPostInstall {
	void doPostInstallTasks(Properties siEnvProps, String patchScriptDir) throws ServiceInstallException;
}
